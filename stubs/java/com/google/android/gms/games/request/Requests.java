/*
 * Stand-in for Play Games' Requests API, answered by the server stand-in. The send screen's
 * intent carries what the request will hold; StandInServer.sendFromScreen does what the user
 * does on that screen.
 */
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.StandInServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Requests
{
    public static final int REQUEST_DIRECTION_OUTBOUND = 1;

    public static final int REQUEST_UPDATE_OUTCOME_SUCCESS = 0;
    public static final int REQUEST_UPDATE_OUTCOME_FAIL = 1;

    public static final String ACTION_SEND_REQUEST = "com.google.android.gms.games.SEND_REQUEST";
    public static final String EXTRA_TYPE = "com.google.android.gms.games.REQUEST_TYPE";
    public static final String EXTRA_DATA = "com.google.android.gms.games.PAYLOAD";
    public static final String EXTRA_LIFETIME = "com.google.android.gms.games.REQUEST_LIFETIME";
    public static final String EXTRA_ICON = "com.google.android.gms.games.REQUEST_ITEM_ICON";
    public static final String EXTRA_DESCRIPTION = "com.google.android.gms.games.REQUEST_ITEM_NAME";

    public static class LoadRequestsResult implements Result
    {
        private final int mTypes;
        private final List<GameRequest> mRequests;

        LoadRequestsResult(int types, List<GameRequest> requests)
        {
            mTypes = types;
            mRequests = requests;
        }

        @Override
        public Status getStatus()
        {
            return Status.OK;
        }

        /** The loaded requests of that type; null when that type was not asked for. */
        public GameRequestBuffer getRequests(int type)
        {
            if ((mTypes & type) == 0)
                return null;
            List<GameRequest> ofType = new ArrayList<GameRequest>();
            for (GameRequest request : mRequests)
                if (request.getType() == type)
                    ofType.add(request);
            return new GameRequestBuffer(ofType);
        }
    }

    public static class UpdateRequestsResult implements Result
    {
        private final Map<String, Integer> mOutcomes;

        UpdateRequestsResult(Map<String, Integer> outcomes)
        {
            mOutcomes = outcomes;
        }

        @Override
        public Status getStatus()
        {
            return Status.OK;
        }

        public Set<String> getRequestIds()
        {
            return mOutcomes.keySet();
        }

        public int getRequestOutcome(String requestId)
        {
            Integer outcome = mOutcomes.get(requestId);
            return outcome != null ? outcome : REQUEST_UPDATE_OUTCOME_FAIL;
        }
    }

    /** requestDirection 0 is inbound, 1 outbound; requestTypes: the types asked for (gift 1, wish 2), or-ed together. */
    public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, int requestTypes, int sortOrder)
    {
        // sortOrder is not used here, whereas Play Games orders the loaded requests by it.
        client.checkConnected(Games.API);
        return new PendingResult<LoadRequestsResult>(new LoadRequestsResult(requestTypes,
                StandInServer.loadRequests(requestDirection == REQUEST_DIRECTION_OUTBOUND, requestTypes)));
    }

    public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener)
    {
        client.checkConnected(Games.API);
        StandInServer.registerRequestListener(client, listener);
    }

    /** requestLifetimeDays of -1 or less: the server's default lifetime. */
    public Intent getSendIntent(GoogleApiClient client, int type, byte[] payload, int requestLifetimeDays, Bitmap icon, String description)
    {
        client.checkConnected(Games.API);
        return new Intent(ACTION_SEND_REQUEST)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_DATA, payload)
                .putExtra(EXTRA_LIFETIME, requestLifetimeDays)
                .putExtra(EXTRA_ICON, icon)
                .putExtra(EXTRA_DESCRIPTION, description);
    }

    public PendingResult<UpdateRequestsResult> acceptRequest(GoogleApiClient client, String requestId)
    {
        client.checkConnected(Games.API);
        return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult(StandInServer.updateRequest(requestId, true)));
    }

    public PendingResult<UpdateRequestsResult> dismissRequest(GoogleApiClient client, String requestId)
    {
        client.checkConnected(Games.API);
        return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult(StandInServer.updateRequest(requestId, false)));
    }
}
