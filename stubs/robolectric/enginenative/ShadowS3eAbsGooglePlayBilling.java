/*
 * Stand-in for the engine's native side of the Play billing extension
 * (com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling): records each native
 * callback.
 */
package enginenative;

import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingItemInfo;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(s3eAbsGooglePlayBilling.class)
public class ShadowS3eAbsGooglePlayBilling
{
    @Implementation
    protected static void native_SETUP_FINISHED_CALLBACK(int responseCode, String message)
    {
        NativeCalls.record("native_SETUP_FINISHED_CALLBACK", responseCode, message);
    }

    @Implementation
    protected static void native_SERVICE_DISCONNECTED_CALLBACK()
    {
        NativeCalls.record("native_SERVICE_DISCONNECTED_CALLBACK");
    }

    @Implementation
    protected static void native_LIST_PRODUCTS_CALLBACK(int responseCode, String message, S3eBillingItemInfo[] itemsDetails)
    {
        NativeCalls.record("native_LIST_PRODUCTS_CALLBACK", responseCode, message, itemsDetails);
    }

    @Implementation
    protected static void native_RESTORE_CALLBACK(int responseCode, String message, S3eBillingPurchase[] itemsDetails)
    {
        NativeCalls.record("native_RESTORE_CALLBACK", responseCode, message, itemsDetails);
    }

    @Implementation
    protected static void native_PURCHASE_CALLBACK(int responseCode, String message, S3eBillingPurchase purchaseDetails)
    {
        NativeCalls.record("native_PURCHASE_CALLBACK", responseCode, message, purchaseDetails);
    }

    @Implementation
    protected static void native_CONSUME_CALLBACK(int responseCode, String message)
    {
        NativeCalls.record("native_CONSUME_CALLBACK", responseCode, message);
    }
}
