/*
 * Stand-in for the Fortumo SDK: builds a PaymentRequest.
 */
package com.fortumo.android;

public class PaymentRequestBuilder
{
    private boolean mConsumable;
    private String mProductName;
    private String mServiceId;
    private String mAppSecret;
    private String mDisplayString;

    public void setConsumable(boolean consumable)
    {
        mConsumable = consumable;
    }

    public void setProductName(String productName)
    {
        mProductName = productName;
    }

    public void setService(String serviceId, String appSecret)
    {
        mServiceId = serviceId;
        mAppSecret = appSecret;
    }

    public void setDisplayString(String displayString)
    {
        mDisplayString = displayString;
    }

    public PaymentRequest build()
    {
        return new PaymentRequest(mConsumable, mProductName, mServiceId, mAppSecret, mDisplayString);
    }
}
