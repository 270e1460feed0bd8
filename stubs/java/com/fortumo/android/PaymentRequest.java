/*
 * Stand-in for the Fortumo SDK: one payment as PaymentRequestBuilder built it.
 */
package com.fortumo.android;

public class PaymentRequest
{
    final boolean consumable;
    final String productName;
    final String serviceId;
    final String appSecret;
    final String displayString;

    PaymentRequest(boolean consumable, String productName, String serviceId, String appSecret, String displayString)
    {
        this.consumable = consumable;
        this.productName = productName;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.displayString = displayString;
    }
}
