/*
 * Part of the small working replacement for the remote-command library (ej.rcommand), which no
 * registry serves.
 */
package ej.rcommand.impl;

import ej.rcommand.synchronous.Command;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes and reads messages on two streams. A message is its name, its number of parameters, then
 * each parameter as a length and its bytes.
 */
public class StreamRemoteConnection {

	private static final Logger LOGGER = Logger.getLogger(StreamRemoteConnection.class.getName());

	private final DataInputStream in;
	private final DataOutputStream out;

	public StreamRemoteConnection(InputStream in, OutputStream out) {
		this.in = new DataInputStream(new BufferedInputStream(in));
		this.out = new DataOutputStream(new BufferedOutputStream(out));
	}

	public synchronized void send(Command message) throws IOException {
		try {
			this.out.writeUTF(message.getName());
			this.out.writeInt(message.getArguments().length);
			for (byte[] argument : message.getArguments()) {
				this.out.writeInt(argument.length);
				this.out.write(argument);
			}
			this.out.flush();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Write failed: " + e);
			throw e;
		}
	}

	public Command receive() throws IOException {
		try {
			String name = this.in.readUTF();
			byte[][] arguments = new byte[this.in.readInt()][];
			for (int i = 0; i < arguments.length; i++) {
				arguments[i] = new byte[this.in.readInt()];
				this.in.readFully(arguments[i]);
			}
			return new Command(name, arguments);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Read failed: " + e);
			throw e;
		}
	}
}
