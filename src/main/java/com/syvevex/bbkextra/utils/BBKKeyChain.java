/*
 * Keeps string, long and boolean values in a private SharedPreferences file. Reads give null or 0
 * when a key is absent. Every write and delete is its own edit, committed synchronously.
 */
package com.syvevex.bbkextra.utils;

import android.content.Context;
import android.content.SharedPreferences;

// the worker's persistent key/value store (login, access responses)
public class BBKKeyChain {
    private static final String PREFS_NAME = "BBKKeyChain";

    private final SharedPreferences prefs;

    public BBKKeyChain(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String stringValueForKey(String key) {
        return prefs.getString(key, null);
    }

    public long longValueForKey(String key) {
        // A stored 0 and an absent key both read as 0.
        return prefs.getLong(key, 0);
    }

    public void saveValue(String key, String value) {
        // commit blocks until the value is written to disk; its success flag is not checked.
        prefs.edit().putString(key, value).commit();
    }

    public void saveValue(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void saveValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void deleteValueForKey(String key) {
        prefs.edit().remove(key).commit();
    }
}
