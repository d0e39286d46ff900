/*
 * Runs with no mode property set. It checks the advertising completion event, checks that connect
 * is refused and disconnect throws, and checks that disable wakes a thread blocked in waitEvent
 * with 0 and then makes calls return false.
 */
package ej.bluetooth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * BluetoothNatives with no mode set: the stub serves.
 */
class StubModeTest extends EnabledModeTest {

	@Test
	void stopAdvertisingDeliversItsEvent() {
		byte[] event = new byte[8];
		assertTrue(BluetoothNatives.startAdvertising(new byte[] { 1 }, 1));
		assertTrue(BluetoothNatives.stopAdvertising());
		assertEquals(1, BluetoothNatives.waitEvent(event, event.length));
		assertEquals(0x03, event[0]);
	}

	@Test
	void connectionsAreNotServed() {
		assertFalse(BluetoothNatives.connect(new byte[7]));
		assertThrows(IllegalStateException.class, () -> BluetoothNatives.disconnect((short) 0));
	}

	@Test
	void disabledRefusesCallsAndReleasesWaitingThread() throws InterruptedException {
		AtomicInteger eventLength = new AtomicInteger(-1);
		Thread waiter = new Thread(() -> eventLength.set(BluetoothNatives.waitEvent(new byte[8], 8)));
		waiter.start();
		// The loop polls until the waiter is parked in WAITING, so disable runs only after
		// waitEvent has begun to wait.
		while (waiter.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		BluetoothNatives.disable();
		// The join is bounded at 5 seconds. If the waiter is never released, eventLength stays -1
		// and the next assertion fails.
		waiter.join(5_000);
		assertEquals(0, eventLength.get());
		// These checks run after disable within the same test, with no re-enable in between.
		assertFalse(BluetoothNatives.addService(new byte[] { 0 }, new short[1]));
		assertFalse(BluetoothNatives.startScanning((byte) 0, (byte) 0, new byte[0], 0));
		assertFalse(BluetoothNatives.stopScanning());
	}
}
