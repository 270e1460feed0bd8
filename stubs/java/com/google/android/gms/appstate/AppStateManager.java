/*
 * Stand-in for Google Play services' AppStateManager (cloud save slots), answered by the server
 * stand-in. A write meets a conflict when the slot's version on the server has moved on from the
 * one this device last saw.
 */
package com.google.android.gms.appstate;

import com.google.android.gms.StandInServer;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class AppStateManager
{
    public static final Api API = new Api("AppStateManager.API");

    public static final int STATUS_OK = 0;
    public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

    public static class StateLoadedResult implements Result
    {
        private final Status mStatus;
        private final int mKey;
        private final byte[] mData;

        public StateLoadedResult(int statusCode, int stateKey, byte[] localData)
        {
            mStatus = new Status(statusCode);
            mKey = stateKey;
            mData = localData;
        }

        @Override
        public Status getStatus()
        {
            return mStatus;
        }

        public int getStateKey()
        {
            return mKey;
        }

        public byte[] getLocalData()
        {
            return mData;
        }
    }

    public static class StateConflictResult implements Result
    {
        private final int mKey;
        private final String mResolvedVersion;
        private final byte[] mLocalData;
        private final byte[] mServerData;

        public StateConflictResult(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData)
        {
            mKey = stateKey;
            mResolvedVersion = resolvedVersion;
            mLocalData = localData;
            mServerData = serverData;
        }

        @Override
        public Status getStatus()
        {
            return Status.OK;
        }

        public int getStateKey()
        {
            return mKey;
        }

        /** The server's version, to pass to resolve. */
        public String getResolvedVersion()
        {
            return mResolvedVersion;
        }

        public byte[] getLocalData()
        {
            return mLocalData;
        }

        public byte[] getServerData()
        {
            return mServerData;
        }
    }

    /** Either loaded or conflicting. */
    public static class StateResult implements Result
    {
        private final Result mResult;

        public StateResult(Result result)
        {
            mResult = result;
        }

        @Override
        public Status getStatus()
        {
            return mResult.getStatus();
        }

        public StateLoadedResult getLoadedResult()
        {
            return mResult instanceof StateLoadedResult ? (StateLoadedResult)mResult : null;
        }

        public StateConflictResult getConflictResult()
        {
            return mResult instanceof StateConflictResult ? (StateConflictResult)mResult : null;
        }
    }

    public static class StateDeletedResult implements Result
    {
        private final Status mStatus;
        private final int mKey;

        StateDeletedResult(int statusCode, int stateKey)
        {
            mStatus = new Status(statusCode);
            mKey = stateKey;
        }

        @Override
        public Status getStatus()
        {
            return mStatus;
        }

        public int getStateKey()
        {
            return mKey;
        }
    }

    public static PendingResult<StateResult> updateImmediate(GoogleApiClient client, int stateKey, byte[] data)
    {
        client.checkConnected(API);
        return new PendingResult<StateResult>(new StateResult(StandInServer.writeState(stateKey, StandInServer.seenStateVersion(stateKey), data)));
    }

    public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey)
    {
        client.checkConnected(API);
        return new PendingResult<StateResult>(new StateResult(StandInServer.loadState(stateKey)));
    }

    public static PendingResult<StateDeletedResult> delete(GoogleApiClient client, int stateKey)
    {
        client.checkConnected(API);
        return new PendingResult<StateDeletedResult>(new StateDeletedResult(
                StandInServer.deleteState(stateKey) ? STATUS_OK : STATUS_STATE_KEY_NOT_FOUND, stateKey));
    }

    /** Writes data over the server's slot if resolvedVersion is still the slot's version. */
    public static PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion, byte[] resolvedData)
    {
        client.checkConnected(API);
        return new PendingResult<StateResult>(new StateResult(StandInServer.writeState(stateKey, resolvedVersion, resolvedData)));
    }
}
