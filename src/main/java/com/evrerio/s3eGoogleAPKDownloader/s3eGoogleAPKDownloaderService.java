/*
 * Extends the library's download service with the values it asks its subclasses for. These are the
 * licensing public key read from an app asset, a fixed salt, and the name of the alarm receiver
 * class used to restart downloads.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public
class s3eGoogleAPKDownloaderService extends DownloaderService {
	private static final String LOG_TAG = "s3eGoogleAPKDownloaderService_JAVA";
	// Placeholder salt for the license obfuscator
	private static final byte[] SALT = {
	        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
    
    @Override
	public String getPublicKey() {
        // Starting from an empty string means that a missing or unreadable asset yields an empty
        // key, with the failure only logged.
        String publicKey = "";
		try {
			InputStream is = getAssets().open("google_lic_pub_key.txt");
	        // The buffer is sized from available() and filled by a single read before decoding
	        // with the platform's default charset.
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        publicKey = new String(buffer);
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "getPublicKey FileNotFoundException");
		} catch (IOException e) {
			Log.d(LOG_TAG, "getPublicKey IOException");
		}
		Log.d(LOG_TAG, "getPublicKey " + publicKey);
        return publicKey;
	}
    
    @Override
    public byte[] getSALT() {
        return SALT;
    }
    
    @Override
    public String getAlarmReceiverClassName() {
        // Points the service at the receiver above, which calls startDownloadServiceIfRequired
        // again when its alarm arrives.
        return s3eGoogleAPKDownloaderAlarmReceiver.class.getName();
    }
}
