/*
 * Tests of the game-services bridge at its edges: with the services package missing, across
 * activity restarts after sign-out or while a games screen is open, and when a request post fails
 * or is cancelled. Records are checked through the base class helpers.
 */
package com.cytelor.marmalade.s3egoogleplaygames;

import static com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity.s3eGPGCloudResultEnum.*;
import static com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity.s3eGPGInitializationResultEnum.*;
import static com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity.s3eGPGPlayersResultEnum.*;
import static com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity.s3eGPGRequestsResultEnum.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class s3eGooglePlayGamesRulesTest extends GamesTestBase
{
    @Test
    public void withoutPlayServicesSignInFailsAndCallsReportErrors()
    {
        g.s3eGPGDeInitialize();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        assertFalse(g.s3eGPGInstalled());
        g.s3eGPGInitialize(false);
        idle();
        assertFalse(g.s3eGPGIsSignedIn());
        // Without the package, initialization reports SERVICE_FAILED with the message "Unknown
        // error" and stays signed out.
        assertArrayEquals(new Object[] {SERVICE_FAILED.ordinal(), "Unknown error"}, last("native_INITIALIZATION"));
        g.s3eGPGUnlockAchievement("a");
        assertFalse(StandInServer.isUnlocked("a"));
        g.s3eGPGGetFriends("lb");
        assertArrayEquals(new Object[] {PLAYERS_FRIENDS.ordinal(), 1, null}, last("native_PLAYERS"));
        g.s3eGPGCloudLoad(1);
        assertArrayEquals(new Object[] {CLOUD_LOAD.ordinal(), 1, 1, null, null, null}, last("native_CLOUD"));
        g.s3eGPGPostRequest(0, "gift", null, null);
        // While signed out, each call fails at once without idling. The unlock never reaches the
        // server, and the players, cloud and post calls report status 1 with null data or zero
        // entries.
        assertEquals(Arrays.asList(REQUESTS_POST.ordinal(), 1, 0), call("native_REQUESTS", -1));
    }

    @Test
    public void signedOutStaysSignedOutAfterRestart()
    {
        g.s3eGPGDeInitialize();
        ctl.pause().stop().restart().resume();
        idle();
        // An explicit sign-out holds across stop, restart and resume; the restart does not
        // reconnect.
        assertFalse(g.s3eGPGIsSignedIn());
    }

    @Test
    public void gamesScreenLeavesReconnectingToItsResult()
    {
        g.s3eGPGShowAchievementsUI();
        Intent achievements = screen(11111);
        ctl.pause().stop().restart(); // restart starts too
        idle();
        // While a games screen is open, restarting does not reconnect; the screen's OK result
        // does.
        assertFalse(g.s3eGPGIsSignedIn());
        shadowOf(main).receiveResult(achievements, Activity.RESULT_OK, null);
        idle();
        assertTrue(g.s3eGPGIsSignedIn());
        // 10001: reconnect required, e.g. the user signed out in the settings screen
        g.s3eGPGShowSettingsUI();
        Intent settings = screen(55555);
        ctl.pause().stop().restart(); // restart starts too
        shadowOf(main).receiveResult(settings, 10001, null);
        idle();
        // After the restart, a 10001 result leaves the bridge signed out.
        assertFalse(g.s3eGPGIsSignedIn());
    }

    @Test
    public void postRequestFailureOrCancelAndDeleteOfNoPendingRequest()
    {
        player("ann", true);
        for (int result : new int[] {10007, Activity.RESULT_CANCELED})
        {
            g.s3eGPGPostRequest(0, "gift", "Gold", "ann");
            idle();
            shadowOf(main).receiveResult(screen(44444), result, null);
            idle();
        }
        assertEquals(Arrays.asList(REQUESTS_POST.ordinal(), 1, 0), call("native_REQUESTS", 0));
        // Result 10007 is reported as a failure with status 1 and no requests. A cancel is
        // reported as status 0 with no requests, so cancelling is not a failure.
        assertEquals(Arrays.asList(REQUESTS_POST.ordinal(), 0, 0), call("native_REQUESTS", -1));
        g.s3eGPGDeleteRequest("none");
        idle();
        // Deleting an id with no pending request reports status 1.
        assertEquals(Arrays.asList(REQUESTS_DELETE.ordinal(), 1, 0), call("native_REQUESTS", -1));
    }
}
