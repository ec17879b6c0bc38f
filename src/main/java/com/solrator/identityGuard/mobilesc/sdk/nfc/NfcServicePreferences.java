package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * NFC card emulation settings, kept in private shared preferences so NfcService can read them
 * when the system starts it without the app.
 */
public class NfcServicePreferences {
    private static final String PREFS_NAME = "nfc_service_preferences";
    private static final String KEY_ENABLED = "service_enabled";
    private static final String KEY_CREDENTIAL_NAME = "auto_connect_smart_credential_name";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Host card emulation needs API 19 and the HCE hardware feature.
     */
    public static boolean isHwSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    public static boolean isServiceEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setServiceEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static String getAutoConnectSmartCredentialName(Context context) {
        return prefs(context).getString(KEY_CREDENTIAL_NAME, null);
    }

    public static void setAutoConnectSmartCredentialName(Context context, String name) {
        prefs(context).edit().putString(KEY_CREDENTIAL_NAME, name).apply();
    }
}
