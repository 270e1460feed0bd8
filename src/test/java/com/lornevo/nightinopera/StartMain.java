package com.lornevo.nightinopera;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches Main as Android's launcher does (create, start, resume, window focus) and
 * prints the log and the views on screen. Not a test; run it with mvn -q test -Dtest=StartMain.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain
{
    @Test
    public void start()
    {
        // Sends Log output to standard output so it is printed with the views.
        ShadowLog.stream = System.out;
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        // Runs the tasks posted during launch so the window holds its final views.
        ShadowLooper.idleMainLooper();
        System.out.println("== views on screen ==");
        print(controller.get().getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent)
    {
        System.out.println(indent + view.getClass().getName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + " " + view.getWidth() + "x" + view.getHeight());
        // Depth-first, indented two spaces per level.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i), indent + "  ");
    }
}
