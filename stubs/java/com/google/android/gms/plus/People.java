/*
 * Stand-in for Google+'s People API, answered by the server stand-in. Visible people come in
 * pages of StandInServer.peoplePageSize; the page token is the index the next page starts at.
 */
package com.google.android.gms.plus;

import com.google.android.gms.StandInServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.List;

public class People
{
    public static class LoadPeopleResult implements Result
    {
        private final PersonBuffer mPeople;
        private final String mNextPageToken;

        LoadPeopleResult(PersonBuffer people, String nextPageToken)
        {
            mPeople = people;
            mNextPageToken = nextPageToken;
        }

        @Override
        public Status getStatus()
        {
            return Status.OK;
        }

        public PersonBuffer getPersonBuffer()
        {
            return mPeople;
        }

        /** Null on the last page. */
        public String getNextPageToken()
        {
            return mNextPageToken;
        }
    }

    /** The people in the user's circles that the app may see, one page from pageToken on. */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, int orderBy, String pageToken)
    {
        client.checkConnected(Plus.API);
        List<Person> visible = StandInServer.people(true);
        int from = pageToken != null ? Integer.parseInt(pageToken) : 0;
        int to = Math.min(visible.size(), from + StandInServer.peoplePageSize);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(
                new PersonBuffer(visible.subList(from, to)), to < visible.size() ? String.valueOf(to) : null));
    }

    /** The people who use this app too. */
    public PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient client)
    {
        client.checkConnected(Plus.API);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(new PersonBuffer(StandInServer.people(false)), null));
    }
}
