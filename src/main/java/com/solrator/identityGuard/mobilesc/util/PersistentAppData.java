package com.solrator.identityGuard.mobilesc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;

/**
 * Small key/value store for app-wide settings kept across restarts (auto-connect, proximity
 * values, the push token, ...). It is created by the managers while the application is still
 * starting, before SmartCredentialApp.getInstance() answers, so the context is looked up only
 * when a value is read or written.
 */
public class PersistentAppData {

    private static final String PREFERENCES_NAME = "persistent_app_data";

    private SharedPreferences getPreferences() {
        return SmartCredentialApp.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key was never stored.
     */
    public String getString(String key) {
        return getPreferences().getString(key, null);
    }

    /**
     * False when the key was never stored.
     */
    public boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    /**
     * 0 when the key was never stored.
     */
    public int getInteger(String key) {
        return getPreferences().getInt(key, 0);
    }

    public void put(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
