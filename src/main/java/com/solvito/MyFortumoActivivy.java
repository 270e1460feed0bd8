/*
 * Runs a single Fortumo purchase as its own activity. onCreate builds a payment request from the
 * extras MainActivity put in the intent and calls makePayment. Each PaymentActivity outcome
 * callback reports to MainActivity through GetMainActivity and then finishes. mProcessDone records
 * that an outcome was reported, so onDestroy reports a cancel only when the activity closes
 * without one. A static helper queries non-consumable payment status on a background thread.
 */
package com.solvito;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;

public class MyFortumoActivivy extends PaymentActivity
{
    private String mProductName = null;
    /**
     * Set by each onPayment* callback before finish() and checked in onDestroy, so one purchase is
     * not reported twice.
     */
    private boolean mProcessDone = false;

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            TextView tv = new TextView(this);
            tv.setText("Fortumo");
            setContentView(tv);

            Intent intent = getIntent();
            // Must be started through MainActivity.buyFortumoConsumable or
            // buyFortumoNonConsumable, whose extra keys these match; a missing consumable extra
            // reads as false.
            Bundle b = intent.getExtras();
            String productName = b.getString("productName");
            String serviceId = b.getString("serviceId");
            String appSecret = b.getString("appSecret");
            String displayString = b.getString("displayString");
            Boolean consumable = b.getBoolean("consumable");

            PaymentRequestBuilder prb = new PaymentRequestBuilder();
            prb.setConsumable(consumable);
            prb.setProductName(productName);
            prb.setService(serviceId, appSecret);
            prb.setDisplayString(displayString);

            makePayment(prb.build());
            // Stored only after makePayment returns; onDestroy uses it to name the product when it
            // reports a cancel.
            mProductName = productName;
        }

    @Override
        public void onDestroy()
        {
            super.onDestroy();

            // Closing without any payment callback counts as a cancel, which reaches native code
            // with result -1.
            if ((!mProcessDone) && (mProductName != null))
            {
                MainActivity.GetMainActivity().onFortumoPaymentCanceled(mProductName);
            }    
        }

    @Override
        public void onConfigurationChanged (Configuration newConfig)
        {
            super.onConfigurationChanged(newConfig);
            //makes the activity portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    /**
     * Fortumo.getNonConsumablePaymentStatus runs on a new plain thread, not the UI thread, and the
     * code it returns goes straight to MainActivity.onFortumoPaymentStatusResponse on that same
     * thread.
     */
    public static void getNonConsumablePaymentStatus(final String serviceId, final String serviceSecret, final String productName)
    {
        Runnable getPaymentStatus = new Runnable() 
        {
            @Override
            public void run()
            {
                onPaymentStatusResponse(Fortumo.getNonConsumablePaymentStatus(MainActivity.GetMainActivity(), serviceId, serviceSecret, productName), productName);
            }
        };

        new Thread(getPaymentStatus).start();
    }

    /**
     * Builds the same request as onCreate, with consumable fixed to true and values taken from the
     * arguments rather than the intent extras; mProductName is left unchanged.
     */
    public void makeConsumablePayment(String productName, String serviceId, String appSecret, String displayString)
    {
        PaymentRequestBuilder prb = new PaymentRequestBuilder();

        prb.setConsumable(true);
        prb.setProductName(productName);
        prb.setService(serviceId, appSecret);
        prb.setDisplayString(displayString);

        makePayment(prb.build());
    }

    /**
     * Same as makeConsumablePayment, with consumable fixed to false.
     */
    public void makeNonConsumablePayment(String productName, String serviceId, String appSecret, String displayString)
    {
        PaymentRequestBuilder prb = new PaymentRequestBuilder();

        prb.setConsumable(false);
        prb.setProductName(productName);
        prb.setService(serviceId, appSecret);
        prb.setDisplayString(displayString);

        makePayment(prb.build());
    }

    /**
     * Each outcome callback forwards the product name from the response, sets mProcessDone so
     * onDestroy reports nothing more, and finishes.
     */
    protected void onPaymentCanceled(PaymentResponse pr)
    {
        Log.e("JAVA", "onPaymentCanceled");
        MainActivity.GetMainActivity().onFortumoPaymentCanceled(pr.getProductName());

        mProcessDone = true;
        finish();
    }

    protected void onPaymentSuccess(PaymentResponse pr)
    {
        Log.e("JAVA", "onPaymentSuccess");
        MainActivity.GetMainActivity().onFortumoPaymentSuccess(pr.getProductName());

        mProcessDone = true;
        finish();
    }

    protected void onPaymentFailed(PaymentResponse pr)
    {
        Log.e("JAVA", "onPaymentFailed");
        MainActivity.GetMainActivity().onFortumoPaymentFailed(pr.getProductName());

        mProcessDone = true;
        finish();
    }

    protected void onPaymentPending(PaymentResponse pr)
    {
        Log.e("JAVA", "onPaymentPending");
        MainActivity.GetMainActivity().onFortumoPaymentPending(pr.getProductName());

        mProcessDone = true;
        finish();
    }

    /**
     * Static so that the background thread in getNonConsumablePaymentStatus can call it without an
     * instance of this activity.
     */
    protected static void onPaymentStatusResponse(int resultCode, String productName)
    {
        MainActivity.GetMainActivity().onFortumoPaymentStatusResponse(resultCode, productName);
    }
}
