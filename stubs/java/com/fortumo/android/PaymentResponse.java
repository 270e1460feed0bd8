/*
 * Stand-in for the Fortumo SDK: the billing service's answer to one payment.
 */
package com.fortumo.android;

public class PaymentResponse
{
    private final String mProductName;
    private final int mBillingStatus;

    PaymentResponse(String productName, int billingStatus)
    {
        mProductName = productName;
        mBillingStatus = billingStatus;
    }

    public String getProductName()
    {
        return mProductName;
    }

    public int getBillingStatus()
    {
        return mBillingStatus;
    }
}
