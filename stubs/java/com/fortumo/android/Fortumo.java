/*
 * Stand-in for the Fortumo payment SDK (com.fortumo.android, served by no registry) and its
 * billing service. Nothing is ever paid here: every product answers unpaid until a test's own
 * call to setPaid makes it paid.
 */
package com.fortumo.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class Fortumo
{
    public static final int MESSAGE_STATUS_NOT_SENT = 0;
    public static final int MESSAGE_STATUS_BILLED = 2;

    private static final Set<String> sPaid = new HashSet<String>();

    /** For tests only: the billing service stand-in bills this product from now on. */
    public static synchronized void setPaid(String serviceId, String productName)
    {
        sPaid.add(serviceId + "/" + productName);
    }

    static synchronized boolean isPaid(String serviceId, String productName)
    {
        return sPaid.contains(serviceId + "/" + productName);
    }

    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String serviceSecret, String productName)
    {
        return isPaid(serviceId, productName) ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_NOT_SENT;
    }
}
