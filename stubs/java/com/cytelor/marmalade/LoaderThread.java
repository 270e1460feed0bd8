/*
 * Stand-in for the game engine's loader thread: the engine's "OS thread" is the UI thread, so
 * runOnOSThread posts the work there.
 */
package com.cytelor.marmalade;

import android.app.Activity;

public class LoaderThread
{
    private final Activity m_Activity;

    LoaderThread(Activity activity)
    {
        m_Activity = activity;
    }

    public void runOnOSThread(Runnable r)
    {
        m_Activity.runOnUiThread(r);
    }
}
