package ej.bluetooth;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * Net mode where the controller's port accepts and never answers: the start times out and the stub
 * serves.
 */
class NetTimeoutFallbackTest {

	@Test
	void stubServesWhenTheControllerNeverAnswers() throws IOException {
		// The socket stays open but never accepts. The connect still completes into the backlog,
		// so the client connects and no answer ever comes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("s3.bluetooth.mode", "net");
			System.setProperty("s3.bluetooth.server.host", InetAddress.getLoopbackAddress().getHostAddress());
			System.setProperty("s3.bluetooth.server.port", String.valueOf(silent.getLocalPort()));
			// This keeps the wait for the unanswered start short.
			System.setProperty("s3.bluetooth.command.timeout", "300");
			// Only the stub throws on a connection call.
			assertThrows(IllegalStateException.class, () -> BluetoothNatives.disconnect((short) 0));
		}
	}
}
