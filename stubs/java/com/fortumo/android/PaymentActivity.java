/*
 * Stand-in for the Fortumo SDK's payment screen. makePayment hands the request to the billing
 * stand-in, which answers a moment later (the user confirming) on the main thread: billed only where a test made the product
 * paid, else failed. A screen destroyed before the answer hears nothing.
 */
package com.fortumo.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PaymentActivity extends Activity
{
    private static final long ANSWER_DELAY_MS = 1000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void makePayment(final PaymentRequest request)
    {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (Fortumo.isPaid(request.serviceId, request.productName))
                    onPaymentSuccess(new PaymentResponse(request.productName));
                else
                    onPaymentFailed(new PaymentResponse(request.productName));
            }
        }, ANSWER_DELAY_MS);
    }

    @Override
    protected void onDestroy()
    {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void onPaymentCanceled(PaymentResponse response)
    {
    }

    protected void onPaymentSuccess(PaymentResponse response)
    {
    }

    protected void onPaymentFailed(PaymentResponse response)
    {
    }

    protected void onPaymentPending(PaymentResponse response)
    {
    }
}
