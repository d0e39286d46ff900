/*
 * Plain stand-in for the simulator's hardware-in-the-loop engine, which is not rebuilt. Here the
 * application's arrays are this JVM's own, so the content calls copy nothing, and the simulation
 * ends when the JVM shuts down.
 */
package com.is2t.hil;

/**
 * The engine as the library sees it.
 */
public class HIL implements NativeInterface {

	private static final HIL INSTANCE = new HIL();

	private HIL() {
	}

	public static HIL getInstance() {
		return INSTANCE;
	}

	@Override
	public void refreshContent(byte[] array) {
		// The array is already the application's own.
	}

	@Override
	public void refreshContent(byte[] array, int offset, int length) {
		// The array is already the application's own.
	}

	@Override
	public void flushContent(byte[] array, int offset, int length) {
		// The array is already the application's own.
	}

	@Override
	public void flushContent(short[] array) {
		// The array is already the application's own.
	}

	/**
	 * The listener is called once, with false, when the JVM shuts down.
	 */
	public void addStopListener(StopListener listener) {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> listener.stop(false)));
	}
}
