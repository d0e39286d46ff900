/*
 * Plain stand-in for the Bluetooth Controller device, which is not rebuilt: it serves the remote
 * commands of BluetoothHost over TCP, with no radio behind them.
 */
package ej.library.iot.rcommand.bluetooth;

import ej.library.iot.rcommand.bluetooth.commands.DisableCommand;
import ej.rcommand.impl.StreamRemoteConnection;
import ej.rcommand.synchronous.Command;
import ej.rcommand.synchronous.RemoteCommandClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HexFormat;

/**
 * Serves one connection at a time, printing each command it receives and the end of each
 * connection. Usage: BluetoothController PORT
 */
public class BluetoothController implements Runnable {

	private static final byte GAP_SCAN_COMPLETED = 0x02;
	private static final byte GAP_ADVERTISEMENT_COMPLETED = 0x03;

	private final ServerSocket server;
	private boolean enabled = false;
	private short nextAttributeHandle = 0;

	public BluetoothController(ServerSocket server) {
		this.server = server;
	}

	public static void main(String[] args) throws IOException {
		new BluetoothController(new ServerSocket(Integer.parseInt(args[0]))).run();
	}

	@Override
	public void run() {
		try {
			while (true) {
				serve(this.server.accept());
			}
		} catch (IOException e) {
			// The server socket is closed.
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			StreamRemoteConnection connection = new StreamRemoteConnection(socket.getInputStream(),
					socket.getOutputStream());
			while (true) {
				answer(connection, connection.receive());
			}
		} catch (IOException e) {
			System.out.println("Connection ended");
		}
	}

	private void answer(StreamRemoteConnection connection, Command command) throws IOException {
		StringBuilder line = new StringBuilder(command.getName());
		for (byte[] argument : command.getArguments()) {
			line.append(" [").append(HexFormat.of().formatHex(argument)).append(']');
		}
		System.out.println(line);

		String name = command.getName();
		if (name.equals("enable")) {
			this.enabled = true;
		} else if (name.equals(DisableCommand.NAME)) {
			this.enabled = false;
		}
		if (name.equals("addService") && this.enabled) {
			short count = ByteBuffer.wrap(command.getArguments()[1]).getShort();
			ByteBuffer handles = ByteBuffer.allocate(1 + count * Short.BYTES).put((byte) 1);
			for (int i = 0; i < count; i++) {
				handles.putShort(this.nextAttributeHandle++);
			}
			connection.send(new Command(name, handles.array()));
			return;
		}
		connection.send(new Command(name, new byte[] { (byte) (this.enabled ? 1 : 0) }));
		if (this.enabled && name.equals("stopScanning")) {
			connection.send(new Command(RemoteCommandClient.EVENT, new byte[] { GAP_SCAN_COMPLETED }));
		} else if (this.enabled && name.equals("stopAdvertising")) {
			connection.send(new Command(RemoteCommandClient.EVENT, new byte[] { GAP_ADVERTISEMENT_COMPLETED }));
		}
	}
}
