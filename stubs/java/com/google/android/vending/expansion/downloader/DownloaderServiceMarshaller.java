/*
 * Stand-in for Google's APK expansion downloader library (served by no registry): the service's
 * side of its link with a client. The client's requests travel as messages to the service's
 * Messenger and are handed to the service on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
    private static final String TAG = "DownloaderServiceMarshaller";

    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_REQUEST_CLIENT_UPDATE = 3;

    /** The client's handle on the service behind msg. */
    public static IDownloaderService CreateProxy(final Messenger msg)
    {
        return new IDownloaderService() {
            private void send(int what, Messenger replyTo)
            {
                Message m = Message.obtain(null, what);
                m.replyTo = replyTo;
                try
                {
                    msg.send(m);
                }
                catch (RemoteException e)
                {
                    Log.w(TAG, "service gone: " + e);
                }
            }

            @Override
            public void requestPauseDownload()
            {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, null);
            }

            @Override
            public void requestContinueDownload()
            {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger)
            {
                send(MSG_REQUEST_CLIENT_UPDATE, clientMessenger);
            }
        };
    }

    /** The Messenger that a service gives its clients: their requests reach service. */
    public static Messenger CreateStub(final IDownloaderService service)
    {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m)
            {
                switch (m.what)
                {
                case MSG_REQUEST_PAUSE_DOWNLOAD:
                    service.requestPauseDownload();
                    break;
                case MSG_REQUEST_CONTINUE_DOWNLOAD:
                    service.requestContinueDownload();
                    break;
                case MSG_REQUEST_CLIENT_UPDATE:
                    service.onClientUpdated(m.replyTo);
                    break;
                }
            }
        });
    }
}
