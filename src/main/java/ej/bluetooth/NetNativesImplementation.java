/*
 * Relays the simulator's Bluetooth calls to a remote Bluetooth Controller over a TCP socket.
 * initialize reads the host, port, timeouts and queue size from system properties and opens the
 * socket. It wraps the socket in a remote-command client and sends a disable command. Only after
 * that command answers does it hand the client to the shared BluetoothHost. Every interface method
 * then forwards unchanged to that host and returns its result. BluetoothNatives calls initialize
 * once and falls back to the stub on IOException, and stop listeners close the client and socket
 * when the simulation ends.
 */
package ej.bluetooth;

import com.is2t.hil.HIL;
import com.is2t.hil.StopListener;

import ej.library.iot.rcommand.bluetooth.BluetoothHost;
import ej.library.iot.rcommand.bluetooth.commands.DisableCommand;
import ej.rcommand.impl.StreamRemoteConnection;
import ej.rcommand.synchronous.RemoteCommandClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetNativesImplementation implements NativesImplementation {

	/**
	 * Each property is optional, and a missing value falls back to the matching DEFAULT_ constant
	 * below.
	 */
	private static final String PROPERTY_HOST = "s3.bluetooth.server.host";
	private static final String PROPERTY_PORT = "s3.bluetooth.server.port";
	private static final String PROPERTY_CONNECT_TIMEOUT = "s3.bluetooth.server.connect.timeout";
	private static final String PROPERTY_COMMAND_TIMEOUT = "s3.bluetooth.command.timeout";
	private static final String PROPERTY_EVENT_QUEUE_SIZE = "s3.bluetooth.event.queue.size";
	private static final String DEFAULT_HOST = "192.168.x.y";
	private static final int DEFAULT_PORT = 80;
	/**
	 * Both timeouts are in milliseconds, so the defaults allow ten seconds to connect and two
	 * seconds per command.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 10_000;
	private static final int DEFAULT_COMMAND_TIMEOUT = 2_000;
	/**
	 * Passed to BluetoothHost.setup as its event queue size.
	 */
	private static final int DEFAULT_EVENT_QUEUE_SIZE = 10;

	/**
	 * Created eagerly with a private constructor, so getInstance always returns this one object.
	 */
	private static final NetNativesImplementation INSTANCE = new NetNativesImplementation();

	/**
	 * Every forwarding method uses this host, which receives the remote-command client only
	 * through setup at the end of initialize.
	 */
	private final BluetoothHost host = BluetoothHost.getInstance();

	/**
	 * Set by initialize and never reset.
	 */
	private boolean initialized = false;

	private NetNativesImplementation() {
	}

	public static NetNativesImplementation getInstance() {
		return INSTANCE;
	}
	
	public void initialize() throws IOException {
		// The flag is set before any I/O, so initialize runs at most once per process, and a
		// second call throws even if the first one failed.
		if (initialized) {
			throw new IllegalStateException("Already initialized");
		}
		initialized = true;
		
		String host = System.getProperty(PROPERTY_HOST, DEFAULT_HOST);
		// Integer.getInteger also returns the default when the property is not a decimal integer;
		// for example, a port value of "abc" yields 80.
		int port = Integer.getInteger(PROPERTY_PORT, DEFAULT_PORT);
		int connectTimeout = Integer.getInteger(PROPERTY_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
		int commandTimeout = Integer.getInteger(PROPERTY_COMMAND_TIMEOUT, DEFAULT_COMMAND_TIMEOUT);
		int eventQueueSize = Integer.getInteger(PROPERTY_EVENT_QUEUE_SIZE, DEFAULT_EVENT_QUEUE_SIZE);

		Socket socket = new Socket();
		// The listener is registered before connecting, so the socket is closed on simulation stop
		// even if the stop comes while connect is still waiting.
		closeSocketOnSimulationStop(socket);
		// Connect to the Bluetooth Controller:
		socket.connect(new InetSocketAddress(host, port), connectTimeout);

		// Disable logs:
		Logger.getLogger(StreamRemoteConnection.class.getName()).setLevel(Level.OFF);

		// Commands and events travel over the socket's own streams, so closing the socket ends
		// this connection.
		StreamRemoteConnection conn = new StreamRemoteConnection(socket.getInputStream(), socket.getOutputStream());
		RemoteCommandClient rcommandClient = new RemoteCommandClient(conn);
		// The client is stopped on simulation stop as well as on the timeout path below.
		closeRcommandClientOnSimulationStop(rcommandClient);
		try {
			// Disable Bluetooth in the Bluetooth Controller:
			rcommandClient.execute(new DisableCommand(), commandTimeout);
		} catch (TimeoutException e) {
			// A timeout here means the Bluetooth Controller did not answer within commandTimeout
			// milliseconds; the connection is closed, as the stub serves from now on.
			rcommandClient.stop();
			socket.close();
			throw new IOException(e);
		} catch (InterruptedException e) {
			// The thread's interrupt flag is restored before wrapping, so callers still see the
			// interruption; the client and socket are left to the stop listeners.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		// Initialize the Bluetooth Host:
		this.host.setup(rcommandClient, commandTimeout, eventQueueSize);
	}

	/**
	 * From here on, each method delegates directly to BluetoothHost with the same arguments, and
	 * the host's result is returned as is.
	 */
	@Override
	public int waitEvent(byte[] buffer, int bufferLength) {
		return host.waitEvent(buffer, bufferLength);
	}

	@Override
	public boolean enable() {
		return host.enable();
	}

	@Override
	public void disable() {
		host.disable();
	}

	@Override
	public boolean addService(byte[] service, short[] handles) {
		return host.addService(service, handles);
	}

	@Override
	public boolean startScanning(byte filterAction, byte filterType, byte[] filterData, int filterDataSize) {
		return host.startScanning(filterAction, filterType, filterData, filterDataSize);
	}

	@Override
	public boolean stopScanning() {
		return host.stopScanning();
	}

	@Override
	public boolean startAdvertising(byte[] advertisementData, int advertisementDataSize) {
		return host.startAdvertising(advertisementData, advertisementDataSize);
	}

	@Override
	public boolean stopAdvertising() {
		return host.stopAdvertising();
	}

	@Override
	public boolean connect(byte[] deviceAddress) {
		return host.connect(deviceAddress);
	}

	@Override
	public boolean disconnect(short connHandle) {
		return host.disconnect(connHandle);
	}

	@Override
	public boolean sendPairRequest(short connHandle) {
		return host.sendPairRequest(connHandle);
	}

	@Override
	public boolean sendPairResponse(short connHandle, boolean accept) {
		return host.sendPairResponse(connHandle, accept);
	}

	@Override
	public boolean sendPasskeyResponse(short connHandle, boolean accept, int passkey) {
		return host.sendPasskeyResponse(connHandle, accept, passkey);
	}

	@Override
	public boolean discoverServices(short connHandle, byte[] uuid) {
		return host.discoverServices(connHandle, uuid);
	}

	@Override
	public boolean sendReadRequest(short connHandle, short attributeHandle) {
		return host.sendReadRequest(connHandle, attributeHandle);
	}

	@Override
	public boolean sendWriteRequest(short connHandle, short attributeHandle, byte[] value, int valueSize,
			boolean noResponse) {
		return host.sendWriteRequest(connHandle, attributeHandle, value, valueSize, noResponse);
	}

	@Override
	public boolean sendReadResponse(short connHandle, short attributeHandle, byte status, byte[] value, int valueSize) {
		return host.sendReadResponse(connHandle, attributeHandle, status, value, valueSize);
	}

	@Override
	public boolean sendWriteResponse(short connHandle, short attributeHandle, byte status) {
		return host.sendWriteResponse(connHandle, attributeHandle, status);
	}

	@Override
	public boolean sendPrepareWriteResponse(short connHandle, short attributeHandle, byte status, byte[] value,
			int valueSize, int offset) {
		return host.sendPrepareWriteResponse(connHandle, attributeHandle, status, value, valueSize, offset);
	}

	@Override
	public boolean sendExecuteWriteResponse(short connHandle, short attributeHandle, byte status) {
		return host.sendExecuteWriteResponse(connHandle, attributeHandle, status);
	}

	@Override
	public boolean sendNotification(short connHandle, short attributeHandle, byte[] value, int valueSize,
			boolean confirm) {
		return host.sendNotification(connHandle, attributeHandle, value, valueSize, confirm);
	}

	private static void closeRcommandClientOnSimulationStop(final RemoteCommandClient rcommandClient) {
		// The isEvalVersion flag is ignored, and the client is stopped in every case.
		HIL.getInstance().addStopListener(new StopListener() {
			@Override
			public void stop(boolean isEvalVersion) {
				rcommandClient.stop();
			}
		});
	}

	private static void closeSocketOnSimulationStop(final Socket socket) {
		HIL.getInstance().addStopListener(new StopListener() {

			@Override
			public void stop(boolean isEvalVersion) {
				try {
					// A failure to close is ignored, since the simulation is already stopping and
					// nothing could act on the error.
					socket.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		});
	}
}
