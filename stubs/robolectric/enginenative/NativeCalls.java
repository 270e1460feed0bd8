/*
 * Stand-in for the game engine's native side: the shadows in this package record every call the
 * Java code makes into native code, with its arguments, and log it. Tests assert on the record.
 */
package enginenative;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeCalls
{
    public static final String TAG = "NativeCalls";

    private static final List<Object[]> sCalls = new ArrayList<Object[]>();
    private static final List<String> sNames = new ArrayList<String>();

    public static synchronized void record(String name, Object... args)
    {
        Log.i(TAG, name + Arrays.deepToString(args));
        sNames.add(name);
        sCalls.add(args);
    }

    /** The arguments of each call of that name, in call order. */
    public static synchronized List<Object[]> of(String name)
    {
        List<Object[]> result = new ArrayList<Object[]>();
        for (int i = 0; i < sNames.size(); i++)
            if (sNames.get(i).equals(name))
                result.add(sCalls.get(i));
        return result;
    }

    /** The names of all calls, in call order. */
    public static synchronized List<String> names()
    {
        return new ArrayList<String>(sNames);
    }

    public static synchronized void clear()
    {
        sNames.clear();
        sCalls.clear();
    }
}
