/*
 * Stand-in for Google Play services' DataBuffer: a closable list of answers.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataBuffer<T> implements Iterable<T>
{
    private final List<T> mItems;

    public DataBuffer(List<T> items)
    {
        mItems = new ArrayList<T>(items);
    }

    public int getCount()
    {
        return mItems.size();
    }

    public T get(int i)
    {
        return mItems.get(i);
    }

    public void close()
    {
        mItems.clear();
    }

    @Override
    public Iterator<T> iterator()
    {
        return mItems.iterator();
    }
}
