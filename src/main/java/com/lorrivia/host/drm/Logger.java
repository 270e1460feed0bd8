package com.lorrivia.host.drm;

import android.util.Log;

/**
 * Log routines of the DRM client. Debug lines are written only while the debug mode is ON.
 */
class Logger {
	public enum DebugMode {
		ON,
		OFF
	}

	/**
	 * Starts ON, so debug lines are written until setDebugMode(OFF).
	 */
	private static DebugMode debugMode = DebugMode.ON;

	public static void setDebugMode(DebugMode mode) {
		debugMode = mode;
	}

	public static void debug(String message) {
		if (debugMode == DebugMode.ON) {
			Log.d(LorriviaDrm.TAG, message);
		}
	}

	public static void error(String message) {
		Log.e(LorriviaDrm.TAG, message);
	}

	public static void printStackTrace(Exception e) {
		// Logged at error level together with the stack trace, whatever the debug mode.
		Log.e(LorriviaDrm.TAG, e.toString(), e);
	}
}
