/*
 * Declares the operations that BluetoothNatives forwards once it has chosen a backend at class
 * load: NetNativesImplementation relays them to a remote Bluetooth Controller, and
 * StubNativesImplementation answers locally. BluetoothNatives refreshes input buffers before these
 * calls and flushes output buffers after them.
 */
package ej.bluetooth;

public interface NativesImplementation {

	/**
	 * Returns how many bytes of the event were written into buffer, or 0 when no event is
	 * delivered; BluetoothNatives flushes exactly that many bytes back.
	 */
	int waitEvent(byte[] buffer, int bufferLength);

	boolean enable();

	void disable();

	boolean addService(byte[] service, short[] handles);

	boolean startScanning(byte filterAction, byte filterType, byte[] filterData, int filterDataSize);

	boolean stopScanning();

	boolean startAdvertising(byte[] advertisementData, int advertisementDataSize);

	boolean stopAdvertising();

	boolean connect(byte[] deviceAddress);

	boolean disconnect(short connHandle);

	boolean sendPairRequest(short connHandle);

	boolean sendPairResponse(short connHandle, boolean accept);

	boolean sendPasskeyResponse(short connHandle, boolean accept, int passkey);

	/**
	 * A null uuid requests all services; BluetoothNatives only refreshes uuid when it is not null.
	 */
	boolean discoverServices(short connHandle, byte[] uuid);

	boolean sendReadRequest(short connHandle, short attributeHandle);

	boolean sendWriteRequest(short connHandle, short attributeHandle, byte[] value, int valueSize, boolean noResponse);

	boolean sendReadResponse(short connHandle, short attributeHandle, byte status, byte[] value, int valueSize);
	
	boolean sendWriteResponse(short connHandle, short attributeHandle, byte status);

	boolean sendPrepareWriteResponse(short connHandle, short attributeHandle, byte status, byte[] value, int valueSize,
			int offset);

	boolean sendExecuteWriteResponse(short connHandle, short attributeHandle, byte status);

	boolean sendNotification(short connHandle, short attributeHandle, byte[] value, int valueSize,
			boolean confirm);

}
