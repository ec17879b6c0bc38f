/*
 * Requests the camera permission and, where needed, the system write-settings permission. It
 * reports the outcome to the calling activity by setting a result intent whose "permission" extra
 * is a PermissionResultType, and then finishing that activity. On API 23+, CheckWriteSettings
 * either moves straight to the camera request (code 2000) or opens the write-settings screen (code
 * 1). onRequestPermissionsResultMod turns the answers to a permission request into RESULT_OK or
 * RESULT_CANCELED. The check methods only query state.
 */
package com.zaldedor.sdk.library;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class UCPermissions {
	
    /**
     * Outcome codes for the result intent. The constant itself goes into the extra as a
     * Serializable, while getValue and getEnum map to and from the int codes.
     */
    public enum PermissionResultType {
        Granted(0),
        Camera_Denied(1),
        Settings_Denied(2);

        private int _value;

        PermissionResultType(int Value) {
            this._value = Value;
        }

        public static int getValue(PermissionResultType value) {
            return value._value;
        }

        /**
         * Linear search over the constants; a code with no match, such as 5, returns null.
         */
        public static PermissionResultType getEnum(int value) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i]._value == value)
                    return values()[i];
            }
            return null;
        }
    }

    /**
     * Below API 23 this does nothing. Otherwise the answer arrives through the activity's
     * permission callback with request code 2000.
     */
    public static void CheckPermissionsActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsNeeded = new ArrayList<String>();

            String pCamera = Manifest.permission.CAMERA;
            permissionsNeeded.add(pCamera);
            String[] Petition = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
            activity.requestPermissions(Petition, 2000);
        }
    }

    /**
     * Below API 23 no runtime request is made, so Granted is reported at once and the activity
     * finishes.
     */
    public static void CheckWriteSettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(activity)) {
                CheckPermissions(activity);
            } else {
                launchWriteSettingsPermission(activity);
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("permission", PermissionResultType.Granted);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Before API 23, WRITE_SETTINGS is checked as an ordinary permission instead of through
     * Settings.System.canWrite.
     */
    public static boolean checkWriteSettingsPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(context);
        } else {
            String permission = Manifest.permission.WRITE_SETTINGS;
            return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * True only if CAMERA is both declared in the manifest and currently granted.
     */
    public static boolean checkCameraPermission(Context context) {
        String permission = Manifest.permission.CAMERA;
        return hasPermission(context, permission)
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Searches the permissions the app declares in its manifest, not the ones it has been granted.
     * A missing list or any lookup exception gives false.
     */
    public static boolean hasPermission(Context context, String permissionName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) return false;
            for (String permission : info.requestedPermissions) {
                if (permission.equals(permissionName)) {
                    return true;
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return false;
    }

    public static void launchWriteSettingsPermission(Activity activity) {
        // Request code 1. If no activity can handle the intent, Settings_Denied is reported and
        // the activity finishes.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI opens the settings screen for this app rather than the general list.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            Intent result = new Intent();
            result.putExtra("permission", PermissionResultType.Settings_Denied);
            activity.setResult(Activity.RESULT_CANCELED, result);
            activity.finish();
        }
    }


    /**
     * requestCode is not checked, and DENIED matches PackageManager.PERMISSION_DENIED (-1). Each
     * array entry sets a result and calls finish, so the single camera request gives one outcome.
     * An empty array sets no result and leaves the activity open.
     */
    public static void onRequestPermissionsResultMod(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        int DENIED = -1;
        int i = 0;

        while (i < permissions.length) {
            if (grantResults[i] == DENIED) {
                PermissionResultType code = PermissionResultType.Camera_Denied;
                // A denied WRITE_SETTINGS is reported as Settings_Denied, and any other denial as
                // Camera_Denied.
                if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_SETTINGS))
                    code = PermissionResultType.Settings_Denied;
                Intent intent = new Intent();
                intent.putExtra("permission", code);
                activity.setResult(Activity.RESULT_CANCELED, intent);
                activity.finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("permission", PermissionResultType.Granted);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
            i++;
        }
    }

    /**
     * Makes the same request as CheckPermissionsActivity. On API 23+ the context is cast to
     * Activity, so a non-Activity context throws ClassCastException.
     */
    public static void CheckPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsNeeded = new ArrayList<String>();

            String pCamera = Manifest.permission.CAMERA;
            permissionsNeeded.add(pCamera);
            String[] Petition = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
            ((Activity) context).requestPermissions(Petition, 2000);
        }
    }

}
