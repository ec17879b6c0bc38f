package com.solrator.identityGuard.mobilesc.sdk.util.rootcheck;

import android.content.Context;
import android.content.pm.PackageManager;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.File;

/**
 * Mobile Smart Credential Android SDK
 * Standard device rooted status check: su binaries and root tools in the places rooting kits
 * put them, and installed root management apps. Plain Java; no native library is used.
 */
public class JniNativeRootCheck {

    private static final String LOG_TAG = "JniNativeRootCheck";

    private static final String[] ROOT_PATHS = {
            "/sbin/su", "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/system/xbin/daemonsu",
            "/system/etc/init.d/99SuperSUDaemon", "/sbin/.magisk", "/data/adb/magisk"};

    private static final String[] ROOT_APPS = {
            "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.topjohnwu.magisk", "com.kingroot.kinguser", "com.kingo.root",
            "com.smedialink.oneclickroot", "com.zhiqupk.root.global", "com.alephzain.framaroot"};

    private static JniNativeRootCheck instance = null;

    public static JniNativeRootCheck getInstance() {
        if (instance == null) {
            instance = new JniNativeRootCheck();
        }
        return instance;
    }

    public boolean isRooted() {
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                ThreadLogger.logWarnArgs(LOG_TAG, "device is not secure: {} exists", path);
                return true;
            }
        }
        return false;
    }

    public boolean hasRootApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String app : ROOT_APPS) {
            try {
                packageManager.getPackageInfo(app, 0);
                ThreadLogger.logWarnArgs(LOG_TAG, "device is not secure: root app {} is installed", app);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
