/*
 * Stand-in for Play Games' GameRequest: a gift or wish request as the server stand-in held it
 * when it was loaded.
 */
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameRequest
{
    public static final int RECIPIENT_STATUS_PENDING = 0;
    public static final int RECIPIENT_STATUS_ACCEPTED = 1;

    private final String mId;
    private final Player mSender;
    private final byte[] mData;
    private final int mType;
    private final long mCreation;
    private final long mExpiration;
    private final List<Player> mRecipients;
    private final Map<String, Integer> mStatus;

    /** status: each recipient's player id to its recipient status. */
    public GameRequest(String id, Player sender, byte[] data, int type, long creation, long expiration,
                       List<Player> recipients, Map<String, Integer> status)
    {
        mId = id;
        mSender = sender;
        mData = data;
        mType = type;
        mCreation = creation;
        mExpiration = expiration;
        mRecipients = new ArrayList<Player>(recipients);
        mStatus = status;
    }

    public String getRequestId()
    {
        return mId;
    }

    public Player getSender()
    {
        return mSender;
    }

    public byte[] getData()
    {
        return mData;
    }

    public int getType()
    {
        return mType;
    }

    public long getCreationTimestamp()
    {
        return mCreation;
    }

    public long getExpirationTimestamp()
    {
        return mExpiration;
    }

    public List<Player> getRecipients()
    {
        return mRecipients;
    }

    public int getRecipientStatus(String playerId)
    {
        Integer status = mStatus.get(playerId);
        return status != null ? status : RECIPIENT_STATUS_PENDING;
    }

    public boolean isConsumed(String playerId)
    {
        return getRecipientStatus(playerId) == RECIPIENT_STATUS_ACCEPTED;
    }
}
