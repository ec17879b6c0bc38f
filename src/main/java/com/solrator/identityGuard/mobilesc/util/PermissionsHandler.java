package com.solrator.identityGuard.mobilesc.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.tinylog.Logger;

/**
 * Checks and requests one group of runtime permissions. Callers build a new handler for every
 * check, so the "denied" and "never ask again" answers are kept in shared preferences, keyed by
 * the permission group.
 */
public class PermissionsHandler {

    private static final String PREFERENCES_NAME = "permissions_handler";
    /**
     * Both result handlers (SmartCardTabFragment, SettingsActivity) expect this request code.
     */
    private static final int REQUEST_CODE = 1;

    private final Context context;
    private final String[] permissions;
    private final String key;

    public PermissionsHandler(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
        this.key = String.join(",", permissions);
    }

    public boolean isPermissionGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with request code 1.
     */
    public void requestPermission() {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_CODE);
        } else {
            Logger.warn("Permissions can only be requested from an activity: {}", key);
        }
    }

    public boolean wasPermissionDenied() {
        return getPreferences().getBoolean(key + ".denied", false);
    }

    public boolean wasPermissionNeverAskAgainChecked() {
        return getPreferences().getBoolean(key + ".neverAskAgain", false);
    }

    public void setWasPermissionDenied(boolean denied) {
        getPreferences().edit().putBoolean(key + ".denied", denied).apply();
    }

    public void setWasPermissionNeverAskAgainChecked(boolean neverAskAgain) {
        getPreferences().edit().putBoolean(key + ".neverAskAgain", neverAskAgain).apply();
    }

    /**
     * Forgets earlier answers before the permission is asked for again.
     */
    public void resetToRequestPermission() {
        setWasPermissionDenied(false);
        setWasPermissionNeverAskAgainChecked(false);
    }

    private SharedPreferences getPreferences() {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
