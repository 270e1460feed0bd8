/*
 * Stand-in for Play Games' Players API, answered by the server stand-in.
 */
package com.google.android.gms.games;

import com.google.android.gms.StandInServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class Players
{
    public static class LoadPlayersResult implements Result
    {
        private final PlayerBuffer mPlayers;

        LoadPlayersResult(PlayerBuffer players)
        {
            mPlayers = players;
        }

        @Override
        public Status getStatus()
        {
            return Status.OK;
        }

        public PlayerBuffer getPlayers()
        {
            return mPlayers;
        }
    }

    public Player getCurrentPlayer(GoogleApiClient client)
    {
        client.checkConnected(Games.API);
        return StandInServer.account();
    }

    /** The players the signed-in player is connected with. */
    public PendingResult<LoadPlayersResult> loadConnectedPlayers(GoogleApiClient client, boolean forceReload)
    {
        // forceReload is not used here; in Play Games, true drops locally cached data and fetches
        // the latest from the server.
        client.checkConnected(Games.API);
        return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new PlayerBuffer(StandInServer.connectedPlayers())));
    }
}
