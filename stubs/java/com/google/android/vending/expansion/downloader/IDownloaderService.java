/*
 * Stand-in for Google's APK expansion downloader library (served by no registry): what a client
 * asks of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    void requestPauseDownload();

    void requestContinueDownload();

    /** The service reports states from now on to the client behind this messenger. */
    void onClientUpdated(Messenger clientMessenger);
}
