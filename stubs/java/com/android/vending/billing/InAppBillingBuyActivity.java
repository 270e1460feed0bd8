/*
 * Stand-in for the Play Store's purchase screen, started through the BUY_INTENT that
 * InAppBillingStore hands out. The stand-in store takes no payment, so every purchase ends as
 * the user cancelling it: RESULT_CANCELED with RESPONSE_CODE 1 (USER_CANCELED).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InAppBillingBuyActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", InAppBillingStore.RESULT_USER_CANCELED));
        finish();
    }
}
