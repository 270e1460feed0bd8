/*
 * Shared Robolectric setup for the game-services bridge tests. Before each test, it clears
 * NativeCalls and StandInServer and resets BaseGameActivity's static flags. It then installs a
 * package named com.google.android.gms so the services check passes, signs "me" in on
 * StandInServer, builds and sets up the activity, and idles so connection callbacks finish. The
 * helpers read recorded native callbacks, add players to the server and take started screens.
 */
package com.cytelor.marmalade.s3egoogleplaygames;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.StandInServer;
import com.google.android.gms.games.Player;
import com.lornevo.nightinopera.Main;

import enginenative.NativeCalls;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Main started with Play services installed and signed in as "me"; g is the engine's singleton. */
@RunWith(RobolectricTestRunner.class)
public abstract class GamesTestBase
{
    ActivityController<Main> ctl;
    Main main;
    s3eGooglePlayGamesActivity g;

    @Before
    public void startMain()
    {
        NativeCalls.clear();
        StandInServer.reset();
        // Both static flags survive between tests in one JVM. Setting them false keeps a previous
        // test's pending screen result or reconnect flag out of startup.
        BaseGameActivity.sWaitingIntentResult = BaseGameActivity.sConnectRequared = false;
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        StandInServer.setAccount(new Player("me", "Me", null, null));
        // setup() runs create, start and resume, and the singleton is read only afterwards.
        ctl = Robolectric.buildActivity(Main.class).setup();
        main = ctl.get();
        g = s3eGooglePlayGamesActivity.singleton;
        idle();
    }

    static void idle()
    {
        ShadowLooper.idleMainLooper();
    }

    static Object[] last(String name)
    {
        List<Object[]> calls = NativeCalls.of(name);
        // This throws IndexOutOfBoundsException when no call of that name was recorded.
        return calls.get(calls.size() - 1);
    }

    /** Operation, status and entry count of that call of name (-1: the last). */
    static List<Object> call(String name, int i)
    {
        List<Object[]> calls = NativeCalls.of(name);
        Object[] c = calls.get(i < 0 ? calls.size() - 1 : i);
        // The array in slot 2 is reduced to its length so assertions compare counts. For example,
        // [2, 0, a two-element array] becomes [2, 0, 2], and a null array stays null.
        return Arrays.asList(c[0], c[1], c[2] == null ? null : ((Object[])c[2]).length);
    }

    static Player player(String id, boolean connected)
    {
        // The display name is the upper-cased id: "ann" gives "ANN".
        Player p = new Player(id, id.toUpperCase(), null, null);
        StandInServer.addPlayer(p, connected);
        return p;
    }

    /** The next screen started for a result: its intent, after checking its request code. */
    Intent screen(int requestCode)
    {
        // Each call consumes one started-for-result entry, so successive calls walk the queue.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }
}
