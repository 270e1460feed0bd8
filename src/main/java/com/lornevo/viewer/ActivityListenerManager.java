/*
 * Reads ActivityListener class names from the R.array.activity_listeners string array, creates
 * each through its no-argument constructor, and passes activity events to them in array order.
 * MainActivity creates one manager in onCreate and forwards each callback to the matching method
 * here. The on* methods reach every listener, while the two handle* methods stop at the first
 * listener that returns true. The listener list is filled only in the constructor and is not
 * changed afterwards.
 */
package com.lornevo.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ActivityListenerManager
{
    public static final String LOG_TAG = "ActivityListenerManager";

    /**
     * Filled once by the constructor; its order matches the resource array and sets the call order
     * for every event.
     */
    private ArrayList<ActivityListener> mListeners;

    public ActivityListenerManager(Context context)
    {
        mListeners = new ArrayList<ActivityListener>();

        // Stays null when the resource is missing, which leaves mListeners empty so every dispatch
        // method below does nothing.
        String[] activityListenerClasses = null;
        
        try
        { 
            activityListenerClasses = context.getResources().getStringArray(R.array.activity_listeners);
        }
        catch (Resources.NotFoundException nf)
        {
            Log.d(LOG_TAG, "Resource id R.array.activity_listeners not found");
        }

        if ( activityListenerClasses != null )
        {
            for ( int i = 0; i < activityListenerClasses.length; i++ )
            {
                String className = activityListenerClasses[i];
                Log.d(LOG_TAG, "Creating instance for class " + className);
                // Each failure is logged and that name skipped, so one bad entry does not stop
                // later entries from loading.
                try
                {
                    Class<?> listenerClass = Class.forName(className);
                    // Needs an accessible no-argument constructor: an inaccessible one ends in
                    // IllegalAccessException, a missing one in NoSuchMethodException, and an
                    // exception thrown inside the constructor arrives wrapped as
                    // InvocationTargetException.
                    ActivityListener instance = (ActivityListener)listenerClass.getDeclaredConstructor().newInstance();
                    mListeners.add(instance);
                }                
                catch( ClassNotFoundException cnf)
                {
                    Log.d(LOG_TAG,"ClassNotFoundException was caught during creation instance for class " + className);
                }
                catch( NoSuchMethodException ee)
                {
                    Log.d(LOG_TAG,"NoSuchMethodException was caught during creation instance for class " + className);
                }
                catch( InstantiationException ie)
                {
                    Log.d(LOG_TAG,"InstantiationException was caught during creation instance for class " + className);
                }
                catch( IllegalAccessException iae)
                {
                    Log.d(LOG_TAG,"IllegalAccessException was caught during creation instance for class " + className);

                }
                catch( InvocationTargetException ite)
                {
                    Log.d(LOG_TAG,"InvocationTargetException was caught during creation instance for class " + className);
                }
            }
        }
    }
    
    /**
     * Called from MainActivity.onCreate after the splash view is added; savedInstanceState is
     * passed through unchanged and is null on a first launch.
     */
    public void onActivityCreate(Bundle savedInstanceState)
    {
        Log.d(LOG_TAG,"onActivityCreate()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityCreate(savedInstanceState);
        }
    }
    
    public void onActivityRestart()
    {
        Log.d(LOG_TAG,"onActivityRestart()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityRestart();
        }
    }

    public void onActivityStart()
    {
        Log.d(LOG_TAG,"onActivityStart()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityStart();
        }
    }

    public void onActivityResume()
    {
        Log.d(LOG_TAG,"onActivityResume()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityResume();
        }
    }

    public void onActivityPause()
    {
        Log.d(LOG_TAG,"onActivityPause()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityPause();
        }
    }

    /**
     * MainActivity calls this before its super.onStop() and onActivityStop after it, so listeners
     * can act on both sides of the platform stop.
     */
    public void onActivityWillStop()
    {
        Log.d(LOG_TAG,"onActivityWillStop()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityWillStop();
        }
    }

    public void onActivityStop()
    {
        Log.d(LOG_TAG,"onActivityStop()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityStop();
        }
    }

    /**
     * Paired with onActivityDestroy: MainActivity calls this before super.onDestroy() and the
     * license checker shutdown, and the other after both.
     */
    public void onActivityWillDestroy()
    {
        Log.d(LOG_TAG,"onActivityWillDestroy()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityWillDestroy();
        }
    }

    public void onActivityDestroy()
    {
        Log.d(LOG_TAG,"onActivityDestroy()");
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityDestroy();
        }
    }

    /**
     * Asks listeners in order and stops at the first that returns true; with three listeners
     * returning false, true, true, the result is true and the third is never asked. With no
     * listeners the result is false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        boolean handled = false;
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            handled = al.handleActivityResult(requestCode, resultCode, intent);
            if ( handled )
                break;
        }
        return handled;
    }
    
    /**
     * Reached only when handleActivityResult returned false, so every listener sees each result
     * that none claimed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Same first-true-wins rule as handleActivityResult; true makes MainActivity skip its default
     * back handling.
     */
    public boolean handleActivityBackPressed()
    {
        boolean handled = false;
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            handled = al.handleActivityBackPressed();
            if ( handled )
                break;
        }
        return handled;
    }

    /**
     * Runs after the default back handling in MainActivity, and only when no listener claimed the
     * press.
     */
    public void onActivityBackPressed()
    {
        for (int i = 0; i < mListeners.size(); i++)
        {
            ActivityListener al = mListeners.get(i);
            al.onActivityBackPressed();
        }
    }
}
