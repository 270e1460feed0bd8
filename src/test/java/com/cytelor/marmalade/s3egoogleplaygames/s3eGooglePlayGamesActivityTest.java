/*
 * Tests of the game-services bridge against StandInServer, signed in as "me" by the base class.
 * Results are read from the native records native_INITIALIZATION, native_PLAYERS, native_REQUESTS
 * and native_CLOUD. Element 0 is an ordinal of the matching result enum, and for players, requests
 * and cloud, element 1 is a status (0 on success and 1 on failure in these tests). Calls that go
 * through the server's asynchronous answers need idle() before their records are checked.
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
import android.os.Looper;

import com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity.ProxyNativeRequest;
import com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity.ProxyPlayer;
import com.google.android.gms.StandInServer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import enginenative.NativeCalls;

import org.junit.Test;

import java.util.Arrays;

public class s3eGooglePlayGamesActivityTest extends GamesTestBase
{
    @Test
    public void initializeSignsInAndListensForRequests()
    {
        assertTrue(g.s3eGPGInstalled());
        g.s3eGPGDeInitialize();
        assertFalse(g.s3eGPGIsSignedIn());
        // The clear makes last() see only records from the new initialization.
        NativeCalls.clear();
        g.s3eGPGInitialize(false);
        idle();
        assertTrue(g.s3eGPGIsSignedIn());
        // On success, the initialization record holds the ordinal and a null message.
        assertArrayEquals(new Object[] {SERVICE_CONNECTED.ordinal(), null}, last("native_INITIALIZATION"));
        player("ann", true);
        // A request received after sign-in arrives through the listener that initialization
        // registers, as REQUESTS_RECEIVED, without any call to GetRequests.
        String id = StandInServer.receiveRequest("ann", 1, "hi".getBytes());
        idle();
        ProxyNativeRequest r = ((ProxyNativeRequest[])last("native_REQUESTS")[2])[0];
        assertEquals(REQUESTS_RECEIVED.ordinal(), last("native_REQUESTS")[0]);
        // Joining the four fields checks them in one assertion. The data comes back as the string
        // "hi", and the receiver is the signed-in player.
        assertEquals(id + "ann" + "hi" + "me", r.id + r.senderId + r.data + r.receiverId);
    }

    @Test
    public void achievementsUnlockIncrementByStepsAndShow()
    {
        // "inc" is defined with 5 steps, so an increment of 3 leaves it at 3 of 5. "a" is unlocked
        // without being defined.
        StandInServer.defineAchievement("inc", 5);
        g.s3eGPGUnlockAchievement("a");
        g.s3eGPGUnlockIncrementalAchievement("inc", 3);
        // Unlocks and increments are checked without idling.
        assertTrue(StandInServer.isUnlocked("a"));
        assertEquals(3, StandInServer.achievementSteps("inc"));
        g.s3eGPGShowAchievementsUI();
        assertEquals(Achievements.ACTION_VIEW_ACHIEVEMENTS, screen(11111).getAction());
    }

    @Test
    public void leaderboardsSubmitAndShow()
    {
        g.s3eGPGSubmitLeaderboardScore("lb", 70, "tag");
        assertEquals(70, StandInServer.score("lb", "me").getRawScore());
        assertEquals("tag", StandInServer.score("lb", "me").getScoreTag());
        g.s3eGPGShowLeaderboardUI("lb");
        g.s3eGPGShowAllLeaderBoardsUI();
        g.s3eGPGShowSettingsUI();
        // Three screens were opened and are read back latest first: settings under 55555, all
        // boards under 33333, and the single board under 22222, carrying its id.
        assertNotNull(screen(55555)); // the latest first
        assertEquals(Leaderboards.ACTION_VIEW_LEADERBOARDS, screen(33333).getAction());
        assertEquals("lb", screen(22222).getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void getMeGivesPlayerAndScore()
    {
        g.s3eGPGSubmitLeaderboardScore("lb", 70, "tag");
        g.s3eGPGGetMe("lb");
        idle();
        Object[] c = last("native_PLAYERS");
        ProxyPlayer me = ((ProxyPlayer[])c[2])[0];
        // PLAYERS_ME with status 0 carries one player with the submitted score and tag, marked
        // installed.
        assertEquals(Arrays.asList(PLAYERS_ME.ordinal(), 0, "me", 70, "tag", true),
                Arrays.asList(c[0], c[1], me.playerId, me.score, me.data, me.installed));
        g.s3eGPGDeInitialize();
        g.s3eGPGGetMe("lb");
        // After sign-out, GetMe fails at once with status 1 and a null array, with no idle needed.
        assertArrayEquals(new Object[] {PLAYERS_ME.ordinal(), 1, null}, last("native_PLAYERS"));
    }

    @Test
    public void getFriendsGivesScoresThenConnectedPlayers()
    {
        player("bob", true);
        StandInServer.submitScore("lb", player("ann", true), 90, null);
        StandInServer.submitScore("lb", player("cat", false), 80, null); // not connected
        g.s3eGPGSubmitLeaderboardScore("lb", 70, null);
        g.s3eGPGGetFriends("lb");
        idle();
        // Players with scores on the board come first (ann 90), then connected players without a
        // score (bob 0). cat is left out despite scoring 80 because it is not connected, and "me"
        // is not listed.
        assertEquals("ann90bob0", ids(last("native_PLAYERS")));
        NativeCalls.clear();
        g.s3eGPGGetFriends("lb");
        // Running one task performs only the scores stage. Sign-out then happens before the second
        // stage, which leads to a single PLAYERS failure record.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the scores stage
        g.s3eGPGDeInitialize();
        idle();
        assertEquals(1, NativeCalls.of("native_PLAYERS").size());
        assertArrayEquals(new Object[] {PLAYERS_FRIENDS.ordinal(), 1, null}, last("native_PLAYERS"));
    }

    static String ids(Object[] call)
    {
        // ids also asserts status 0, then joins each player's id and score.
        assertEquals(0, call[1]);
        String s = "";
        for (ProxyPlayer p : (ProxyPlayer[])call[2])
            s += p.playerId + p.score;
        return s;
    }

    @Test
    public void getInvitableFriendsReadsAllPagesLessConnected()
    {
        // Five people are spread over pages of two. Only a and c are reported, each with score 0.
        StandInServer.peoplePageSize = 2;
        for (String id : new String[] {"a", "b", "c", "d"})
            StandInServer.addPerson(new Person(id, id, null), true, id.equals("b"));
        StandInServer.addPerson(new Person("e", "e", null), false, true);
        g.s3eGPGGetInvitableFriends(2);
        idle();
        assertEquals("a0c0", ids(last("native_PLAYERS")));
    }

    @Test
    public void requestsGetDeleteAndRemoved()
    {
        player("ann", true);
        String id = StandInServer.receiveRequest("ann", 1, "hi".getBytes());
        g.s3eGPGGetRequests();
        idle();
        Object[] c = last("native_REQUESTS");
        assertEquals(REQUESTS_GET.ordinal(), c[0]);
        assertEquals(id, ((ProxyNativeRequest[])c[2])[0].id);
        g.s3eGPGDeleteRequest(id);
        idle();
        // subList keeps only the operation and the status for comparison.
        assertEquals(Arrays.asList(REQUESTS_DELETE.ordinal(), 0), Arrays.asList(last("native_REQUESTS")).subList(0, 2));
        g.s3eGPGGetRequests();
        idle();
        assertEquals(0, ((ProxyNativeRequest[])last("native_REQUESTS")[2]).length);
        StandInServer.removeRequest(id);
        idle();
        c = last("native_REQUESTS");
        // Removing the request on the server side is reported through the listener as
        // REQUESTS_REMOVED, carrying the removed request's id.
        assertEquals(REQUESTS_REMOVED.ordinal(), c[0]);
        assertEquals(id, ((ProxyNativeRequest[])c[2])[0].id);
    }

    @Test
    public void postRequestReportsOnlyNewOutboundRequests()
    {
        player("ann", true);
        player("bob", true);
        post("ann", Activity.RESULT_OK);
        post("ann , bob", Activity.RESULT_OK);
        Object[] c = last("native_REQUESTS");
        ProxyNativeRequest[] sent = (ProxyNativeRequest[])c[2];
        assertEquals(Arrays.asList(REQUESTS_POST.ordinal(), 0, 2), Arrays.asList(c[0], c[1], sent.length));
        // The last post record lists only the two requests made by the second post, ids request2
        // to ann and bob. The first post's request to ann is not repeated, and the data is the
        // "gift" argument.
        assertEquals("request2ann" + "request2bob" + "gift", sent[0].id + sent[0].receiverId + sent[1].id + sent[1].receiverId + sent[0].data);
    }

    /** PostRequest, the send screen, the user sending to the preselected players, its result. */
    void post(String userIds, int result)
    {
        // The user ids are passed as one comma-separated string; the spaces around the comma in
        // "ann , bob" still yield both players.
        g.s3eGPGPostRequest(0, "gift", "Gold", userIds);
        idle();
        Intent send = screen(44444);
        assertTrue(send.getStringArrayListExtra("players").contains("ann"));
        StandInServer.sendFromScreen(send);
        // The send screen's result is fed back to the activity as if the screen had closed.
        shadowOf(main).receiveResult(send, result, null);
        idle();
    }

    @Test
    public void cloudSaveConflictResolveLoadDelete()
    {
        g.s3eGPGCloudSave(1, "a");
        idle();
        // The first save to an empty slot 1 gives CLOUD_UPDATE with status 0, slot 1, and the data
        // "a" last.
        assertArrayEquals(new Object[] {CLOUD_UPDATE.ordinal(), 0, 1, null, null, "a"}, last("native_CLOUD"));
        StandInServer.putState(1, "b".getBytes());
        g.s3eGPGCloudSave(1, "c");
        idle();
        Object[] c = last("native_CLOUD");
        // The server slot changed to "b" behind the bridge, so saving "c" conflicts. Slot 4 holds
        // the local "c" and slot 5 the server's "b", and slot 3 holds the string that resolve
        // takes back.
        assertEquals(Arrays.asList(CLOUD_CONFLICT.ordinal(), 0, 1, "c", "b"), Arrays.asList(c[0], c[1], c[2], c[4], c[5]));
        g.s3eGPGCloudResolve(1, (String)c[3], "d");
        g.s3eGPGCloudLoad(1);
        g.s3eGPGCloudDelete(1);
        idle();
        // Resolve, load and delete run in call order, after the update (record 0) and the conflict
        // (record 1).
        assertArrayEquals(new Object[] {CLOUD_RESOLVE.ordinal(), 0, 1, null, null, "d"}, NativeCalls.of("native_CLOUD").get(2));
        assertArrayEquals(new Object[] {CLOUD_LOAD.ordinal(), 0, 1, null, null, "d"}, NativeCalls.of("native_CLOUD").get(3));
        assertArrayEquals(new Object[] {CLOUD_DELETE.ordinal(), 0, 1, null, null, null}, last("native_CLOUD"));
        assertNull(StandInServer.state(1));
        StandInServer.putState(1, "e".getBytes());
        // Resolving with the old slot-3 value after the server moved on to "e" gives a new
        // conflict instead of writing "f".
        g.s3eGPGCloudResolve(1, (String)c[3], "f"); // a version that has moved on
        idle();
        c = last("native_CLOUD");
        assertEquals(Arrays.asList(CLOUD_CONFLICT.ordinal(), 0, 1, "f", "e"), Arrays.asList(c[0], c[1], c[2], c[4], c[5]));
    }

    @Test
    public void logEventLoadsIdsOnceThenSendsQueued()
    {
        StandInServer.defineEvent("e1", "win");
        StandInServer.defineEvent("e2", "lose");
        g.s3eGPGLogEvent("win");
        idle();
        // After one idle, the first event is still unsent, because it is held while the event ids
        // load.
        assertEquals(0, StandInServer.eventCount("e1"));
        g.s3eGPGLogEvent("lose");
        // The next LogEvent sends the held event and its own, so each count is 1.
        assertEquals(1, StandInServer.eventCount("e1"));
        assertEquals(1, StandInServer.eventCount("e2"));
    }

    @Test
    public void shareOnWallStartsPlusShare()
    {
        g.s3eGPGShareOnWall("msg", "http://x.y/");
        // Share is started with request code 0, with the text and URL as extras.
        Intent share = screen(0);
        assertEquals("msg", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://x.y/", share.getStringExtra(PlusShare.EXTRA_CONTENT_URL));
    }
}
