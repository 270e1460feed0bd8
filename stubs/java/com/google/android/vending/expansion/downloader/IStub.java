/*
 * Stand-in for Google's APK expansion downloader library (served by no registry): the client's
 * end of its link with the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
