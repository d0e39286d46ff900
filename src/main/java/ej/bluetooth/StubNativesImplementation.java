package ej.bluetooth;

import com.is2t.hil.HIL;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * In-process fallback used when no Bluetooth Controller is reachable; it handles enable, services,
 * scanning and advertising locally, and any connection-oriented call throws IllegalStateException.
 */
public class StubNativesImplementation implements NativesImplementation {

	private static final byte GAP_SCAN_COMPLETED = 0x02;
	private static final byte GAP_ADVERTISEMENT_COMPLETED = 0x03;

	private static final StubNativesImplementation INSTANCE = new StubNativesImplementation();

	/**
	 * Guards eventQueue and the enabled flag together, so event pushes and disable cannot
	 * interleave.
	 */
	private final Object eventMonitor = new Object();
	private final Queue<byte[]> eventQueue = new ArrayDeque<>();
	/**
	 * Volatile so unsynchronized readers such as startScanning see the latest value.
	 */
	private volatile boolean enabled = false;
	/**
	 * Counter shared by all addService calls; a short, so it wraps to negative values after 32767
	 * handles.
	 */
	private short nextAttributeHandle = 0;

	private StubNativesImplementation() {
	}
	
	public static StubNativesImplementation getInstance() {
		return INSTANCE;
	}

	@Override
	public int waitEvent(byte[] buffer, int bufferLength) {
		synchronized (eventMonitor) {
			// Loops until an event is taken or Bluetooth is disabled; disable wakes all waiters,
			// so they see enabled false and return 0.
			while (enabled) {
				byte[] event = eventQueue.poll();
				if (event != null) {
					int eventSize = event.length;
					// The caller's buffer must hold the whole event; bufferLength is not checked
					// against its size.
					System.arraycopy(event, 0, buffer, 0, eventSize);
					HIL.getInstance().flushContent(buffer, 0, eventSize);
					return eventSize;
				}
				try {
					eventMonitor.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// Restores the interrupt flag and leaves with 0, which the caller reads as an
					// error.
					break;
				}
			}
		}
		return 0;
	}

	private boolean pushEvent(byte[] event) {
		synchronized (eventMonitor) {
			// Events pushed while disabled are dropped and false is returned, so stopping scan or
			// advertising fails when disabled.
			if (enabled) {
				eventQueue.add(event);
				eventMonitor.notifyAll();
			}
			return enabled;
		}
	}

	@Override
	public boolean enable() {
		// Not synchronized; only disable needs the monitor, since it must wake waiting threads.
		enabled = true;
		return true;
	}

	@Override
	public void disable() {
		synchronized (eventMonitor) {
			enabled = false;
			// Pending events are dropped, so they are not delivered after a later enable.
			eventQueue.clear();
			eventMonitor.notifyAll();
		}
	}

	@Override
	public boolean addService(byte[] service, short[] handles) {
		if (!enabled) {
			return false;
		}
		// Handles are numbered consecutively, for example 3 handles starting at 5 give 5, 6 and 7.
		for (int i = 0; i < handles.length; i++) {
			handles[i] = nextAttributeHandle++;
		}
		HIL.getInstance().flushContent(handles);
		return true;
	}

	@Override
	public boolean startScanning(byte filterAction, byte filterType, byte[] filterData, int filterDataSize) {
		// Accepted whenever enabled, but no scan results are ever produced.
		return enabled;
	}

	@Override
	public boolean stopScanning() {
		// We send the GAP_SCAN_COMPLETED event:
		return pushEvent(new byte[] { GAP_SCAN_COMPLETED });
	}

	@Override
	public boolean startAdvertising(byte[] advertisementData, int advertisementDataSize) {
		return enabled;
	}

	@Override
	public boolean stopAdvertising() {
		// We send the GAP_ADVERTISEMENT_COMPLETED event:
		return pushEvent(new byte[] { GAP_ADVERTISEMENT_COMPLETED });
	}

	@Override
	public boolean connect(byte[] deviceAddress) {
		// Not supported:
		return false;
	}

	@Override
	public boolean disconnect(short connHandle) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

	@Override
	public boolean sendPairRequest(short connHandle) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

	@Override
	public boolean sendPairResponse(short connHandle, boolean accept) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

	@Override
	public boolean sendPasskeyResponse(short connHandle, boolean accept, int passkey) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

	@Override
	public boolean discoverServices(short connHandle, byte[] uuid) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

	@Override
	public boolean sendReadRequest(short connHandle, short attributeHandle) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

	@Override
	public boolean sendWriteRequest(short connHandle, short attributeHandle, byte[] value, int valueSize, boolean noResponse) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}
	
	@Override
	public boolean sendReadResponse(short connHandle, short attributeHandle, byte status, byte[] value, int valueSize) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

	@Override
	public boolean sendWriteResponse(short connHandle, short attributeHandle, byte status) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}
	
	@Override
	public boolean sendPrepareWriteResponse(short connHandle, short attributeHandle, byte status, byte[] value, int valueSize, int offset) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}
	
	@Override
	public boolean sendExecuteWriteResponse(short connHandle, short attributeHandle, byte status) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

	@Override
	public boolean sendNotification(short connHandle, short attributeHandle, byte[] value, int valueSize, boolean confirm) {
		// We will never receive a connection, so we can't treat this operation.
		throw new IllegalStateException();
	}

}
