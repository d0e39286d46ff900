/*
 * @BeforeAll sets the net mode properties and starts a BluetoothController on a daemon thread
 * before any test calls BluetoothNatives. That controller answers 1 while enabled and 0 after
 * disable. The last test starts a second controller on its own port and runs BluetoothExample
 * against it in a child JVM.
 */
package ej.bluetooth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import ej.library.iot.rcommand.bluetooth.BluetoothController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BluetoothNatives in net mode against the controller stand-in on a free loopback port.
 */
class NetModeTest extends EnabledModeTest {

	/**
	 * The same loopback address string goes into this JVM's properties and the child JVM's
	 * arguments.
	 */
	private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

	@BeforeAll
	static void startController() throws IOException {
		System.setProperty("s3.bluetooth.mode", "net");
		System.setProperty("s3.bluetooth.server.host", HOST);
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough because the
		// controller serves one connection at a time.
		int port = startController(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
		System.setProperty("s3.bluetooth.server.port", String.valueOf(port));
	}

	private static int startController(ServerSocket server) {
		Thread controller = new Thread(new BluetoothController(server));
		// A daemon thread keeps the endless accept loop from holding the JVM open after the tests.
		controller.setDaemon(true);
		controller.start();
		return server.getLocalPort();
	}

	@Test
	void callsAreAnsweredWhileEnabledAndRefusedOnceDisabled() {
		// @BeforeEach has enabled the controller, so each of the four calls is answered true.
		// After disable, the controller's flag is false and each answer becomes 0, which reads as
		// false.
		assertArrayEquals(new boolean[] { true, true, true, true }, connectionCalls());
		BluetoothNatives.disable();
		assertArrayEquals(new boolean[] { false, false, false, false }, connectionCalls());
	}

	/**
	 * Connect, then a call of the pairing, GATT client and GATT server groups.
	 */
	private static boolean[] connectionCalls() {
		return new boolean[] { BluetoothNatives.connect(new byte[7]), BluetoothNatives.sendPairRequest((short) 1),
				BluetoothNatives.discoverServices((short) 1, null),
				BluetoothNatives.sendPrepareWriteResponse((short) 1, (short) 2, (byte) 0, new byte[2], 2, 0) };
	}

	@Test
	void exampleSessionRunsAndClosesWhenTheSimulationStops() throws Exception {
		// The first controller keeps serving this JVM's connection and only accepts again when
		// that connection ends. The child therefore needs a controller of its own, which also
		// keeps its enable and disable from touching this JVM's state.
		int port = startController(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
		// The classpath is only target/classes, so the compiled example must already be there.
		Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Ds3.bluetooth.mode=net",
				"-Ds3.bluetooth.server.host=" + HOST, "-Ds3.bluetooth.server.port=" + port, "-cp",
				new File("target/classes").getAbsolutePath(), "ej.bluetooth.example.BluetoothExample")
				.redirectErrorStream(true).start();
		// After 30 seconds the child is killed so a hung session cannot stall the build.
		if (!example.waitFor(30, TimeUnit.SECONDS)) {
			example.destroyForcibly();
			fail("The example did not exit");
		}
		// redirectErrorStream merged stderr into this stream. Logger warnings from
		// StreamRemoteConnection, which java.util.logging prints to stderr by default, therefore
		// appear in output.
		String output = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, example.exitValue(), output);
		assertTrue(output.contains("disconnect: true"), output);
		// Any call that printed false, or any failed read or write, fails the test.
		assertFalse(output.contains("false") || output.contains("WARNING"), output);
	}
}
