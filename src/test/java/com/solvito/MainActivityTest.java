/*
 * Tests how Main starts, how it passes lifecycle, result and back events to its listeners, what it
 * reports to native code, and the licence and Fortumo payment flows, all under Robolectric.
 * NativeCalls records calls into native code; it is cleared before each case and read back by name
 * as argument lists. Listener order is checked by reaching into Main's listener list by reflection
 * and inserting Recorder instances, which append to a shared event log. The payment cases start
 * the payment screen from Main's intent and run its queued UI tasks. The status query is polled,
 * since it answers from another thread.
 */
package com.solvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fortumo.android.Fortumo;
import com.lornevo.nightinopera.Main;
import com.lornevo.viewer.ActivityListener;
import com.lornevo.viewer.R;

import enginenative.NativeCalls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private ActivityController<Main> controller;
    private Main main;
    /**
     * Shared log of what Recorders and the platform callbacks heard, as name:event strings in call
     * order.
     */
    private final List<String> events = new ArrayList<String>();

    /** A listener that logs what it hears, and claims results and back presses when told to. */
    private class Recorder extends ActivityListener
    {
        final String name;
        /**
         * When true, handleActivityResult and handleActivityBackPressed return true and so claim
         * the event.
         */
        final boolean claims;

        Recorder(String name, boolean claims)
        {
            this.name = name;
            this.claims = claims;
        }

        @Override public void onActivityPause() { events.add(name + ":pause"); }
        @Override public void onActivityWillStop() { events.add(name + ":willStop"); }
        @Override public void onActivityStop() { events.add(name + ":stop"); }
        @Override public void onActivityWillDestroy() { events.add(name + ":willDestroy"); }
        @Override public void onActivityDestroy() { events.add(name + ":destroy"); }
        @Override public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
        {
            events.add(name + ":handleResult");
            return claims;
        }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) { events.add(name + ":result"); }
        @Override public boolean handleActivityBackPressed()
        {
            events.add(name + ":handleBack");
            return claims;
        }
        /**
         * Logs whether Main was already finishing, which shows whether the activity's own back
         * handling ran before the listeners heard the event.
         */
        @Override public void onActivityBackPressed() { events.add(name + ":back finishing=" + main.isFinishing()); }
    }

    @Before
    public void launch()
    {
        NativeCalls.clear();
        // setup runs create, start and resume, which builds the listeners.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    private List<ActivityListener> listeners()
    {
        // Reads the private fields mListenerManager and then mListeners. The list returned is the
        // one events are dispatched through, so adding to it puts a Recorder into the chain at the
        // given index.
        Object manager = ReflectionHelpers.getField(main, "mListenerManager");
        return ReflectionHelpers.getField(manager, "mListeners");
    }

    private List<Object> natives(String name)
    {
        List<Object> result = new ArrayList<Object>();
        for (Object[] args : NativeCalls.of(name))
            result.add(Arrays.asList(args));
        return result;
    }

    @Test
    public void launchShowsSplashAndListenersHearEveryStepInOrder()
    {
        assertSame(main, MainActivity.GetMainActivity());
        // Right after launch, the splash view sits inside the splash layout.
        assertSame(main.splashScreenLayout, main.customSplashScreenView.getParent());
        String[] names = main.getResources().getStringArray(R.array.activity_listeners);
        List<String> created = new ArrayList<String>();
        for (ActivityListener listener : listeners())
            created.add(listener.getClass().getName());
        // Main builds one listener per class named in R.array.activity_listeners, in that order.
        assertEquals(Arrays.asList(names), created);

        listeners().add(0, new Recorder("first", false));
        listeners().add(new Recorder("last", false));
        // Platform callbacks are logged too, to place them against the listeners' will and done
        // events.
        main.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) { events.add("platform:stop"); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) { events.add("platform:destroy"); }
        });
        controller.pause().stop().destroy();
        // Every step reaches first before last. willStop and willDestroy come before the
        // platform's stopped and destroyed callbacks, and stop and destroy come after them.
        assertEquals(Arrays.asList("first:pause", "last:pause",
                "first:willStop", "last:willStop", "platform:stop", "first:stop", "last:stop",
                "first:willDestroy", "last:willDestroy", "platform:destroy", "first:destroy", "last:destroy"), events);
    }

    @Test
    public void loadStepFourAloneRemovesSplash()
    {
        // Step 3 leaves the splash in place; step 4 removes it with no other step reported.
        main.loadStepCompleted(3);
        assertSame(main.splashScreenLayout, main.customSplashScreenView.getParent());
        main.loadStepCompleted(4);
        assertNull(main.customSplashScreenView.getParent());
    }

    @Test
    public void claimedResultAndBackStopLaterListenersAndTheActivity()
    {
        // a is first and claims; b comes after it.
        listeners().add(0, new Recorder("a", true));
        listeners().add(1, new Recorder("b", false));
        main.onActivityResult(4242, Activity.RESULT_OK, null);
        main.onBackPressed();
        // a's claim ends both dispatches: b never hears them, no listener gets onActivityResult or
        // onActivityBackPressed, and Main does not finish.
        assertEquals(Arrays.asList("a:handleResult", "a:handleBack"), events);
        assertFalse(main.isFinishing());
    }

    @Test
    public void unclaimedResultAndBackReachEveryListenerAfterTheActivity()
    {
        listeners().add(0, new Recorder("a", false));
        listeners().add(new Recorder("b", false));
        main.onActivityResult(4242, Activity.RESULT_OK, null);
        // All handle calls come first, a's first and b's last, then each listener's result in the
        // same order. The check reads the first entry and the last three.
        assertEquals(Arrays.asList("a:handleResult", "b:handleResult", "a:result", "b:result"),
                Arrays.asList(events.get(0), events.get(events.size() - 3), events.get(events.size() - 2), events.get(events.size() - 1)));
        events.clear();
        main.onBackPressed();
        assertEquals("a:handleBack", events.get(0));
        // Both listeners hear onActivityBackPressed after Main has begun finishing.
        assertEquals(Arrays.asList("a:back finishing=true", "b:back finishing=true"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void windowFocusAndVisibleSystemUiReachNative()
    {
        // Gaining and losing focus report 1 and 0.
        controller.windowFocusChanged(true).windowFocusChanged(false);
        // A visible system UI reports focus 1 again, while the fullscreen flag reports nothing,
        // giving three calls in all.
        main.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        main.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(0), Arrays.asList(1)), natives("native_viewer_onWindowFocusChanged"));
    }

    @Test
    public void destroyFinishesNativeOnlyWhileRegistered()
    {
        // isNative follows register and unregister.
        assertFalse(main.isNative());
        main.viewerNativeRegister();
        assertTrue(main.isNative());
        main.viewerNativeUnRegister();
        assertFalse(main.isNative());
        // Destroying after unregister makes no finishNative call.
        controller.pause().stop().destroy();
        assertEquals(0, natives("finishNative").size());

        // A second Main left registered calls finishNative once when it is destroyed.
        ActivityController<Main> second = Robolectric.buildActivity(Main.class).setup();
        second.get().viewerNativeRegister();
        second.pause().stop().destroy();
        assertEquals(1, natives("finishNative").size());
    }

    @Test
    public void finishBeforeRegistrationIsCarriedOutOnRegister()
    {
        // A finish before registering sends nothing to native yet. Registration then sends the one
        // finishNative call and still leaves Main registered.
        main.finish();
        assertEquals(0, natives("finishNative").size());
        main.viewerNativeRegister();
        assertEquals(1, natives("finishNative").size());
        assertTrue(main.isNative());
    }

    @Test
    public void licenceServerRefuses()
    {
        // The answer is posted, not given inside checkLicense: nothing reaches native until the
        // main looper idles, and then licenseResult is called once with 1, 1.
        main.checkLicense("not-a-key");
        assertEquals(0, natives("licenseResult").size());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(Arrays.asList(1, 1)), natives("licenseResult"));
    }

    private ActivityController<MyFortumoActivivy> startPaymentScreen(boolean consumable, String product)
    {
        if (consumable)
            main.buyFortumoConsumable(product, "service", "secret", "100 gems");
        else
            main.buyFortumoNonConsumable(product, "service", "secret", "100 gems");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyFortumoActivivy.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so the assert fails if the consumable
        // extra is missing.
        assertEquals(consumable, intent.getBooleanExtra("consumable", !consumable));
        assertEquals("secret", intent.getStringExtra("appSecret"));
        // Builds the payment screen from the intent that Main started.
        return Robolectric.buildActivity(MyFortumoActivivy.class, intent).setup();
    }

    /** The status query answers from a thread of its own: waits for its answer. */
    private List<Object> paymentStatus(String product) throws InterruptedException
    {
        // Remembers how many answers were already recorded, so the new one is found by index.
        int before = natives("fortumoPaymentStatusResponse").size();
        main.getFortumoNonConsumablePaymentStatus("service", "secret", product);
        // Polls every 20 ms, at most 250 times (about 5 s). If no answer arrives, get(before)
        // throws and the test fails.
        for (int i = 0; i < 250 && natives("fortumoPaymentStatusResponse").size() == before; i++)
            Thread.sleep(20);
        return (List<Object>)natives("fortumoPaymentStatusResponse").get(before);
    }

    @Test
    public void fortumoPaymentAndStatusAnswerUnpaid() throws InterruptedException
    {
        ActivityController<MyFortumoActivivy> screen = startPaymentScreen(true, "gems");
        // Running the screen's queued tasks lets it finish with no payment made.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // The payment result reaches native once, with 0 and the product.
        assertEquals(Arrays.asList(Arrays.asList(0, "gems")), natives("fortumoPaymentResult"));
        // The status query for an unpaid product answers MESSAGE_STATUS_NOT_SENT.
        assertEquals(Arrays.asList(Fortumo.MESSAGE_STATUS_NOT_SENT, "gems"), paymentStatus("gems"));
    }

    @Test
    public void leavingThePaymentScreenCancelsOnce()
    {
        // Leaving the screen before its tasks run, then running them, still reports -1 for the
        // product just once.
        startPaymentScreen(false, "gems").pause().stop().destroy();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(Arrays.asList(Arrays.asList(-1, "gems")), natives("fortumoPaymentResult"));
    }

    @Test
    public void productPaidByTheTestIsBilled() throws InterruptedException
    {
        // Marks crown as paid for this service, so the screen reports 1 and the status query
        // answers MESSAGE_STATUS_BILLED.
        Fortumo.setPaid("service", "crown");
        startPaymentScreen(false, "crown");
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals(Arrays.asList(Arrays.asList(1, "crown")), natives("fortumoPaymentResult"));
        assertEquals(Arrays.asList(Fortumo.MESSAGE_STATUS_BILLED, "crown"), paymentStatus("crown"));
    }
}
