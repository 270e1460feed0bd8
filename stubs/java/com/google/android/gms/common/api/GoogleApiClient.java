/*
 * Stand-in for Google Play services' GoogleApiClient. Connecting fails with SERVICE_MISSING when
 * Play services (the package com.google.android.gms) is not installed, and with SIGN_IN_REQUIRED
 * when the server stand-in (com.google.android.gms.StandInServer) has no account for this device.
 * The outcome reaches the callbacks later, on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.StandInServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;
        private final Set<Api> mApis = new HashSet<Api>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
        {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public Builder addApi(Api api)
        {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder)
    {
        mBuilder = builder;
    }

    public void connect()
    {
        mConnecting = true;
        PendingResult.post(new Runnable() {
            @Override
            public void run()
            {
                if (!mConnecting)
                    return; // disconnected meanwhile
                mConnecting = false;
                int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mBuilder.mContext);
                if (code == ConnectionResult.SUCCESS && StandInServer.account() == null)
                    code = ConnectionResult.SIGN_IN_REQUIRED;
                if (code != ConnectionResult.SUCCESS)
                {
                    mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(code));
                    return;
                }
                mConnected = true;
                mBuilder.mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect()
    {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public boolean isConnecting()
    {
        return mConnecting;
    }

    /** For the API stand-ins: throws, as the real client does, unless connected with that API. */
    public void checkConnected(Api api)
    {
        if (!mConnected)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        if (!mBuilder.mApis.contains(api))
            throw new IllegalArgumentException("GoogleApiClient is not configured to use " + api);
    }
}
