/*
 * Stand-in for Google Play licensing: keeps the licence server's last answer, obfuscated, in the
 * app's preferences and allows access only after a LICENSED answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy implements Policy
{
    private static final String PREFS_FILE = "com.google.android.vending.licensing.ServerManagedPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator)
    {
        mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response)
    {
        mPreferences.edit().putString(PREF_LAST_RESPONSE,
                mObfuscator.obfuscate(Integer.toString(response), PREF_LAST_RESPONSE)).apply();
    }

    @Override
    public boolean allowAccess()
    {
        try
        {
            String last = mObfuscator.unobfuscate(mPreferences.getString(PREF_LAST_RESPONSE, null), PREF_LAST_RESPONSE);
            // Unlike the library's ServerManagedPolicy, which lets a LICENSED answer expire and
            // allows limited access after RETRY, this stub allows access on a stored LICENSED
            // answer only, without expiry.
            return last != null && Integer.parseInt(last) == LICENSED;
        }
        catch (Obfuscator.ValidationException | NumberFormatException e)
        {
            return false;
        }
    }
}
