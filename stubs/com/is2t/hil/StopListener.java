/*
 * Stand-in for the simulator engine's (HIL) stop callback; the engine is not rebuilt.
 */
package com.is2t.hil;

/**
 * Called once when the simulation stops.
 */
public interface StopListener {

	void stop(boolean isEvalVersion);
}
