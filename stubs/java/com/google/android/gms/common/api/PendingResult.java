/*
 * Stand-in for Google Play services' PendingResult: the server stand-in has already computed the
 * answer; the callback hears it later, on the main thread, as the real client delivers it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
    private final R mResult;

    public PendingResult(R result)
    {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<R> callback)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                callback.onResult(mResult);
            }
        });
    }

    /** Runs r later on the main thread. */
    public static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
