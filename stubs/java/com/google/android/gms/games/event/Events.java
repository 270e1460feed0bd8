/*
 * Stand-in for Play Games' Events API, answered by the server stand-in.
 */
package com.google.android.gms.games.event;

import com.google.android.gms.StandInServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public class Events
{
    public static class LoadEventsResult implements Result
    {
        private final EventBuffer mEvents;

        LoadEventsResult(EventBuffer events)
        {
            mEvents = events;
        }

        @Override
        public Status getStatus()
        {
            return Status.OK;
        }

        public EventBuffer getEvents()
        {
            return mEvents;
        }
    }

    public PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload)
    {
        // forceReload is not used here; in Play Games, true drops locally cached data and fetches
        // the latest from the server.
        client.checkConnected(Games.API);
        return new PendingResult<LoadEventsResult>(new LoadEventsResult(new EventBuffer(StandInServer.events())));
    }

    public void increment(GoogleApiClient client, String eventId, int incrementAmount)
    {
        client.checkConnected(Games.API);
        StandInServer.incrementEvent(eventId, incrementAmount);
    }
}
