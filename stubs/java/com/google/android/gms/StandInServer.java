/*
 * Stand-in for the servers behind Google Play services: the sign-in service, the Play Games
 * server, Google+ and the app-state (cloud save) store. It holds one account, this device's, in
 * memory. The API stand-ins in com.google.android.gms.* compute every answer from what is put
 * in here: by the app through those APIs, or by a test (the other players, what they send, what
 * another device writes). Nothing is preset; reset() empties it.
 */
package com.google.android.gms;

import android.content.Intent;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInServer
{
    /** A request lives this long when the sender gives no lifetime. */
    public static final int DEFAULT_REQUEST_LIFETIME_DAYS = 14;
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** How many visible people one page holds. */
    public static int peoplePageSize = 100;

    private static Player sAccount;
    private static final Map<String, Player> sPlayers = new LinkedHashMap<String, Player>();
    private static final Set<String> sConnected = new HashSet<String>();
    private static final Map<String, Map<String, LeaderboardScore>> sScores = new HashMap<String, Map<String, LeaderboardScore>>();
    private static final Map<String, Integer> sTotalSteps = new HashMap<String, Integer>();
    private static final Map<String, Integer> sSteps = new HashMap<String, Integer>();
    private static final Set<String> sUnlocked = new HashSet<String>();
    private static final Map<Integer, String> sStateVersions = new HashMap<Integer, String>();
    private static final Map<Integer, byte[]> sStateData = new HashMap<Integer, byte[]>();
    private static final Map<Integer, String> sSeenVersions = new HashMap<Integer, String>();
    private static int sLastVersion;
    private static final List<Req> sRequests = new ArrayList<Req>();
    private static int sLastRequest;
    private static final Map<GoogleApiClient, OnRequestReceivedListener> sRequestListeners = new HashMap<GoogleApiClient, OnRequestReceivedListener>();
    private static final Map<String, String> sEventNames = new LinkedHashMap<String, String>();
    private static final Map<String, Long> sEventCounts = new HashMap<String, Long>();
    private static final Map<Person, Boolean> sPeople = new LinkedHashMap<Person, Boolean>();
    private static final Set<Person> sPeopleUsingApp = new HashSet<Person>();

    private static class Req
    {
        String id;
        String senderId;
        byte[] data;
        int type;
        long created;
        long expires;
        Map<String, Integer> status = new LinkedHashMap<String, Integer>();
    }

    public static synchronized void reset()
    {
        peoplePageSize = 100;
        sAccount = null;
        sPlayers.clear();
        sConnected.clear();
        sScores.clear();
        sTotalSteps.clear();
        sSteps.clear();
        sUnlocked.clear();
        sStateVersions.clear();
        sStateData.clear();
        sSeenVersions.clear();
        sLastVersion = 0;
        sRequests.clear();
        sLastRequest = 0;
        sRequestListeners.clear();
        sEventNames.clear();
        sEventCounts.clear();
        sPeople.clear();
        sPeopleUsingApp.clear();
    }

    // players and sign-in

    /** The device signs in as this player from now on; null: no account, sign-in fails. */
    public static synchronized void setAccount(Player player)
    {
        if (player != null)
            sPlayers.put(player.getPlayerId(), player);
        sAccount = player;
    }

    public static synchronized Player account()
    {
        return sAccount;
    }

    /** Another player of the game; connected: the account is connected with them. */
    public static synchronized void addPlayer(Player player, boolean connected)
    {
        sPlayers.put(player.getPlayerId(), player);
        if (connected)
            sConnected.add(player.getPlayerId());
    }

    public static synchronized List<Player> connectedPlayers()
    {
        List<Player> result = new ArrayList<Player>();
        for (Player player : sPlayers.values())
            if (sConnected.contains(player.getPlayerId()))
                result.add(player);
        return result;
    }

    // leaderboards: a higher score is better, and each player's best is kept

    public static synchronized void submitScore(String leaderboardId, Player player, long score, String tag)
    {
        // Real Play Games leaderboards can also be set so that a lower score is better, and they
        // keep a best for each daily, weekly and all-time span. Here each player has one best, the
        // highest.
        Map<String, LeaderboardScore> scores = sScores.get(leaderboardId);
        if (scores == null)
            sScores.put(leaderboardId, scores = new LinkedHashMap<String, LeaderboardScore>());
        LeaderboardScore best = scores.get(player.getPlayerId());
        if (best == null || best.getRawScore() < score)
            scores.put(player.getPlayerId(), new LeaderboardScore(player, score, tag));
    }

    /** The player's best on that leaderboard, or null. */
    public static synchronized LeaderboardScore score(String leaderboardId, String playerId)
    {
        Map<String, LeaderboardScore> scores = sScores.get(leaderboardId);
        return scores != null ? scores.get(playerId) : null;
    }

    /**
     * Up to max scores, best first, around the account's own; social: only the account's and
     * those of the players it is connected with.
     */
    public static synchronized List<LeaderboardScore> playerCenteredScores(String leaderboardId, boolean social, int max)
    {
        List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
        Map<String, LeaderboardScore> scores = sScores.get(leaderboardId);
        if (scores != null)
            for (LeaderboardScore score : scores.values())
            {
                String id = score.getScoreHolder().getPlayerId();
                if (!social || sConnected.contains(id) || id.equals(sAccount.getPlayerId()))
                    ranked.add(score);
            }
        Collections.sort(ranked, new Comparator<LeaderboardScore>() {
            @Override
            public int compare(LeaderboardScore a, LeaderboardScore b)
            {
                return Long.compare(b.getRawScore(), a.getRawScore());
            }
        });
        int mine = 0;
        for (int i = 0; i < ranked.size(); i++)
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(sAccount.getPlayerId()))
                mine = i;
        int from = Math.max(0, Math.min(mine - max / 2, ranked.size() - max));
        return new ArrayList<LeaderboardScore>(ranked.subList(from, Math.min(ranked.size(), from + max)));
    }

    // achievements

    public static synchronized void defineAchievement(String id, int totalSteps)
    {
        sTotalSteps.put(id, totalSteps);
    }

    public static synchronized void unlockAchievement(String id)
    {
        sUnlocked.add(id);
    }

    /** Adds steps, up to the total; reaching it unlocks the achievement. */
    public static synchronized void incrementAchievement(String id, int steps)
    {
        Integer total = sTotalSteps.get(id);
        int now = achievementSteps(id) + steps;
        if (total != null && now >= total)
        {
            now = total;
            sUnlocked.add(id);
        }
        sSteps.put(id, now);
    }

    public static synchronized int achievementSteps(String id)
    {
        Integer steps = sSteps.get(id);
        return steps != null ? steps : 0;
    }

    public static synchronized boolean isUnlocked(String id)
    {
        return sUnlocked.contains(id);
    }

    // app state: each slot has a version; the device remembers the version it last saw

    /** Another device writes the slot: its version moves on. */
    public static synchronized void putState(int key, byte[] data)
    {
        sStateVersions.put(key, String.valueOf(++sLastVersion));
        sStateData.put(key, data);
    }

    public static synchronized byte[] state(int key)
    {
        return sStateData.get(key);
    }

    public static synchronized String seenStateVersion(int key)
    {
        return sSeenVersions.get(key);
    }

    /** Writes when the slot's version is still baseVersion (null: no slot); else a conflict. */
    public static synchronized Result writeState(int key, String baseVersion, byte[] data)
    {
        String version = sStateVersions.get(key);
        if (version != null && !version.equals(baseVersion))
            return new AppStateManager.StateConflictResult(key, version, data, sStateData.get(key));
        putState(key, data);
        sSeenVersions.put(key, sStateVersions.get(key));
        return new AppStateManager.StateLoadedResult(AppStateManager.STATUS_OK, key, data);
    }

    public static synchronized Result loadState(int key)
    {
        String version = sStateVersions.get(key);
        if (version == null)
            return new AppStateManager.StateLoadedResult(AppStateManager.STATUS_STATE_KEY_NOT_FOUND, key, null);
        sSeenVersions.put(key, version);
        return new AppStateManager.StateLoadedResult(AppStateManager.STATUS_OK, key, sStateData.get(key));
    }

    /** False when there was no such slot. */
    public static synchronized boolean deleteState(int key)
    {
        sSeenVersions.remove(key);
        sStateData.remove(key);
        return sStateVersions.remove(key) != null;
    }

    // requests

    /** Another player sends the account a request; listening clients hear of it. Returns its id. */
    public static synchronized String receiveRequest(String senderId, int type, byte[] data)
    {
        Req req = newRequest(senderId, type, data, DEFAULT_REQUEST_LIFETIME_DAYS);
        req.status.put(sAccount.getPlayerId(), GameRequest.RECIPIENT_STATUS_PENDING);
        final GameRequest request = snapshot(req);
        for (final OnRequestReceivedListener listener : listeners())
            PendingResult.post(new Runnable() {
                @Override
                public void run()
                {
                    listener.onRequestReceived(request);
                }
            });
        return req.id;
    }

    /** The request is withdrawn; listening clients hear of it. */
    public static synchronized void removeRequest(final String requestId)
    {
        for (int i = 0; i < sRequests.size(); i++)
            if (sRequests.get(i).id.equals(requestId))
            {
                sRequests.remove(i);
                break;
            }
        for (final OnRequestReceivedListener listener : listeners())
            PendingResult.post(new Runnable() {
                @Override
                public void run()
                {
                    listener.onRequestRemoved(requestId);
                }
            });
    }

    /**
     * What the user does on the send screen that intent opened: the account sends one request,
     * as the intent describes it, to the players preselected in its "players" extra.
     */
    public static synchronized void sendFromScreen(Intent intent)
    {
        int lifetime = intent.getIntExtra(Requests.EXTRA_LIFETIME, -1);
        Req req = newRequest(sAccount.getPlayerId(), intent.getIntExtra(Requests.EXTRA_TYPE, 0),
                intent.getByteArrayExtra(Requests.EXTRA_DATA), lifetime > 0 ? lifetime : DEFAULT_REQUEST_LIFETIME_DAYS);
        List<String> players = intent.getStringArrayListExtra("players");
        if (players != null)
            for (String id : players)
                if (sPlayers.containsKey(id))
                    req.status.put(id, GameRequest.RECIPIENT_STATUS_PENDING);
    }

    /** Unexpired requests of the given types: sent by the account, or pending for it. */
    public static synchronized List<GameRequest> loadRequests(boolean outbound, int types)
    {
        String me = sAccount.getPlayerId();
        List<GameRequest> result = new ArrayList<GameRequest>();
        for (Req req : sRequests)
        {
            if ((req.type & types) == 0 || req.expires < System.currentTimeMillis())
                continue;
            if (outbound ? req.senderId.equals(me)
                    : Integer.valueOf(GameRequest.RECIPIENT_STATUS_PENDING).equals(req.status.get(me)))
                result.add(snapshot(req));
        }
        return result;
    }

    /** Accepts or dismisses a request pending for the account; the outcome by request id. */
    public static synchronized Map<String, Integer> updateRequest(String requestId, boolean accept)
    {
        String me = sAccount.getPlayerId();
        int outcome = Requests.REQUEST_UPDATE_OUTCOME_FAIL;
        for (Req req : sRequests)
            if (req.id.equals(requestId)
                    && Integer.valueOf(GameRequest.RECIPIENT_STATUS_PENDING).equals(req.status.get(me)))
            {
                if (accept)
                    req.status.put(me, GameRequest.RECIPIENT_STATUS_ACCEPTED);
                else
                    req.status.remove(me);
                outcome = Requests.REQUEST_UPDATE_OUTCOME_SUCCESS;
            }
        Map<String, Integer> outcomes = new HashMap<String, Integer>();
        outcomes.put(requestId, outcome);
        return outcomes;
    }

    public static synchronized void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener)
    {
        sRequestListeners.put(client, listener);
    }

    private static List<OnRequestReceivedListener> listeners()
    {
        List<OnRequestReceivedListener> result = new ArrayList<OnRequestReceivedListener>();
        for (Map.Entry<GoogleApiClient, OnRequestReceivedListener> entry : sRequestListeners.entrySet())
            if (entry.getKey().isConnected())
                result.add(entry.getValue());
        return result;
    }

    private static Req newRequest(String senderId, int type, byte[] data, int lifetimeDays)
    {
        Req req = new Req();
        req.id = "request" + (++sLastRequest);
        req.senderId = senderId;
        req.type = type;
        req.data = data;
        req.created = System.currentTimeMillis();
        req.expires = req.created + lifetimeDays * DAY;
        sRequests.add(req);
        return req;
    }

    private static GameRequest snapshot(Req req)
    {
        List<Player> recipients = new ArrayList<Player>();
        for (String id : req.status.keySet())
            recipients.add(sPlayers.get(id));
        return new GameRequest(req.id, sPlayers.get(req.senderId), req.data, req.type, req.created, req.expires,
                recipients, new HashMap<String, Integer>(req.status));
    }

    // events

    public static synchronized void defineEvent(String id, String name)
    {
        sEventNames.put(id, name);
    }

    public static synchronized List<Event> events()
    {
        List<Event> result = new ArrayList<Event>();
        for (Map.Entry<String, String> entry : sEventNames.entrySet())
            result.add(new Event(entry.getKey(), entry.getValue()));
        return result;
    }

    public static synchronized void incrementEvent(String id, int amount)
    {
        sEventCounts.put(id, eventCount(id) + amount);
    }

    public static synchronized long eventCount(String id)
    {
        Long count = sEventCounts.get(id);
        return count != null ? count : 0;
    }

    // Google+ people

    /** Someone in the account's circles; visible: the app may see them; usesApp: they use it too. */
    public static synchronized void addPerson(Person person, boolean visible, boolean usesApp)
    {
        sPeople.put(person, visible);
        if (usesApp)
            sPeopleUsingApp.add(person);
    }

    /** visible: the people the app may see; else those using the app. */
    public static synchronized List<Person> people(boolean visible)
    {
        List<Person> result = new ArrayList<Person>();
        for (Map.Entry<Person, Boolean> entry : sPeople.entrySet())
            if (visible ? entry.getValue() : sPeopleUsingApp.contains(entry.getKey()))
                result.add(entry.getKey());
        return result;
    }
}
