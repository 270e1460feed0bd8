/*
 * Stand-in for Google's APK expansion downloader library (served by no registry): the client's
 * side of its link with the download service. The service's reports travel as messages to the
 * client's Messenger and are handed to the client on the main thread; the client reaches the
 * service by binding to it.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
    private static final String TAG = "DownloaderClientMarshaller";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** The service was started: it checks the licence, then downloads. */
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final int MSG_ON_DOWNLOAD_STATE_CHANGED = 10;

    /** Starts serviceClass if a download is needed; notificationClient opens the app from its notification. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException
    {
        // Only NO_DOWNLOAD_REQUIRED and LVL_CHECK_REQUIRED come back here; the library can also
        // answer DOWNLOAD_REQUIRED.
        return DownloaderService.startDownloadServiceIfRequired(context, notificationClient, serviceClass);
    }

    /** The same, for the service's alarm: its intent carries the notification's PendingIntent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException
    {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return DownloaderService.startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg)
                {
                    // Only state changes arrive here. In the library, progress and the service's
                    // messenger also reach the client as messages.
                    if (msg.what == MSG_ON_DOWNLOAD_STATE_CHANGED)
                        client.onDownloadStateChanged(msg.arg1);
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    // Android gives no connection to a service that returned no binder.
                    if (service != null)
                        client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                }
            };

            @Override
            public Messenger getMessenger()
            {
                return mMessenger;
            }

            @Override
            public void connect(Context c)
            {
                // No BIND_AUTO_CREATE: the connection is made once the service has been started.
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, 0);
            }

            @Override
            public void disconnect(Context c)
            {
                if (mBound)
                    c.unbindService(mConnection);
                mBound = false;
            }
        };
    }

    /** The service's handle on a client: calls become messages to the client's Messenger. */
    public static IDownloaderClient CreateProxy(final Messenger clientMessenger)
    {
        return new IDownloaderClient() {
            @Override
            public void onServiceConnected(Messenger m)
            {
                // The client learns of the connection from its own binding.
            }

            @Override
            public void onDownloadStateChanged(int newState)
            {
                try
                {
                    clientMessenger.send(Message.obtain(null, MSG_ON_DOWNLOAD_STATE_CHANGED, newState, 0));
                }
                catch (RemoteException e)
                {
                    Log.w(TAG, "client gone: " + e);
                }
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress)
            {
                // Nothing is downloaded here (the licence server refuses), so no progress is sent.
            }
        };
    }
}
