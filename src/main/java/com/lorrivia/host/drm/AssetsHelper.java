package com.lorrivia.host.drm;

import android.content.Context;

/**
 * The texts of the DRM client, from the LorriviaStrings assets.
 */
class AssetsHelper {
	/**
	 * @return the value of the KEY=value line named, or null when there is none
	 */
	public static String get(Context context, String name) {
		// Returns null when the assets hold no line of that name.
		return LorriviaDrm.getString(context, name);
	}
}
