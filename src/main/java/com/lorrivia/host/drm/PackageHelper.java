/*
 * Reads the host app's own package data from the PackageManager (a digest of its signing
 * certificates, its label, and its version name and code) and checks whether one fixed other
 * package is installed. getPackageInfo is the shared lookup for the host package: on
 * NameNotFoundException it logs and returns null, and each getter returns null rather than
 * throwing.
 */
package com.lorrivia.host.drm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * What the DRM requests tell of the host app, and whether the store is installed.
 */
class PackageHelper {
	public static final String STORE_PACKAGE_NAME = "com.lorrivia.xgen";

	private static PackageInfo getPackageInfo(Context context, int flags) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.printStackTrace(e);
			return null;
		}
	}

	/**
	 * @return the SHA-1 of the app's signing certificate in Base64, or null when unsigned
	 */
	public static String getSHAKey(Context context) {
		PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
		// Both a missing PackageInfo and an empty signature array give null, so callers get one
		// failure value.
		if (info == null || info.signatures == null || info.signatures.length == 0) {
			return null;
		}
		try {
			// "SHA" selects SHA-1. Every signature goes into one digest, so an app with several
			// signers gets the hash of their bytes joined in array order, not one digest per
			// certificate.
			MessageDigest md = MessageDigest.getInstance("SHA");
			for (Signature signature : info.signatures) {
				md.update(signature.toByteArray());
			}
			// NO_WRAP keeps the result on one line: a 20-byte digest becomes 28 Base64 characters
			// with no newline.
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			Logger.printStackTrace(e);
			return null;
		}
	}

	public static String getAppName(Context context) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context, 0);
		return info == null ? null : info.versionName;
	}

	public static String getStringVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context, 0);
		// For example, a versionCode of 12 becomes "12".
		return info == null ? null : String.valueOf(info.versionCode);
	}

	public static boolean isStorePackageInstalled(Context context) {
		try {
			// The lookup is made only for its exception; flags 0 ask for no extra data.
			context.getPackageManager().getPackageInfo(STORE_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
