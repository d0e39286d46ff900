package ej.bluetooth;

import com.is2t.hil.HIL;
import com.is2t.hil.NativeInterface;

import java.io.IOException;

/**
 * Class with methods managing Bluetooth.
 */
public class BluetoothNatives {
	
	/**
	 * Selects the implementation at class load; only the exact value of NET_MODE picks the network
	 * controller, and any other value or an absent property falls back to the stub.
	 */
	private static final String MODE_PROPERTY = "s3.bluetooth.mode";
	private static final String NET_MODE = "net";
	
	/**
	 * Must be declared before IMPLEMENTATION so it is already set when static initialization
	 * reaches getImplementation().
	 */
	private static final NativeInterface HIL_INSTANCE = HIL.getInstance();
	/**
	 * Resolved once for the life of the simulation; a change to the mode property afterwards has
	 * no effect.
	 */
	private static final NativesImplementation IMPLEMENTATION = getImplementation();
	
	/**
	 * This class can't be instantiated.
	 */
	private BluetoothNatives() {
	}

	/**
	 * A failed network initialization is not fatal: the IOException is reported on standard output
	 * and the stub is returned instead. Exceptions other than IOException, such as
	 * IllegalStateException from a second initialize call, are not caught here.
	 */
	private static NativesImplementation getImplementation() {
		String mode = System.getProperty(MODE_PROPERTY);
		if (mode != null && mode.equals(NET_MODE)) {
			try {
				NetNativesImplementation net = NetNativesImplementation.getInstance();
				net.initialize();
				return net;
			} catch (IOException e) {
				System.out.println("WARNING: Failed to initialize Bluetooth Controller. Using stub mode instead.");
			}
		} 
		// Reached both when net mode was not requested and when net initialization threw an
		// IOException.
		return StubNativesImplementation.getInstance();
	}
	
	/**
	 * Waits for a Bluetooth event to occur and returns it.
	 *
	 * @param buffer The buffer to store the event.
	 * @param bufferLength The length of the buffer.
	 * @return The length of the event. 0 if an error occurred.
	 */
	public static int waitEvent(byte[] buffer, int bufferLength) {
		// Blocks until an event arrives; the stub returns 0 once Bluetooth is disabled or the
		// waiting thread is interrupted.
		int eventLength = IMPLEMENTATION.waitEvent(buffer, bufferLength);
		// Copies only the bytes the event filled back to the application side; with a length of 0
		// nothing is flushed.
		HIL_INSTANCE.flushContent(buffer, 0, eventLength);
		return eventLength;
	}
	
	/**
	 * Enables Bluetooth.
	 *
	 * @return true if Bluetooth has been enabled.
	 */
	public static boolean enable() {
		return IMPLEMENTATION.enable();
	}
	
	/**
	 * Disables Bluetooth.
	 */
	public static void disable() {
		IMPLEMENTATION.disable();
	}
	
	/**
	 * Adds a service in the attribute database.
	 *
	 * @param service The buffer describing the service with all its included services, characteristics and descriptors.
	 * @param handles The buffer to receive the service, characteristics and descriptors attributes.
	 * @return True if the service has been successfully added.
	 */
	public static boolean addService(byte[] service, short[] handles) {
		// The service description written by the application must be pulled into this side before
		// the implementation parses it.
		HIL_INSTANCE.refreshContent(service);
		// Handles are flushed back only on success, so on failure the caller's array contents are
		// left as they were on the application side.
		if (IMPLEMENTATION.addService(service, handles)) {
			HIL_INSTANCE.flushContent(handles);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Starts scanning/observing defined by the scan filter.
	 *
	 * @param filterAction The scan filter action.
	 * @param filterType The scan filter type.
	 * @param filterData The scan filter data.
	 * @param filterDataSize The scan filter data size.
	 * @return true if Bluetooth can carry out the requested operation.
	 */
	public static boolean startScanning(byte filterAction, byte filterType, byte[] filterData, int filterDataSize) {
		// Only the first filterDataSize bytes are refreshed; the implementation must not read past
		// them.
		HIL_INSTANCE.refreshContent(filterData, 0, filterDataSize);
		return IMPLEMENTATION.startScanning(filterAction, filterType, filterData, filterDataSize);
	}
	
	/**
	 * Stops scanning.
	 *
	 * @return true if Bluetooth can carry out the requested operation.
	 */
	public static boolean stopScanning() {
		return IMPLEMENTATION.stopScanning();
	}

	/**
	 * Starts advertising.
	 *
	 * @param advertisementData The advertisement data.
	 * @param advertisementDataSize The advertiser data size.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean startAdvertising(byte[] advertisementData, int advertisementDataSize) {
		// Same rule as scanning: only advertisementDataSize bytes are made visible to the
		// implementation.
		HIL_INSTANCE.refreshContent(advertisementData, 0, advertisementDataSize);
		return IMPLEMENTATION.startAdvertising(advertisementData, advertisementDataSize);
	}
	
	/**
	 * Stops advertising.
	 *
	 * @return true if Bluetooth can carry out the requested operation.
	 */
	public static boolean stopAdvertising() {
		return IMPLEMENTATION.stopAdvertising();
	}

	/**
	 * Initiates creation of a connection with a device.<br>
	 * 
	 * @param deviceAddress
	 * 			the BD address of the device.
	 * @return true if Bluetooth can carry out the requested operation.
	 */
	public static boolean connect(byte[] deviceAddress) {
		// Refreshes a fixed 7 bytes, so deviceAddress must be at least 7 bytes long.
		HIL_INSTANCE.refreshContent(deviceAddress, 0, 7);
		return IMPLEMENTATION.connect(deviceAddress);
	}
	
	/**
	 * Initiates termination of the connection with a device.
	 *
	 * @param connHandle The connection handle of the device connection to terminate.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean disconnect(short connHandle) {
		return IMPLEMENTATION.disconnect(connHandle);
	}
	
	/**
	 * Initiates a pairing request.
	 *
	 * @param connHandle The connection handle of the device connection to pair with.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendPairRequest(short connHandle) {
		return IMPLEMENTATION.sendPairRequest(connHandle);
	}
	
	/**
	 * Sends a pair response.
	 *
	 * @param connHandle The connection handle of the device connection to pair with.
	 * @param accept True if the request is accepted.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendPairResponse(short connHandle, boolean accept) {
		return IMPLEMENTATION.sendPairResponse(connHandle, accept);
	}
	
	/**
	 * Sends a passkey response.
	 *
	 * @param connHandle The connection handle of the device connection.
	 * @param accept True if the request is accepted.
	 * @param passkey The passkey.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendPasskeyResponse(short connHandle, boolean accept, int passkey) {
		return IMPLEMENTATION.sendPasskeyResponse(connHandle, accept, passkey);
	}
	
	/**
	 * Starts discovering one or all services for a device connection.
	 * 
	 * @param connHandle
	 *            the connection handle of the device connection.
	 * @param uuid
	 *            the UUID of the required service. <code>null</code> to request all services.
	 * @return true if Bluetooth can carry out the requested operation.
	 */
	public static boolean discoverServices(short connHandle, byte[] uuid) {
		// A null uuid means all services, and a null array cannot be refreshed.
		if (uuid != null) {
			HIL_INSTANCE.refreshContent(uuid);
		}
		return IMPLEMENTATION.discoverServices(connHandle, uuid);
	}
	
	/**
	 * Requests a read in a device connection.
	 * 
	 * @param connHandle
	 *            the connection handle of the device connection.
	 * @param attributeHandle
	 *            the attribute handle that needs be read.
	 * @return true if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendReadRequest(short connHandle, short attributeHandle) {
		return IMPLEMENTATION.sendReadRequest(connHandle, attributeHandle);
	}
	
	/**
	 * Requests a write in a device connection.
	 * 
	 * @param connHandle
	 *            the connection handle of the device connection.
	 * @param attributeHandle
	 *            the attribute handle that needs be written.
	 * @param value
	 *            the value that is to be written in that attribute handle.
	 * @param valueSize
	 *            the length of the value.
	 * @param noResponse
	 *            true if no response is requested for the write.
	 * @return true if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendWriteRequest(short connHandle, short attributeHandle, byte[] value, int valueSize, boolean noResponse) {
		// Only valueSize bytes are refreshed; the implementation must stay within that range.
		HIL_INSTANCE.refreshContent(value, 0, valueSize);
		return IMPLEMENTATION.sendWriteRequest(connHandle, attributeHandle, value, valueSize, noResponse);
	}
	
	/**
	 * Responds to read requests sent from clients.
	 *
	 * @param connHandle The connection handle of the device connection.
	 * @param attributeHandle The attribute handle to be read.
	 * @param value The value to be set for the attribute.
	 * @param valueSize The length of the value.
	 * @param status The attribute protocol status code.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendReadResponse(short connHandle, short attributeHandle, byte status, byte[] value, int valueSize) {
		// Only valueSize bytes of the response value are refreshed before sending.
		HIL_INSTANCE.refreshContent(value, 0, valueSize);
		return IMPLEMENTATION.sendReadResponse(connHandle, attributeHandle, status, value, valueSize);
	}

	/**
	 * Responds to write requests sent from clients.
	 *
	 * @param connHandle The connection handle of the device connection.
	 * @param attributeHandle The attribute handle of the value to be written.
	 * @param status The attribute protocol status code.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendWriteResponse(short connHandle, short attributeHandle, byte status) {
		return IMPLEMENTATION.sendWriteResponse(connHandle, attributeHandle, status);
	}
	
	/**
	 * Responds to prepare write requests sent from clients.
	 *
	 * @param connHandle The connection handle of the device connection.
	 * @param attributeHandle The attribute handle of the value to be written.
	 * @param status The attribute protocol status code.
	 * @param value The value to be written for the attribute.
	 * @param valueSize Length of the value.
	 * @param offset Byte offset of the attribute value to be written.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendPrepareWriteResponse(short connHandle, short attributeHandle, byte status, byte[] value, int valueSize, int offset) {
		// Only valueSize bytes of the response value are refreshed before sending.
		HIL_INSTANCE.refreshContent(value, 0, valueSize);
		return IMPLEMENTATION.sendPrepareWriteResponse(connHandle, attributeHandle, status, value, valueSize, offset);
	}

	/**
	 * Responds to execute write requests sent from clients.
	 *
	 * @param connHandle The connection handle.
	 * @param attributeHandle The attribute handle.
	 * @param status Execute Write response.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendExecuteWriteResponse(short connHandle, short attributeHandle, byte status) {
		return IMPLEMENTATION.sendExecuteWriteResponse(connHandle, attributeHandle, status);
	}

	/**
	 * Sends a value to be notified to a device.
	 *
	 * @param connHandle The connection handle of the device connection.
	 * @param attributeHandle The attribute handle to be notified.
	 * @param value The value to be notified.
	 * @param valueSize Length of the value.
	 * @param confirm True if a confirmation is requested.
	 * @return True if Bluetooth can carry out the requested operation.
	 */
	public static boolean sendNotification(short connHandle, short attributeHandle, byte[] value, int valueSize, boolean confirm) {
		// Only valueSize bytes are refreshed before the notification is sent.
		HIL_INSTANCE.refreshContent(value, 0, valueSize);
		return IMPLEMENTATION.sendNotification(connHandle, attributeHandle, value, valueSize, confirm);
	}
}
