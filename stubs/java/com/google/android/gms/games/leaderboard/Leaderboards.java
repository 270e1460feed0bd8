/*
 * Stand-in for Play Games' Leaderboards API, answered by the server stand-in. Only all-time
 * scores are kept, so the time span is not looked at.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.StandInServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public class Leaderboards
{
    public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    public static class LoadPlayerScoreResult implements Result
    {
        private final LeaderboardScore mScore;

        LoadPlayerScoreResult(LeaderboardScore score)
        {
            mScore = score;
        }

        @Override
        public Status getStatus()
        {
            return Status.OK;
        }

        /** Null when the player has no score on that leaderboard. */
        public LeaderboardScore getScore()
        {
            return mScore;
        }
    }

    public static class LoadScoresResult implements Result
    {
        private final LeaderboardScoreBuffer mScores;

        LoadScoresResult(LeaderboardScoreBuffer scores)
        {
            mScores = scores;
        }

        @Override
        public Status getStatus()
        {
            return Status.OK;
        }

        public LeaderboardScoreBuffer getScores()
        {
            return mScores;
        }
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score)
    {
        client.checkConnected(Games.API);
        StandInServer.submitScore(leaderboardId, StandInServer.account(), score, null);
    }

    public void submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score, String scoreTag)
    {
        client.checkConnected(Games.API);
        StandInServer.submitScore(leaderboardId, StandInServer.account(), score, scoreTag);
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
    {
        // leaderboardCollection is not used here, nor span, whereas Play Games returns the
        // player's score within the asked collection.
        client.checkConnected(Games.API);
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(
                StandInServer.score(leaderboardId, StandInServer.account().getPlayerId())));
    }

    /** Collection 0 is public (every player), 1 social (the player and those connected). */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
    {
        client.checkConnected(Games.API);
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(new LeaderboardScoreBuffer(
                StandInServer.playerCenteredScores(leaderboardId, leaderboardCollection == 1, maxResults))));
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
    {
        client.checkConnected(Games.API);
        return new Intent(ACTION_VIEW_LEADERBOARD_SCORES).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        client.checkConnected(Games.API);
        return new Intent(ACTION_VIEW_LEADERBOARDS);
    }
}
