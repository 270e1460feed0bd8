/*
 * Stand-in for Google Play services' Status: a status code, 0 for success.
 */
package com.google.android.gms.common.api;

public final class Status
{
    public static final Status OK = new Status(0);

    private final int mStatusCode;

    public Status(int statusCode)
    {
        mStatusCode = statusCode;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }
}
