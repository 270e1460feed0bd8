/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the interface that AIDL makes
 * from the Play Store's in-app billing service definition (version 3). The stand-in store
 * (InAppBillingStore) runs in the app's process, so Stub.asInterface serves the local binder only;
 * no marshalling proxy is made for a remote one.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null when it is none (or not in this process). */
        public static IInAppBillingService asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService)local : null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
