/*
 * Part of the small working replacement for the remote-command library (ej.rcommand), which no
 * registry serves.
 */
package ej.rcommand.synchronous;

import ej.rcommand.impl.StreamRemoteConnection;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Sends commands one at a time and waits for their answers; a daemon thread reads what comes in.
 */
public class RemoteCommandClient {

	/**
	 * Name of the messages that carry an event of the other side rather than an answer.
	 */
	public static final String EVENT = "event";

	private final StreamRemoteConnection connection;
	private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
	private final Thread reader = new Thread(this::read, "rcommand-reader");
	private volatile Consumer<byte[]> eventListener = event -> {
	};
	private volatile boolean stopped = false;

	public RemoteCommandClient(StreamRemoteConnection connection) {
		this.connection = connection;
		this.reader.setDaemon(true);
		this.reader.start();
	}

	public void setEventListener(Consumer<byte[]> eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Sends the command and returns its answer.
	 *
	 * @throws TimeoutException when no answer comes within timeout milliseconds.
	 */
	public synchronized byte[] execute(Command command, int timeout)
			throws IOException, TimeoutException, InterruptedException {
		// An answer that came after its command timed out is not this command's.
		this.answers.clear();
		this.connection.send(command);
		byte[] answer = this.answers.poll(timeout, TimeUnit.MILLISECONDS);
		if (answer == null) {
			throw new TimeoutException(command.getName() + " not answered within " + timeout + " ms");
		}
		return answer;
	}

	public void stop() {
		this.stopped = true;
		this.reader.interrupt();
	}

	private void read() {
		try {
			while (!this.stopped) {
				Command message = this.connection.receive();
				byte[] data = message.getArguments()[0];
				if (EVENT.equals(message.getName())) {
					this.eventListener.accept(data);
				} else {
					this.answers.add(data);
				}
			}
		} catch (IOException e) {
			// The connection is closed: no more answers nor events come.
		}
	}
}
