/*
 * Runs one scripted session of BluetoothNatives calls in a fixed order and prints each result as
 * "call: result". It enables, adds a service, advertises and scans with an event wait after each
 * stop, then disables. Only when connect succeeds does it make one pairing, GATT client and GATT
 * server call of each kind on connection handle 1. NetModeTest runs this class in a child JVM and
 * reads the printed lines to check that no call returned false.
 */
package ej.bluetooth.example;

import ej.bluetooth.BluetoothNatives;

import java.util.Arrays;

/**
 * Plays the simulator engine's part: calls BluetoothNatives as an application would and prints
 * each call with its result.
 */
public class BluetoothExample {

	public static void main(String[] args) {
		// Each waitEvent is given the whole 256 bytes as its limit, and only event[0] is printed.
		// The tests expect that byte to be 0x03 after stopAdvertising and 0x02 after stopScanning.
		byte[] event = new byte[256];
		byte[] service = { 0x00, 0x18 };
		// addService fills one handle per element. BluetoothHost sends handles.length as the
		// count, so three slots ask for three consecutive handles.
		short[] handles = new short[3];
		byte[] data = { 0x02, 0x01, 0x06 };
		byte[] deviceAddress = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 };
		byte[] uuid = { 0x0f, 0x18 };
		byte[] value = { 0x2a, 0x2b };
		// The connection handle is fixed at 1 and is never read from an event.
		short connHandle = 1;

		print("enable", BluetoothNatives.enable());
		print("addService", BluetoothNatives.addService(service, handles) + " " + Arrays.toString(handles));
		print("startAdvertising", BluetoothNatives.startAdvertising(data, data.length));
		print("stopAdvertising", BluetoothNatives.stopAdvertising());
		// This call comes right after a stop call so that an event is already queued. In
		// BluetoothHost, waitEvent blocks on take() until an event arrives.
		print("waitEvent", BluetoothNatives.waitEvent(event, event.length) + " event " + event[0]);
		// With a filter size of 0, BluetoothHost sends Arrays.copyOf(data, 0), so no filter bytes
		// go out.
		print("startScanning", BluetoothNatives.startScanning((byte) 0, (byte) 0, data, 0));
		print("stopScanning", BluetoothNatives.stopScanning());
		print("waitEvent", BluetoothNatives.waitEvent(event, event.length) + " event " + event[0]);
		boolean connected = BluetoothNatives.connect(deviceAddress);
		print("connect", connected);
		if (connected) {
			// handles[1] is the second of the three handles addService filled. Every attribute
			// call below reuses it.
			short attributeHandle = handles[1];
			print("sendPairRequest", BluetoothNatives.sendPairRequest(connHandle));
			print("sendPairResponse", BluetoothNatives.sendPairResponse(connHandle, true));
			print("sendPasskeyResponse", BluetoothNatives.sendPasskeyResponse(connHandle, true, 123456));
			// BluetoothHost sends an empty array in place of a null uuid. The uuid call on the
			// next line sends the two bytes.
			print("discoverServices all", BluetoothNatives.discoverServices(connHandle, null));
			print("discoverServices uuid", BluetoothNatives.discoverServices(connHandle, uuid));
			print("sendReadRequest", BluetoothNatives.sendReadRequest(connHandle, attributeHandle));
			print("sendWriteRequest",
					BluetoothNatives.sendWriteRequest(connHandle, attributeHandle, value, value.length, false));
			print("sendReadResponse",
					BluetoothNatives.sendReadResponse(connHandle, attributeHandle, (byte) 0, value, value.length));
			print("sendWriteResponse", BluetoothNatives.sendWriteResponse(connHandle, attributeHandle, (byte) 0));
			print("sendPrepareWriteResponse", BluetoothNatives.sendPrepareWriteResponse(connHandle, attributeHandle,
					(byte) 0, value, value.length, 0));
			print("sendExecuteWriteResponse",
					BluetoothNatives.sendExecuteWriteResponse(connHandle, attributeHandle, (byte) 0));
			print("sendNotification",
					BluetoothNatives.sendNotification(connHandle, attributeHandle, value, value.length, false));
			print("disconnect", BluetoothNatives.disconnect(connHandle));
		}
		// disable returns nothing, so its line always prints "done". NetModeTest fails if any
		// earlier line prints false.
		BluetoothNatives.disable();
		print("disable", "done");
	}

	/**
	 * Concatenation turns a boolean result into the text "true" or "false", and the test searches
	 * the output for that text.
	 */
	private static void print(String call, Object result) {
		System.out.println(call + ": " + result);
	}
}
