/*
 * Stand-in for Play Games' Event: an event defined for the game, with its count.
 */
package com.google.android.gms.games.event;

public class Event
{
    private final String mId;
    private final String mName;
    private final long mValue;

    public Event(String id, String name, long value)
    {
        mId = id;
        mName = name;
        mValue = value;
    }

    public String getEventId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public long getValue()
    {
        return mValue;
    }
}
