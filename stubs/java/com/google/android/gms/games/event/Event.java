/*
 * Stand-in for Play Games' Event: an event defined for the game.
 */
package com.google.android.gms.games.event;

public class Event
{
    private final String mId;
    private final String mName;

    public Event(String id, String name)
    {
        mId = id;
        mName = name;
    }

    public String getEventId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }
}
