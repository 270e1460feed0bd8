/*
 * Stand-in for Google Play licensing: what a policy makes of the licence server's answers.
 */
package com.google.android.vending.licensing;

public interface Policy
{
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /**
     * The library's also takes a ResponseData.
     */
    void processServerResponse(int response);

    boolean allowAccess();
}
