/*
 * Stand-in for Google Play licensing (com.google.android.vending.licensing, served by no
 * registry): the callback that a licence check answers.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
