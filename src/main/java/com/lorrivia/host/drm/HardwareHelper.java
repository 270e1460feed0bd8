/*
 * Reads the device's ANDROID_ID from the system's secure settings through the context's content
 * resolver.
 */
package com.lorrivia.host.drm;

import android.content.Context;
import android.provider.Settings;

class HardwareHelper {
	/**
	 * @return the device's ANDROID_ID
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
