/*
 * Stand-in for the maker's key-value store (a library that is not served): a real store over
 * its own SharedPreferences file. Missing keys read as 0 / false.
 */
package com.solvilin.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPreferences {

    private final SharedPreferences prefs;

    public AdPreferences(Context context) {
        prefs = context.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
