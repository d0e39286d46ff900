/*
 * Part of the small working replacement for the Bluetooth host library
 * (ej.library.iot.rcommand.bluetooth), which no registry serves.
 */
package ej.library.iot.rcommand.bluetooth;

import ej.library.iot.rcommand.bluetooth.commands.DisableCommand;
import ej.rcommand.synchronous.Command;
import ej.rcommand.synchronous.RemoteCommandClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeoutException;

/**
 * Sends each Bluetooth call as one remote command, named after the call and carrying its arguments,
 * to the Bluetooth Controller, and queues the events that the controller sends. An answer's first
 * byte is 1 when the controller carried out the call; addService's handles follow it.
 */
public class BluetoothHost {

	private static final BluetoothHost INSTANCE = new BluetoothHost();

	private RemoteCommandClient client;
	private int commandTimeout;
	private BlockingQueue<byte[]> events;

	private BluetoothHost() {
	}

	public static BluetoothHost getInstance() {
		return INSTANCE;
	}

	public void setup(RemoteCommandClient client, int commandTimeout, int eventQueueSize) {
		this.client = client;
		this.commandTimeout = commandTimeout;
		this.events = new ArrayBlockingQueue<>(eventQueueSize);
		// An event that finds the queue full is dropped.
		client.setEventListener(this.events::offer);
	}

	/**
	 * Copies the next event into buffer and returns its length, or 0 when interrupted.
	 */
	public int waitEvent(byte[] buffer, int bufferLength) {
		try {
			byte[] event = this.events.take();
			System.arraycopy(event, 0, buffer, 0, event.length);
			return event.length;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
	}

	public boolean enable() {
		return call("enable");
	}

	public void disable() {
		execute(new DisableCommand());
	}

	public boolean addService(byte[] service, short[] handles) {
		byte[] answer = execute(new Command("addService", service, arg((short) handles.length)));
		if (answer == null || answer[0] != 1) {
			return false;
		}
		ByteBuffer.wrap(answer, 1, answer.length - 1).asShortBuffer().get(handles);
		return true;
	}

	public boolean startScanning(byte filterAction, byte filterType, byte[] filterData, int filterDataSize) {
		return call("startScanning", arg(filterAction), arg(filterType), Arrays.copyOf(filterData, filterDataSize));
	}

	public boolean stopScanning() {
		return call("stopScanning");
	}

	public boolean startAdvertising(byte[] advertisementData, int advertisementDataSize) {
		return call("startAdvertising", Arrays.copyOf(advertisementData, advertisementDataSize));
	}

	public boolean stopAdvertising() {
		return call("stopAdvertising");
	}

	public boolean connect(byte[] deviceAddress) {
		return call("connect", deviceAddress);
	}

	public boolean disconnect(short connHandle) {
		return call("disconnect", arg(connHandle));
	}

	public boolean sendPairRequest(short connHandle) {
		return call("sendPairRequest", arg(connHandle));
	}

	public boolean sendPairResponse(short connHandle, boolean accept) {
		return call("sendPairResponse", arg(connHandle), arg(accept));
	}

	public boolean sendPasskeyResponse(short connHandle, boolean accept, int passkey) {
		return call("sendPasskeyResponse", arg(connHandle), arg(accept), arg(passkey));
	}

	public boolean discoverServices(short connHandle, byte[] uuid) {
		return call("discoverServices", arg(connHandle), uuid == null ? new byte[0] : uuid);
	}

	public boolean sendReadRequest(short connHandle, short attributeHandle) {
		return call("sendReadRequest", arg(connHandle), arg(attributeHandle));
	}

	public boolean sendWriteRequest(short connHandle, short attributeHandle, byte[] value, int valueSize,
			boolean noResponse) {
		return call("sendWriteRequest", arg(connHandle), arg(attributeHandle), Arrays.copyOf(value, valueSize),
				arg(noResponse));
	}

	public boolean sendReadResponse(short connHandle, short attributeHandle, byte status, byte[] value, int valueSize) {
		return call("sendReadResponse", arg(connHandle), arg(attributeHandle), arg(status),
				Arrays.copyOf(value, valueSize));
	}

	public boolean sendWriteResponse(short connHandle, short attributeHandle, byte status) {
		return call("sendWriteResponse", arg(connHandle), arg(attributeHandle), arg(status));
	}

	public boolean sendPrepareWriteResponse(short connHandle, short attributeHandle, byte status, byte[] value,
			int valueSize, int offset) {
		return call("sendPrepareWriteResponse", arg(connHandle), arg(attributeHandle), arg(status),
				Arrays.copyOf(value, valueSize), arg(offset));
	}

	public boolean sendExecuteWriteResponse(short connHandle, short attributeHandle, byte status) {
		return call("sendExecuteWriteResponse", arg(connHandle), arg(attributeHandle), arg(status));
	}

	public boolean sendNotification(short connHandle, short attributeHandle, byte[] value, int valueSize,
			boolean confirm) {
		return call("sendNotification", arg(connHandle), arg(attributeHandle), Arrays.copyOf(value, valueSize),
				arg(confirm));
	}

	private boolean call(String name, byte[]... arguments) {
		byte[] answer = execute(new Command(name, arguments));
		return answer != null && answer[0] == 1;
	}

	/**
	 * Returns the controller's answer, or null on a timeout, an I/O failure or an interrupt.
	 */
	private byte[] execute(Command command) {
		try {
			return this.client.execute(command, this.commandTimeout);
		} catch (IOException | TimeoutException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static byte[] arg(byte value) {
		return new byte[] { value };
	}

	private static byte[] arg(boolean value) {
		return new byte[] { (byte) (value ? 1 : 0) };
	}

	private static byte[] arg(short value) {
		return ByteBuffer.allocate(Short.BYTES).putShort(value).array();
	}

	private static byte[] arg(int value) {
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}
}
