/*
 * Stand-in for Play Games' Achievements API, answered by the server stand-in.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.StandInServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class Achievements
{
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    public void unlock(GoogleApiClient client, String id)
    {
        client.checkConnected(Games.API);
        StandInServer.unlockAchievement(id);
    }

    public void increment(GoogleApiClient client, String id, int numSteps)
    {
        client.checkConnected(Games.API);
        StandInServer.incrementAchievement(id, numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        client.checkConnected(Games.API);
        return new Intent(ACTION_VIEW_ACHIEVEMENTS);
    }
}
