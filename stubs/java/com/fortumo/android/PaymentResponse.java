/*
 * Stand-in for the Fortumo SDK: the billing service's answer to one payment.
 */
package com.fortumo.android;

public class PaymentResponse
{
    private final String mProductName;

    PaymentResponse(String productName)
    {
        mProductName = productName;
    }

    public String getProductName()
    {
        return mProductName;
    }
}
