/*
 * Stand-in for the simulator engine's (HIL) array transfer interface; the engine is not rebuilt.
 */
package com.is2t.hil;

/**
 * Moves the content of an application array between the application and this side.
 */
public interface NativeInterface {

	void refreshContent(byte[] array);

	void refreshContent(byte[] array, int offset, int length);

	void flushContent(byte[] array, int offset, int length);

	void flushContent(short[] array);
}
