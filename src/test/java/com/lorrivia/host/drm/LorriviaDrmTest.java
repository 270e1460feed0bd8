/*
 * Tests the DRM check that Main runs against a store app, under Robolectric. The test acts as the
 * store: it installs a package under the store's name, records each request the client broadcasts,
 * and answers the last one with a response broadcast built from it. Each case starts the check,
 * advances the main looper's clock, and then inspects the latest alert dialog, the activities its
 * buttons start and whether Main is finishing. The device id is set to device-1 before every case,
 * so an answer naming another id counts as a different device.
 */
package com.lorrivia.host.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.provider.Settings;

import com.lornevo.nightinopera.Main;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LorriviaDrmTest
{
    private Main main;
    /**
     * Requests heard by the store's receiver, parsed from the Request extra, in the order they
     * were sent.
     */
    private final List<JSONObject> requests = new ArrayList<JSONObject>();

    @Before
    public void launch()
    {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // The verify request carries this id, and answers are checked against it.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** Acts as the store: installs its package and hears the client's requests. */
    private void installStore()
    {
        PackageInfo store = new PackageInfo();
        store.packageName = PackageHelper.STORE_PACKAGE_NAME;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.sourceDir = "/data/app/" + store.packageName + "/base.apk";
        // With no package under this name installed, the check shows the install dialog instead of
        // sending requests.
        shadowOf(main.getPackageManager()).installPackage(store);
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    requests.add(new JSONObject(intent.getStringExtra("Request")));
                }
                catch (Exception e)
                {
                    // Rethrowing as an AssertionError makes a request that is not valid JSON fail
                    // the test.
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(Lorrivia.DRM_REQUEST_ACTION_FILTER));
    }

    /** The store's answer to the last request, with the request's fields and the given map. */
    private void answer(String device, String status, String actionDialog) throws Exception
    {
        // Copies the last request through its JSON text, so the recorded request stays unchanged.
        JSONObject response = new JSONObject(requests.get(requests.size() - 1).toString());
        // The response keeps the request's id, now under responseId.
        response.put("responseId", response.remove("requestId"));
        response.remove("requestMap");
        JSONObject map = new JSONObject();
        map.put("PackageName", main.getPackageName());
        map.put("AndroidID", device);
        map.put("LorriviaDRMResponseStatus", status);
        map.put("ApiMessage", "from the store");
        // putOpt leaves ActionDialog out when it is null.
        map.putOpt("ActionDialog", actionDialog);
        response.put("responseMap", map);
        main.sendBroadcast(new Intent(Lorrivia.LORRIVIA_SDK_RESPONSE_ACTION_FILTER).putExtra("Response", response.toString()));
        // Lets the client's receiver handle the response before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog startCheckAndWait(Duration wait)
    {
        main.lorriviaDRMCheck();
        ShadowLooper.idleMainLooper();
        // Advances the looper clock by wait so that timed tasks due within it run. The latest
        // dialog is returned, or null when none was shown.
        shadowOf(main.getMainLooper()).idleFor(wait);
        return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertDialog(AlertDialog dialog, String title, String message, String positive, String negative)
    {
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(title, shadow.getTitle().toString());
        assertEquals(message, shadow.getMessage().toString());
        assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(negative, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void withoutStoreTheInstallDialogOpensTheStoreOrExits()
    {
        AlertDialog dialog = startCheckAndWait(Duration.ZERO);
        assertDialog(dialog, "Lorrivia", "Install the Lorrivia store to play this game.", "Install", "Exit");
        // Install starts a view of the store's market page and leaves Main running; Exit then
        // finishes Main.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorrivia.xgen", store.getDataString());
        assertFalse(main.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    /** Main on a device whose app has no assets. */
    public static class MainWithoutAssets extends Main
    {
        @Override
        public AssetManager getAssets()
        {
            // An AssetManager made through its bare constructor has no asset paths, so strings
            // read from assets are not found and the check shows the assets error.
            return ReflectionHelpers.callConstructor(AssetManager.class);
        }
    }

    @Test
    public void missingStringsShowTheAssetsError()
    {
        main = Robolectric.buildActivity(MainWithoutAssets.class).setup().get();
        AlertDialog dialog = startCheckAndWait(Duration.ZERO);
        assertEquals("LorriviaException: E7006", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void storeThatNeverAnswersIsNotAvailable()
    {
        installStore();
        // One millisecond before RESPONSE_WAIT_MAX_TIME no dialog is shown yet, and the first
        // request asks whether the service is available.
        assertNull(startCheckAndWait(Duration.ofMillis(Lorrivia.RESPONSE_WAIT_MAX_TIME - 1)));
        assertEquals(DRMRequest.DRM_REQUEST_SERVICE_AVAILABLE, requests.get(0).optInt("requestId"));
        // The last millisecond reaches the wait limit with no answer, and the not-available dialog
        // appears with Help and Exit.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertDialog((AlertDialog)ShadowAlertDialog.getLatestAlertDialog(), "Lorrivia",
                "The Lorrivia DRM service is not available.", "Help", "Exit");
    }

    @Test
    public void validAnswerForThisAppAndDeviceLetsTheGameGoOn() throws Exception
    {
        installStore();
        startCheckAndWait(Duration.ZERO);
        // Answering the availability request makes the client send a second request, the verify
        // request, which carries this device's id.
        answer("device-1", "APP_IS_VALID", null);
        assertEquals(2, requests.size());
        JSONObject verify = requests.get(1);
        assertEquals(DRMRequest.DRM_REQUEST_VERFIY_APP, verify.getInt("requestId"));
        assertEquals("device-1", verify.getJSONObject("requestMap").getString("AndroidID"));
        answer("device-1", "APP_IS_VALID", null);
        // After the verify answer, twice the wait limit passes with no further request, no dialog
        // and Main still running, so the timeout no longer fires.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(Lorrivia.RESPONSE_WAIT_MAX_TIME * 2));
        assertEquals(2, requests.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
    }

    @Test
    public void otherDeviceIsASecurityThreatAndOtherStatusShowsTheStoresDialog() throws Exception
    {
        installStore();
        startCheckAndWait(Duration.ZERO);
        answer("device-1", "APP_IS_VALID", null);
        // The verify answer names device-2, not the id set in launch.
        answer("device-2", "APP_IS_VALID", null);
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This copy of the game is not licensed for this device.", shadowOf(dialog).getMessage().toString());
        // The licence dialog's positive button finishes Main.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());

        // A second check runs on the same Main.
        startCheckAndWait(Duration.ZERO);
        answer("device-1", "APP_IS_VALID", null);
        // A status other than APP_IS_VALID, sent with an ActionDialog, makes the client show the
        // store's dialog, whose title and button come from that JSON.
        answer("device-1", "SECURITY_THREAT", new ActionDialog("Blocked", "Not for you",
                new ActionDialog.ActionButton("Why", "https://example.com/why"), null).toString());
        dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Blocked", shadowOf(dialog).getTitle().toString());
        // Its positive button opens the button's link.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/why", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
