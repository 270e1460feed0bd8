/*
 * Stand-in for Google's APK expansion downloader library (served by no registry): the Service
 * that fetches an app's expansion files. Google Play serves them only after a licence check; the
 * check runs here through the Google Play licensing stand-in, whose licence server always
 * refuses, so a needed download ends in STATE_FAILED_UNLICENSED. A download still needed is
 * retried by an alarm to the app's alarm receiver. The service shows its state in a notification
 * that opens the app, and reports it to the bound client.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;

public abstract class DownloaderService extends Service implements IDownloaderService
{
    /** The extra that carries the notification's PendingIntent to the service and its alarm. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static final long RETRY_DELAY_MS = 60 * 1000;
    private static final int NOTIFICATION_ID = 0x0bb;

    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
    private IDownloaderClient mClient;
    private PendingIntent mPendingIntent;
    private LicenseChecker mChecker;
    private int mState = IDownloaderClient.STATE_IDLE;
    private boolean mPaused;

    /** The app's licensing public key (base64). */
    public abstract String getPublicKey();

    /** The salt of the licence policy's obfuscator. */
    public abstract byte[] getSALT();

    /** The receiver that the retry alarm is sent to. */
    public abstract String getAlarmReceiverClassName();

    /**
     * Without the licence server's list of files, a download is needed until the main expansion
     * file of the installed version is on shared storage. If needed, serviceClass is started.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent,
            Class<?> serviceClass) throws NameNotFoundException
    {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String fileName = Helpers.getExpansionAPKFileName(context, true, versionCode);
        // Only existence is tested here, so a partial file also keeps the service from starting;
        // the library also compares sizes.
        if (new File(Helpers.generateSaveFileName(context, fileName)).exists())
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, pendingIntent));
        return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mPendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        if (!mPaused)
            checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (mChecker != null)
            mChecker.onDestroy();
        super.onDestroy();
    }

    private void checkLicence()
    {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mChecker = new LicenseChecker(this,
                new ServerManagedPolicy(this, new AESObfuscator(getSALT(), getPackageName(), deviceId)),
                getPublicKey());
        mChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason)
            {
                // The licensing stand-in lists no expansion files, so there is no URL to fetch.
                stop(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            @Override
            public void dontAllow(int reason)
            {
                stop(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            @Override
            public void applicationError(int errorCode)
            {
                stop(IDownloaderClient.STATE_FAILED);
            }
        });
    }

    /** The download failed: the files are still needed, so the alarm tries again later. */
    private void stop(int state)
    {
        setState(state);
        Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName())
                .putExtra(EXTRA_PENDING_INTENT, mPendingIntent);
        ((AlarmManager)getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + RETRY_DELAY_MS,
                PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
        stopSelf();
    }

    private void setState(int state)
    {
        mState = state;
        if (mClient != null)
            mClient.onDownloadStateChanged(state);
        if (mPendingIntent == null)
            return;
        // These texts are fixed English here; the library takes them from its string resources.
        String text;
        switch (state)
        {
        case IDownloaderClient.STATE_FETCHING_URL:
            text = "Looking for resources to download";
            break;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            text = "Download paused";
            break;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            text = "Download failed because you may not have purchased this app";
            break;
        default:
            text = "Download failed";
            break;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(state == IDownloaderClient.STATE_FETCHING_URL
                        ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_warning)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setContentIntent(mPendingIntent);
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void requestPauseDownload()
    {
        mPaused = true;
        if (mChecker != null)
            mChecker.onDestroy();
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload()
    {
        if (mPaused)
        {
            mPaused = false;
            checkLicence();
        }
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger)
    {
        mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        mClient.onDownloadStateChanged(mState);
    }
}
