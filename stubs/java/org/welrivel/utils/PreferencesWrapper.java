// Stand-in for the SIP engine (not the real one): its settings, kept in their own shared preferences.
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesWrapper
{
    private final SharedPreferences prefs;

    public PreferencesWrapper(Context context)
    {
        prefs = context.getSharedPreferences("org.welrivel.prefs", Context.MODE_PRIVATE);
    }

    public void setPreferenceBooleanValue(String key, boolean value)
    {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setPreferenceFloatValue(String key, float value)
    {
        prefs.edit().putFloat(key, value).apply();
    }
}
