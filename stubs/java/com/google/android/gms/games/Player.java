/*
 * Stand-in for Play Games' Player: a player known to the server stand-in.
 */
package com.google.android.gms.games;

import android.net.Uri;

public class Player
{
    private final String mId;
    private final String mName;
    private final Uri mIcon;
    private final Uri mHiRes;

    /** icon and hiRes may be null: the player has no such image. */
    public Player(String id, String name, Uri icon, Uri hiRes)
    {
        mId = id;
        mName = name;
        mIcon = icon;
        mHiRes = hiRes;
    }

    public String getPlayerId()
    {
        return mId;
    }

    public String getDisplayName()
    {
        return mName;
    }

    public boolean hasIconImage()
    {
        return mIcon != null;
    }

    public Uri getIconImageUri()
    {
        return mIcon;
    }

    public boolean hasHiResImage()
    {
        return mHiRes != null;
    }

    public String getHiResImageUrl()
    {
        return mHiRes != null ? mHiRes.toString() : null;
    }
}
