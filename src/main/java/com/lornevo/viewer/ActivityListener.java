/*
 * Base class for listeners that ActivityListenerManager creates by class name and calls from each
 * MainActivity lifecycle, result and back-press step. Every hook is an empty default, so a
 * subclass overrides only the events it needs.
 */
package com.lornevo.viewer;

import android.content.Intent;
import android.os.Bundle;

public class ActivityListener
{
    public void onActivityCreate(Bundle savedInstanceState)
    {
    }
    public void onActivityRestart()
    {
    }
    public void onActivityStart()
    {
    }
    public void onActivityResume()
    {
    }
    public void onActivityPause()
    {
    }
    public void onActivityWillStop()
    {
    }
    public void onActivityStop()
    {
    }
    public void onActivityWillDestroy()
    {
    }
    public void onActivityDestroy()
    {
    }

    /**
     * Returning true claims the result: the manager stops asking later listeners, and MainActivity
     * skips its own handling and the onActivityResult fan-out.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        return false;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    }

    public boolean handleActivityBackPressed()
    {
        return false;
    }

    public void onActivityBackPressed()
    {
    }
}
