/*
 * Restarts the download service, through the library helper, when the receiver gets an alarm
 * intent. The service names this class through getAlarmReceiverClassName, and the received intent
 * is passed on as the service's pending intent.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class s3eGoogleAPKDownloaderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                    intent, s3eGoogleAPKDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed, so the alarm has no further effect.
            e.printStackTrace();
        }
    }
}
