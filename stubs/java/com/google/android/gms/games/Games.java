/*
 * Stand-in for Play Games' entry point, Games: its APIs, answered by the server stand-in
 * (com.google.android.gms.StandInServer), and the settings screen.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.Requests;

public final class Games
{
    public static final Api API = new Api("Games.API");

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();
    public static final Requests Requests = new Requests();
    public static final Events Events = new Events();

    public static final String ACTION_SHOW_SETTINGS = "com.google.android.gms.games.SHOW_SETTINGS";

    public static Intent getSettingsIntent(GoogleApiClient client)
    {
        client.checkConnected(API);
        return new Intent(ACTION_SHOW_SETTINGS);
    }
}
