/*
 * Stand-in for Google Play licensing's LicenseChecker. The licence server it asks is a stand-in
 * too, and it always refuses: the answer NOT_LICENSED goes to the policy, and the callback hears
 * what the policy then allows, later, on the main thread as the real checker answers.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker
{
    private static final String TAG = "LicenseChecker";

    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
        // encodedPublicKey is never read in this stub. The library's checker decodes it and throws
        // IllegalArgumentException if it is not valid base64.
        mPolicy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback)
    {
        if (mPolicy.allowAccess())
        {
            callback.allow(Policy.LICENSED);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                int response = askLicenseServer();
                Log.i(TAG, "licence server answered " + response);
                mPolicy.processServerResponse(response);
                if (mPolicy.allowAccess())
                    callback.allow(response);
                else
                    callback.dontAllow(response);
            }
        });
    }

    /** The licence server stand-in: this copy is never licensed. */
    private int askLicenseServer()
    {
        return Policy.NOT_LICENSED;
    }

    public synchronized void onDestroy()
    {
        mHandler.removeCallbacksAndMessages(null);
    }
}
