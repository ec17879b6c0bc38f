/*
 * Abstract base for the NFC manager. It keeps the peer references received through setPeers, holds
 * a callback Intent and Context supplied by setCallbackIntent, and leaves initialization and all
 * HCE service control to subclasses. The static isSupported check works without any instance.
 */
package com.solrator.identityGuard.mobilesc.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.sdk.nfc.NfcServicePreferences;

public abstract class NfcManager implements ManagerInterface {
    public static final String NFC_PROCESSING = "processing_nfc";

    public static final String CREDENTIAL_ERROR = "cred_err";

    protected BluetoothManager bluetoothManager;
    protected NotificationManager notificationManager;
    protected SettingsManager settingsManager;
    protected ActivityManager activityManager;
    protected SmartCredentialManager smartCredentialManager;

    /**
     * Null until setCallbackIntent is called; it is set together with activityContextForCallback,
     * and each call replaces both.
     */
    protected Intent cbIntent;

    protected Context activityContextForCallback;
    public abstract void initialize(Context context) throws ManagerInitException ;

    /**
     * The nfcManager argument, which is this same object when called from ManagerFactory, is not
     * stored.
     */
    public void setPeers(BluetoothManager bluetoothManager,
                         SmartCredentialManager smartCredentialManager,
                         NotificationManager notificationManager,
                         SettingsManager settingsManager,
                         ActivityManager activityManager,
                         NfcManager nfcManager){
        this.bluetoothManager = bluetoothManager;
        this.smartCredentialManager = smartCredentialManager;
        this.notificationManager = notificationManager;
        this.activityManager = activityManager;
        this.settingsManager = settingsManager;
    }

    public void setCallbackIntent(Context activityContextForCallback, Intent cbIntent){
        this.cbIntent = cbIntent;
        this.activityContextForCallback = activityContextForCallback;
    }


    /**
     * Does nothing in this class.
     */
    public void startServices(Context context) {

    }


    /**
     * Static, so it can be called before the factory builds any manager; the answer comes only
     * from NfcServicePreferences.isHwSupported.
     */
    public static boolean isSupported(Context context){
        return NfcServicePreferences.isHwSupported(context);
    }

    public abstract void unSetPreferredHceService(Activity context);
    public abstract void enableService(boolean status);
    public abstract String getNFCState();
    public abstract void setAsPreferredHceService(Activity context);
    public abstract boolean startService(boolean status);
    public abstract void notifyCredentialChange();


}
