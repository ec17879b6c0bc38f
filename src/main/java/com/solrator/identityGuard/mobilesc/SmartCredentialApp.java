/*
 * Sets up process-wide state when Android creates the application. It configures logging, records
 * device details, and initializes Firebase and the smart credential SDK with its storage file,
 * version and background notification texts. It then fetches each manager from ManagerFactory and
 * starts its services. Only after that is the static instance stored, so getInstance and the
 * manager getters are usable once onCreate has passed that point; before it, getInstance throws
 * IllegalStateException. Last, it installs CustomExceptionHandler as the default handler, chained
 * to the previous one, and loads the face recognition license, whose failure is logged without
 * stopping startup.
 */
package com.solrator.identityGuard.mobilesc;

import android.app.Application;
import android.content.pm.PackageManager;

import com.solrator.identityGuard.mobilesc.facerecognition.zaldedorLicense.LicenseManager;
import com.solrator.identityGuard.mobilesc.logger.LogManager;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.AuthorizeBrowserManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.ManagerFactory;
import com.solrator.identityGuard.mobilesc.managers.NfcManager;
import com.solrator.identityGuard.mobilesc.managers.NotificationManager;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialNotificationManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.util.Utils;
import com.google.firebase.FirebaseApp;

import org.tinylog.Level;
import org.tinylog.Logger;

/**
 * This is the first initialization point of the application
 *
 * <p>
 * It hooks onto the lifecyle of the application itself, and thus can be
 * trusted as a entry point in to the application.
 *
 * It is responsible for managing all important smart credential functions like
 * dealing with bluetooth, activities, push notifications , settings and other initializations
 */

public class SmartCredentialApp extends Application {

    /**
     * File name given to SmartCredentialStore for the saved identities; changing it points the
     * store at a different file from the one earlier runs wrote.
     */
    private final static String SC_STORAGE_FILE_NAME = "identities_list";

    public static final String APPLICATION_ID = "entrust.mobilesc";

    private BluetoothManager bluetoothManager;
    private SmartCredentialManager smartCredentialManager;
    private NotificationManager notificationManager;
    private SettingsManager settingsManager;
    private ActivityManager activityManager;
    private NfcManager nfcManager;
    private AuthorizeBrowserManager browserManager;
    /**
     * Set near the end of onCreate and never cleared; it is null until then, which checkInstance
     * turns into an IllegalStateException.
     */
    private static SmartCredentialApp instance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Configured first so every later log call in onCreate, including the device report, goes
        // through this setup at DEBUG level.
        LogManager.configureLogger(getApplicationContext(), Level.DEBUG);

        Logger.debug("Smart credential app being initialized");

        logDeviceInfo();

        FirebaseApp.initializeApp(this);

        // Initialize smart credential SDK
        SmartCredentialSDK.initialize(getApplicationContext());
        SmartCredentialStore.setSmartCredentialStorageFileName(SC_STORAGE_FILE_NAME);
        // The SDK gets the fixed string from getAppVersion, not the package versionName that
        // logDeviceInfo reports, so the two values can differ.
        SmartCredentialSDK.setApplicationVersion(getAppVersion());
        DataStore.init(getApplicationContext());

        // The shared notification manager gets its package name, texts and icon here, before
        // initializeManagers, so these values are already set when the managers' services start.
        SmartCredentialNotificationManager smartCredentialNotificationManager = SmartCredentialNotificationManager.getInstance();
        smartCredentialNotificationManager.setPackageName(getApplicationContext().getPackageName());
        smartCredentialNotificationManager.setNotificationDescription(getString(R.string.background_service_notification_content));
        smartCredentialNotificationManager.setNotificationTitle(getString(R.string.background_service_notification_title));
        smartCredentialNotificationManager.setNotificationIcon(R.drawable.entrust_notif);

        //initialize the data managers
        initializeManagers();

        // Update static instance
        instance = this;

        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Skips wrapping when the default is already a CustomExceptionHandler, so repeated
        // installs in one process do not nest handlers that would log each crash twice.
        if(!(oldHandler instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
				new CustomExceptionHandler(
					this,
					oldHandler
				)
			);
        }

        // Runs last; setZaldedorLicense catches its own exceptions, so a license failure does not
        // abort onCreate.
        setZaldedorLicense();
    }

    private String getAppVersion() {
        return "3.7.0.11.33";
    }

    private void resetPinSessions() {
    }

    /**
     * Each getter returns the field filled by initializeManagers, so all of them return null on an
     * instance whose onCreate has not run.
     */
    public BluetoothManager getBluetoothManager(){
        return bluetoothManager;
    }

    public SettingsManager getSettingsManager() {
        return this.settingsManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public SmartCredentialManager getSmartCredentialManager(){
        return smartCredentialManager;
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    public NfcManager getNfcManager() {
        return nfcManager;
    }

    public AuthorizeBrowserManager getBrowserManager() {
        return browserManager;
    }

    /**
     * Each manager is looked up by type and cast to its concrete class, so a factory that returns
     * another type for a key fails here with ClassCastException. Every manager except the
     * Bluetooth one also has startServices called with this application.
     */
    private void initializeManagers(){
        Logger.debug("initializing data managers");

        ManagerFactory managerFactory = ManagerFactory.instance(getApplicationContext());

        bluetoothManager = (BluetoothManager) managerFactory.getManager(ManagerFactory.MANAGER_TYPE.BLUETOOTH_MANAGER);

        smartCredentialManager = (SmartCredentialManager) managerFactory.getManager(ManagerFactory.MANAGER_TYPE.SMART_CREDENTIAL_MANAGER);
        smartCredentialManager.startServices(this);

        notificationManager = (NotificationManager) managerFactory.getManager(ManagerFactory.MANAGER_TYPE.NOTIFICATION_MANAGER);
        notificationManager.startServices(this);


        settingsManager = (SettingsManager) managerFactory.getManager(ManagerFactory.MANAGER_TYPE.SETTINGS_MANAGER);
        settingsManager.startServices(this);

        activityManager = (ActivityManager) managerFactory.getManager(ManagerFactory.MANAGER_TYPE.ACTIVITY_MAANAGER);
        activityManager.startServices(this);

        nfcManager = (NfcManager) managerFactory.getManager(ManagerFactory.MANAGER_TYPE.NFC_MANAGER);
        nfcManager.startServices(this);

        browserManager = (AuthorizeBrowserManager) managerFactory.getManager(ManagerFactory.MANAGER_TYPE.AUTHORIZE_BROWSER_MANAGER);
        Logger.info("Browser manager is started..");
        browserManager.startServices(this);
    }

    /**
     * Check if application is initialized
     */
    private static void checkInstance() {
        if (instance == null) throw new IllegalStateException("Application not created yet!");
    }

    /**
     * Get application instance
     */
    public static SmartCredentialApp getInstance() {
        checkInstance();
        return instance;
    }

    private void logDeviceInfo() {
        String mobileSCVersion = "?";
        try {
            // Joins versionName and versionCode; for example, 1.2 and 5 give "1.2 (5)". If the
            // package lookup fails, the placeholder "?" is logged instead.
            mobileSCVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")";
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        Logger.info("Application version:  {}", mobileSCVersion);
        // Kernel release from the JVM property, followed by the build's incremental identifier in
        // parentheses.
        Logger.info("Kernel version: {} ({})", System.getProperty("os.version"), android.os.Build.VERSION.INCREMENTAL);
        Logger.info("OS Android version: {}", android.os.Build.VERSION.RELEASE);
        Logger.info("OS Android version code: {}", Utils.getVersionName());
        Logger.info("OS API level: {}", android.os.Build.VERSION.SDK_INT);
        Logger.info("Device: {}", android.os.Build.DEVICE);
        Logger.info("Model: {} {} ({})", android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.PRODUCT);

        // The display name is rendered in US English whatever the device language, so a French
        // device locale is logged as French (France).
        String locale = java.util.Locale.getDefault().getDisplayName(java.util.Locale.US);
        Logger.info("Current language: {}", locale);
    }

    private void setZaldedorLicense() {
        final String MODULE_TAG = "App Info";
        LicenseManager licenceManager = new LicenseManager();

        // License document built as a single XML string, with a space after each tag, and passed
        // unchanged to LicenseManager.
        String originalLicense = "<license> " +
                "<data> " +
                "<packageName>com.solrator.identityGuard.mobilesc</packageName> " +
                "<dateEnd>2027-10-31</dateEnd> " +
                "<licensee>Acme Licensee</licensee> " +
                "<extraData>ZALDEDOR_LICENSE_EXTRA_DATA_PLACEHOLDER</extraData> " +
                "</data> " +
                "<signature>ZALDEDOR_LICENSE_SIGNATURE_PLACEHOLDER</signature> " +
                "</license>";
        // Any exception from setLicense is caught and only its message is logged, so startup
        // continues without the license.
        try {
            licenceManager.setLicense(getApplicationContext(), originalLicense);
        } catch (Exception ex) {
            Logger.error(MODULE_TAG, "Failed face recognition license process: {}", ex.getMessage());
        }
    }
}
