/*
 * Stand-in for the game engine's LoaderAPI: gives the running loader activity to extensions.
 */
package com.cytelor.marmalade;

public class LoaderAPI
{
    private static LoaderActivity s_Activity;

    static void setActivity(LoaderActivity activity)
    {
        s_Activity = activity;
    }

    public static LoaderActivity getActivity()
    {
        return s_Activity;
    }
}
