/*
 * Stand-in for the game engine's Java loader activity (the engine itself is not part of this
 * project). It only does what the project's code relies on: it becomes LoaderAPI.getActivity()
 * and shows an empty top-level layout, m_TopLevel. No game runs.
 */
package com.cytelor.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class LoaderActivity extends Activity
{
    protected RelativeLayout m_TopLevel;
    private final LoaderThread m_LoaderThread = new LoaderThread(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LoaderAPI.setActivity(this);
        m_TopLevel = new RelativeLayout(this);
        setContentView(m_TopLevel);
    }

    public LoaderThread LoaderThread()
    {
        return m_LoaderThread;
    }
}
