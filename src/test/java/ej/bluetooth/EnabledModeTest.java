/*
 * Holds the tests every mode must pass. @BeforeEach enables before each test, so a test that
 * disables leaves the next one a fresh enable.
 */
package ej.bluetooth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What every mode serves once enabled; each subclass picks its mode and runs in a JVM of its own.
 */
abstract class EnabledModeTest {

	@BeforeEach
	void enable() {
		assertTrue(BluetoothNatives.enable());
	}

	@Test
	void addServiceFillsConsecutiveHandles() {
		short[] first = new short[2];
		short[] second = new short[3];
		assertTrue(BluetoothNatives.addService(new byte[] { 0 }, first));
		assertTrue(BluetoothNatives.addService(new byte[] { 0 }, second));
		// The handle counter may carry over from earlier tests, so expected values are taken
		// relative to first[0]. For example, first = {5, 6} gives second = {7, 8, 9}.
		short next = (short) (first[0] + 2);
		assertEquals(first[0] + 1, first[1]);
		assertArrayEquals(new short[] { next, (short) (next + 1), (short) (next + 2) }, second);
	}

	@Test
	void stopScanningDeliversItsEvent() {
		byte[] event = new byte[8];
		assertTrue(BluetoothNatives.startScanning((byte) 0, (byte) 0, new byte[0], 0));
		assertTrue(BluetoothNatives.stopScanning());
		// The completion event is a single byte, so waitEvent returns length 1.
		assertEquals(1, BluetoothNatives.waitEvent(event, event.length));
		assertEquals(0x02, event[0]);
	}
}
