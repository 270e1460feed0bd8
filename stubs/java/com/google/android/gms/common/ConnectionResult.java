/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;

    public ConnectionResult(int errorCode)
    {
        mErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }
}
