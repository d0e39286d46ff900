package ej.bluetooth;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * Net mode where nothing listens on the controller's port: the stub serves.
 */
class NetRefusedFallbackTest {

	@Test
	void stubServesWhenNothingListens() throws IOException {
		int port;
		// Closing frees the port, so connecting to it is refused unless another process takes it
		// in the meantime.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		// These must be set before this JVM's first BluetoothNatives call.
		System.setProperty("s3.bluetooth.mode", "net");
		System.setProperty("s3.bluetooth.server.host", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("s3.bluetooth.server.port", String.valueOf(port));
		// Only the stub throws on a connection call.
		assertThrows(IllegalStateException.class, () -> BluetoothNatives.disconnect((short) 0));
	}
}
