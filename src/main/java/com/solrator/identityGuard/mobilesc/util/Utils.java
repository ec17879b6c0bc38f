package com.solrator.identityGuard.mobilesc.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Base64;
import android.widget.Toast;

import com.solrator.identityGuard.mobilesc.logger.LogManager;
import com.solrator.identityGuard.mobilesc.managers.PreferencesManager;
import com.solrator.identityGuard.mobilesc.sdk.HashAlg;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.tinylog.Logger;

/**
 * The Utils class represents Utility class for miscellaneous functionality
 */
public class Utils {
    private static final String COMPONENT = "Utils";
    private static final int MAX_BACKUP_SIZE = 3;
    public static final String LOG_FILENAME = "EntrustSC_log.txt";
    private static final long MAX_LOG_FILE_SIZE = 1024 * 512; // 0.5 MiB

    private static final int MAX_CONFIG_SIZE = 1000000;
    private static final String CONFIG_TRANSACTION_URL = "transactionurl";
    private static final String ARMV7 = "armeabi-v7";
    private static final String ARMV8 = "arm64-v8";

    private static boolean s_configured = false; //Only set to true once loggers have been configured

    /**
     * This method determines if FIPS Mode is active. FIPS mode is active if the CPU platform
     * is ARMV7 and Android API levels 14 - 17, or if CPU platform is ARMV7 or ARMv8 and Android API level is 21
     *
     * @return boolean whether or not FIPS mode is active
     */
    public static boolean isFipsMode() {

        boolean rtn = false;
        boolean isArmv7 = false;
        boolean isArmv8 = false;
        // get the API level running on the platform
        int apiLevel = Build.VERSION.SDK_INT;

        isArmv7 = Build.CPU_ABI.toLowerCase().contains(ARMV7);
        isArmv8 = Build.CPU_ABI.toLowerCase().contains(ARMV8);

        if (apiLevel >= 14 && apiLevel <= 17) {
            if (isArmv7) {
                rtn = true;
            }
        } else if (apiLevel == 21) {
            if (isArmv7 || isArmv8) {
                rtn = true;
            }
        }

        return rtn;
    }

    /**
     * Convenience method to determine if we're in FIPS mode. Run to see whether
     * this app was built for FIPS and that it's running on a FIPS capable device.
     *
     * @param smartCredential
     * @return true if we're in FIPS mode, false if not
     */
    public static boolean isFipsCompliant(Context context, SmartCredential smartCredential) {
        boolean compliant = true; //true if we go FIPS and get FIPS or don't require FIPS
        if (smartCredential.isFipsModeRequired(context)) {
            compliant = isFipsMode();
        }
        return compliant;

    }

    /**
     * This method retrieves the Domain Name from the passed in URI
     *
     * @param uri
     * @return String domain name
     * @throws URISyntaxException
     */
    public static String getDomainName(String uri) throws URISyntaxException {

        if (!uri.toLowerCase().startsWith("https://") && !uri.toLowerCase().startsWith("http://")) {
            uri = "https://" + uri;
        }

        URI uri1 = new URI(uri);
        String domain = uri1.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    public static final String validateConfigURL(String configURL) {
        String txnURL = null;
        HttpRetrieveString url = null;

        //Assignment for retrieving string from a URL
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (configURL == null || configURL.trim().equals("")) {
            // Not configured
        } else {
            // Do some checking around how we need to append to the URL
            configURL = configURL.trim().toLowerCase();
            if (!configURL.toLowerCase().startsWith("https://")) {
                configURL = "https://" + configURL;
            }
            if (!(configURL.endsWith("config.json") || configURL.endsWith("config.json/"))) {
                if (configURL.charAt(configURL.length() - 1) == '/') {
                    configURL += "config.json";
                } else {
                    configURL += "/config.json";
                }
            }

            try {
                url = new HttpRetrieveString(configURL, false, MAX_CONFIG_SIZE, null);
                if (url.process()) {
                    JSONObject obj = new JSONObject(url.getString());
                    txnURL = obj.optString(CONFIG_TRANSACTION_URL).trim();

                    if (!(txnURL.endsWith("txnpoll") || txnURL.endsWith("txnpoll/"))) {
                        if (txnURL.charAt(txnURL.length() - 1) == '/') {
                            txnURL += "txnpoll";
                        } else {
                            txnURL += "/txnpoll";
                        }
                    }
                } else {
                    //Error in processing transactionURL
                }
            } catch (Exception e) {
                txnURL = null;
                Logger.error("Could not establish connection to read the config.json file", e);
            } finally {
                if (url != null) {
                    url.cleanup();
                }
            }
        }

        return txnURL;
    }

    /**
     * This method determines the current version name of Android OS
     *
     * @return String The version name of the Android OS
     */
    public static String getVersionName() {
        String ret = null;

        for (Field field : Build.VERSION_CODES.class.getFields()) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                fieldValue = field.getInt(new Object());
            } catch (Exception e) {
                Logger.error("Failed to get Version name", e);
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                ret = fieldName;
                break;
            }
        }

        return ret;
    }

    /**
     * This method retrieves the requested HashAlg based on input String
     *
     * @param hashAlgo The hash algorithm
     * @return HashAlg
     */
    public static HashAlg getHashAlgFromString(String hashAlgo) {
        if (HashAlg.SHA1.toString().equalsIgnoreCase(hashAlgo)) {
            return HashAlg.SHA1;
        } else if (HashAlg.SHA224.toString().equalsIgnoreCase(hashAlgo)) {
            return HashAlg.SHA224;
        } else if (HashAlg.SHA256.toString().equalsIgnoreCase(hashAlgo)) {
            return HashAlg.SHA256;
        } else if (HashAlg.SHA384.toString().equalsIgnoreCase(hashAlgo)) {
            return HashAlg.SHA384;
        } else {
            return HashAlg.SHA512;
        }
    }

    /**
     * This method converts the Date to String using the pattern date format, "yyyy-MM-dd HH:mm:ss z"
     *
     * @param date The Date to be converted to String
     * @return String The formatted String containing the date
     */
    public static String convertDateToString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * This method converts the difference in days between two Dates using the java.util.concurrent.TimeUnit class
     *
     * @param d1 The 1st Date
     * @param d2 The 2nd Date
     * @return long The difference in days between the two dates
     */
    public static long getDifferenceBetweenDatesInDays(Date d1, Date d2) {
        long diff = stripTimeFromDates(d1) - stripTimeFromDates(d2);

        //Convert the difference into days
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    private static long stripTimeFromDates(Date d) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(d);
        //Set all times to zero
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        return c.getTime().getTime();
    }

    /**
     * This method shows a Toast to the user with a configurable time duration
     *
     * @param context
     * @param message
     * @param toast_duration
     * @param configurable_duration
     */
    public static void showCustomDurationToast(Context context, String message, int toast_duration, int configurable_duration) {
        final Toast mToastToShow;

        // Set the toast and duration
        mToastToShow = Toast.makeText(context, message, toast_duration);
        // Set the countdown to display the toast
        CountDownTimer toastCountDown;

        toastCountDown = new CountDownTimer(configurable_duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mToastToShow.show();
            }

            @Override
            public void onFinish() {
                mToastToShow.cancel();
            }
        };

        // Show the toast and starts the countdown
        mToastToShow.show();
        toastCountDown.start();

    }

    public static boolean hasLoggerBeenConfigured() {
        return s_configured;
    }

    /**
     * This method checks if the current app is running in the foreground
     *
     * @param context
     * @return true if the app's process is in the foreground
     */
    public static boolean appInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); // activity
        List<ActivityManager.RunningAppProcessInfo> runningProcess = am.getRunningAppProcesses();
        if (runningProcess == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : runningProcess) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance
                    == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generate a random byte array of the given size, and return it base 64 encoded.
     *
     * @param size The size of array you wish to generate
     * @return byte[]
     */
    public static byte[] generateRandomBase64Token(final int size) {
        SecureRandom random = new SecureRandom();
        byte[] buffer = new byte[size];
        random.nextBytes(buffer);
        return (Base64.encode(buffer, Base64.DEFAULT));
    }

    /**
     * This method determines if the application has been updated, i.e. first install time is not the same as last updated time
     * @param context The app's context
     * @return boolean indicating whether the app has been updated or not
     */
    public static boolean isAppUpdate(Context context)
    {
        boolean isUpdate = false;

        try {
            if(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime != context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime) {
                //this is an update
                isUpdate = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            isUpdate = false;
        }

        return isUpdate;
    }

    /**
     * This method removes historic logs. It is only executed once per installation.
     */
    public static void removeHistoricLogs(Context context) {
        boolean removalFlag = PreferencesManager.getInstance(context).getHistoricLogsRemovedPreference();

        if (!removalFlag) {
            Logger.info("Remove the historic logs.");
            LogManager.clearLogs(context);
            PreferencesManager.getInstance(context).setHistoricLogsRemovedPreference(true);
        }
    }

    public static String[] getBluetoothPermissionsToBeGrantedByApiLevel(){
        String[] permissions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // For devices running Android 12 (API level 31) and higher
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        return permissions;
    }

    public static boolean fileExists(Context context, String filename) {
        String[] files = context.fileList();

        for (String file : files) {
            if (file.equals(filename)) return true;
        }
        return false;
    }

    public static void deleteDirectory(File dir) {
        if (!dir.exists() || !dir.isDirectory()) return;

        File[] files = dir.listFiles();
        if (files != null) {
            for (File aFile : files) {
                if (aFile.isDirectory()) deleteDirectory(aFile);
                else deleteFile(aFile);
            }
        }
        deleteFile(dir);
    }

    public static void deleteFile(File file) {
        if (file.exists() && !file.delete()) {
            Logger.warn("Unable to delete file: {}", file.getAbsolutePath());
        }
    }

    public static boolean createFile(File file) {

        try {
            //Create file
            boolean fileCreatedFlag = file.createNewFile();
            if (!fileCreatedFlag) {
                Logger.error("Unable to create file. File = {}", file.getPath());
                return false;
            }
            else {
                return true;
            }
        } catch (IOException e) {
            Logger.error(e, "Error creating temp log file. File = {}", file.getPath());
            return false;
        }
    }

    public static FileTime getFileCreationTime(File file) {
        FileTime fileCreationTime;
        try {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            fileCreationTime = attrs.creationTime();
        } catch (IOException e) {
            fileCreationTime = FileTime.fromMillis(0);
        }
        return fileCreationTime;
    }
}
