/*
 * Wraps the private SharedPreferences file named by PREFS_NAME: each getter reads one key with a
 * fixed default, and each save writes one key and commits it at once.
 */
package ru.garreza.bayerconferenceprague2018.datastore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file by key. A key never saved reads as null,
 * 0 or false.
 */
public class DataStorePrefs {
    private static final String PREFS_NAME = "MoscowGarreZa";
    private SharedPreferences prefs;

    public DataStorePrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getStringByKey(String key) {
        return prefs.getString(key, null);
    }

    public void saveStringByKey(String key, String value) {
        // commit writes to disk on the calling thread before returning, so the value is stored
        // when the call ends; its success result is dropped.
        prefs.edit().putString(key, value).commit();
    }

    public int getIntByKey(String key) {
        return prefs.getInt(key, 0);
    }

    public void saveIntByKey(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public boolean getBooleanByKey(String key) {
        return prefs.getBoolean(key, false);
    }

    public void saveBooleanByKey(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
}
