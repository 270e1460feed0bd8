/*
 * Stand-in for Play Games' LeaderboardScore: one player's score on a leaderboard.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore
{
    private final Player mHolder;
    private final long mRawScore;
    private final String mTag;

    public LeaderboardScore(Player holder, long rawScore, String tag)
    {
        mHolder = holder;
        mRawScore = rawScore;
        mTag = tag;
    }

    public Player getScoreHolder()
    {
        return mHolder;
    }

    public long getRawScore()
    {
        return mRawScore;
    }

    public String getScoreTag()
    {
        return mTag;
    }
}
