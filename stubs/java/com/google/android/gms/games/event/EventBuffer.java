/*
 * Stand-in for Play Games' EventBuffer.
 */
package com.google.android.gms.games.event;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class EventBuffer extends DataBuffer<Event>
{
    public EventBuffer(List<Event> events)
    {
        super(events);
    }
}
