/*
 * Robolectric tests of the billing bridge. Each test builds the activity, takes the bridge's
 * static instance and checks what reached native through NativeCalls, which records each native
 * callback's arguments under the callback's name. startWithStore makes the billing bind intent
 * resolve to the in-process InAppBillingStore, so that start can connect. await polls because the
 * helper answers on its own threads.
 */
package com.cytelor.marmalade.s3eAbsGooglePlayBilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingBuyActivity;
import com.android.vending.billing.InAppBillingStore;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingItemInfo;
import com.lornevo.nightinopera.Main;

import enginenative.NativeCalls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class s3eAbsGooglePlayBillingTest
{
    /**
     * These are the keys under which NativeCalls records each native callback. In each record,
     * element 0 is the status the tests compare.
     */
    static final String SETUP = "native_SETUP_FINISHED_CALLBACK", LIST = "native_LIST_PRODUCTS_CALLBACK",
            BUY = "native_PURCHASE_CALLBACK", RESTORE = "native_RESTORE_CALLBACK", CONSUME = "native_CONSUME_CALLBACK";
    Main main;
    s3eAbsGooglePlayBilling b;
    InAppBillingStore store;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        NativeCalls.clear();
        // mHelper is static and outlives a test in the same JVM, so it is cleared before the
        // activity is built. Otherwise the next start would find the previous test's helper.
        s3eAbsGooglePlayBilling.mHelper = null; // a new process holds no helper
        main = Robolectric.buildActivity(Main.class).setup().get();
        // m_Activity is set while the activity is set up, so it is read only after setup().
        b = s3eAbsGooglePlayBilling.m_Activity;
    }

    /** The device gets the stand-in store as its billing service; billing is started on it. */
    void startWithStore() throws Exception
    {
        store = Robolectric.buildService(InAppBillingStore.class).create().get();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.android.vending";
        ri.serviceInfo.name = "Billing";
        // Both registrations are needed. The PackageManager must resolve the bind intent, and
        // bindService must hand back the store's binder. Without them, start finds no billing
        // service, as startAnswersByKeyAndDevice shows.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, ri);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store.onBind(bind));
        assertEquals(0, b.s3eAbsGooglePlayBillingStart("key"));
        // The setup result is posted to the main looper, so the looper is idled before products
        // are added.
        ShadowLooper.idleMainLooper();
        // Prices are in micros: 1990000 is $1.99.
        store.addProduct("inapp", "gem", "Gem", "A gem", "$1.99", 1990000, "USD");
        store.addProduct("subs", "vip", "VIP", "Monthly", "$5.00", 5000000, "USD");
    }

    /** Waits for the helper's threads until n calls of that name reached native. */
    static List<Object[]> await(String name, int n) throws Exception
    {
        // Polls at most 500 times at 10 ms, about five seconds, and idles the main looper each
        // round so posted results run. It stops early once n calls are recorded.
        for (int i = 0; i < 500 && NativeCalls.of(name).size() < n; i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The count must match exactly, so an extra callback fails as surely as a missing one.
        assertEquals(n, NativeCalls.of(name).size());
        return NativeCalls.of(name);
    }

    @Test
    public void startAnswersByKeyAndDevice() throws Exception
    {
        // A null key is refused with 1, and no setup callback is made at all.
        assertEquals(1, b.s3eAbsGooglePlayBillingStart(null));
        ShadowLooper.idleMainLooper();
        assertTrue(NativeCalls.of(SETUP).isEmpty());

        assertEquals(0, b.s3eAbsGooglePlayBillingStart("key"));
        ShadowLooper.idleMainLooper();
        // With a key but no resolvable billing service, setup reports 3 and IsSupported answers 1.
        assertEquals(3, NativeCalls.of(SETUP).get(0)[0]);
        assertEquals(1, b.s3eAbsGooglePlayBillingIsSupported());

        startWithStore();
        // Setup's second record (index 1) holds 0 once the store is reachable, and IsSupported
        // then answers 0.
        assertEquals(0, NativeCalls.of(SETUP).get(1)[0]);
        assertEquals(0, b.s3eAbsGooglePlayBillingIsSupported());
    }

    @Test
    public void stopDisposesAndLaterRequestsAnswerNotAvailable() throws Exception
    {
        startWithStore();
        b.s3eAbsGooglePlayBillingStop();
        // Stop unbinds exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(1, b.s3eAbsGooglePlayBillingIsSupported());
        b.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gem"}, null);
        b.s3eAbsGooglePlayBillingRequestPurchase("gem", true, "p");
        b.s3eAbsGooglePlayBillingRestoreTransactions();
        b.s3eAbsGooglePlayBillingConsumeItem("gem");
        for (String name : new String[] {LIST, BUY, RESTORE, CONSUME})
            assertEquals(name, 3, await(name, 1).get(0)[0]);
        assertNull(shadowOf(main).getLastIntentSenderRequest());
    }

    @Test
    public void productInformationListsTheStoresDetails() throws Exception
    {
        startWithStore();
        // The unknown in-app id is dropped. The items come back with the in-app list first, then
        // the subscriptions, and the price in micros is given as a string.
        b.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gem", "unknown"}, new String[] {"vip"});
        Object[] call = await(LIST, 1).get(0);
        assertEquals(0, call[0]);
        S3eBillingItemInfo[] items = (S3eBillingItemInfo[])call[2];
        assertEquals(2, items.length);
        assertEquals("gem", items[0].m_ProductID);
        assertEquals("inapp", items[0].m_Type);
        assertEquals("$1.99", items[0].m_Price);
        assertEquals("1990000", items[0].m_PriceAmountMicros);
        assertEquals("USD", items[0].m_PriceCurrencyCode);
        assertEquals("vip", items[1].m_ProductID);
        assertEquals("subs", items[1].m_Type);
    }

    @Test
    public void purchaseFlowEndsUnpaidThroughActivityResult() throws Exception
    {
        startWithStore();
        b.s3eAbsGooglePlayBillingRequestPurchase("gem", true, "p");
        b.s3eAbsGooglePlayBillingRequestPurchase("vip", false, "p");
        b.s3eAbsGooglePlayBillingRequestPurchase("vip", true, "p"); // no in-app item of that id
        // The third request is answered at once with status 4, so it is the first BUY record,
        // ahead of the other two, which wait for their screens.
        assertEquals(4, NativeCalls.of(BUY).get(0)[0]);
        // The store's buy screens, the latest first; both answer the same.
        IntentSenderRequest req = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(3147, req.requestCode);
        assertEquals("subs", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("gem", screen.getStringExtra("sku"));
        // Building the buy activity from gem's screen intent gives the result code and data it
        // sets.
        Activity buy = Robolectric.buildActivity(InAppBillingBuyActivity.class, screen).setup().get();
        shadowOf(main).callOnActivityResult(1, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        // A result under request code 1 is ignored, so the BUY count stays at 1.
        assertEquals(1, NativeCalls.of(BUY).size());
        shadowOf(main).callOnActivityResult(3147, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        List<Object[]> calls = NativeCalls.of(BUY);
        assertEquals(2, calls.size());
        // The result under 3147 gives a second BUY record with status 1 and no purchase data.
        assertEquals(1, calls.get(1)[0]);
        assertNull(calls.get(1)[2]);
    }

    @Test
    public void restoreListsOwnedPurchasesOnlyWhenTheyVerify() throws Exception
    {
        startWithStore();
        b.s3eAbsGooglePlayBillingRestoreTransactions();
        Object[] call = await(RESTORE, 1).get(0);
        assertEquals(0, call[0]);
        // With nothing owned, restore reports 0 and an empty array.
        assertEquals(0, ((Object[])call[2]).length);
        // The store has no key, so what it owns carries no signature made with the app's key.
        store.setOwned("inapp", "gem");
        b.s3eAbsGooglePlayBillingRestoreTransactions();
        call = await(RESTORE, 2).get(1);
        // One purchase that fails verification turns the whole restore into status 6 with a null
        // list, not a partial list.
        assertEquals(6, call[0]);
        assertNull(call[2]);
    }

    @Test
    public void consumesRunOneAtATimeInRequestOrder() throws Exception
    {
        startWithStore();
        store.setOwned("inapp", "gem_pack");
        store.setOwned("inapp", "gold_coin");
        for (String id : new String[] {"gem_pack", "gold_coin", "never_bought"})
            b.s3eAbsGooglePlayBillingConsumeItem(id);
        // Waiting for the first three keeps the fourth consume queued after them.
        await(CONSUME, 3);
        b.s3eAbsGooglePlayBillingConsumeItem("gem_pack");
        List<Object[]> calls = await(CONSUME, 4);
        String[] messages = {"Consumed gem_pack", "Consumed gold_coin", "Error consuming never_bought", "Error consuming gem_pack"};
        for (int i = 0; i < 4; i++)
        {
            // Owned ids consume with 0 and "Consumed <id>". Unowned ids give 8 and "Error
            // consuming <id>". gem_pack was already consumed, so the fourth call fails.
            assertEquals(messages[i], i < 2 ? 0 : 8, calls.get(i)[0]);
            assertEquals(messages[i], calls.get(i)[1]);
        }
        IInAppBillingService service = IInAppBillingService.Stub.asInterface(store.onBind(null));
        // The store is then asked directly over its AIDL interface (API version 3), which confirms
        // that no in-app purchase is still owned.
        assertTrue(service.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }
}
