/*
 * Reads and writes ints in a private preferences file named after the package plus "_prefs".
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values of the screens' state kept in the app's shared preferences.
 */
public class PrefsHelper {
    private final SharedPreferences prefs;

    public PrefsHelper(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_prefs", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // apply writes to disk in the background; the new value is readable at once through
        // getInt.
        prefs.edit().putInt(key, value).apply();
    }
}
