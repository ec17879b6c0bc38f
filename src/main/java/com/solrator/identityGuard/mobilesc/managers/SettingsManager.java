/*
 * Abstract contract for the app's stored settings. It covers Bluetooth devices,
 * proximity-disconnect signal levels, auto-connect, notification sound, vibration and LED,
 * logging, NFC, confirmation, default identity, and the per-credential PIN maps used for
 * fingerprint and face authorization. It provides short storage key constants for subclasses and
 * keeps four peer references from setPeers. Every accessor is abstract, so how values are stored
 * is decided by subclasses.
 */
package com.solrator.identityGuard.mobilesc.managers;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.util.List;
import java.util.Map;

public abstract class SettingsManager implements ManagerInterface {
	/**
	 * Short key strings available to subclasses for storing values; changing one makes values
	 * saved under the old key unreachable.
	 */
	protected static final String APP_DATA_AUTO_CONNECT_DEVICE_ENABLED = "acde";
	protected static final String APP_DATA_AUTO_CONNECT_DEVICE_NAME = "adacdn";
	protected static final String APP_DATA_AUTO_CONNECT_SC_NAME = "adacscname";
	protected static final String APP_DATA_DEFAULT_IDENTITY = "adadi";
	protected static final String APP_DATA_NOTIFY_DAYS = "adand";
	protected static final String APP_DATA_SC_NAME = "adscname";
	/**
	 * Unlike the other keys this one is a prefix, so it names a family of entries rather than a
	 * single one.
	 */
	protected static final String APP_DATA_PROXIMITY_DISCONNECT_PREFIX = "proxdis_";
	protected static final String APP_DATA_NFC_ENABLED = "nfcenabled";


	protected BluetoothManager bluetoothManager;
	protected SmartCredentialManager smartCredentialManager;
	protected NotificationManager notificationManager;
	protected ActivityManager activityManager;

	public abstract void initialize(Context ctx) throws ManagerInitException;
	
	/**
	 * The settingsManager and nfcManager arguments are not stored, so subclasses get no NFC peer
	 * from here.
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
	}

	/**
	 * Does nothing by default.
	 */
	public void startServices(Context ctx) {}
	
	/* BTDevice related stuff */
	public abstract void addBTDevice(NamedBluetoothDevice device);
	public abstract List<NamedBluetoothDevice> getBTDevices();
	public abstract void removeBTDevice(String deviceName);

    /* NFC Related Stuff */

    /**
     * Retrieves the nfc enable setting.
     */
    public abstract boolean isNfcEnabled();

    public abstract void setNfcEnabled(boolean enabled);
	
	/* Disconnect from bluetooth proximity */
	public abstract int getProximityDisconnectValue(NamedBluetoothDevice device);
	public abstract void setProximityDisconnectValue(NamedBluetoothDevice device, int rssi);
	public abstract void removeProximityDisconnect(String deviceName);
	
	/* Logging stuff */
	public abstract boolean isLoggingEnabled();
	public abstract void setLoggingEnabled(boolean loggingEnabled);
	
	
	/* Auto Connect Stuff */
	public abstract boolean isAutoConnectEnabled();
	public abstract void setAutoConnectEnabled(boolean enabledValue);
	public abstract void setAutoConnectSmartCredentialName(String autoConnectSmartCredentialName);
	public abstract String getAutoConnectSmartCredentialName();
	public abstract void updateAutoConnectSmartCardSerialNumber();
	public abstract void setAutoConnectDeviceName(String autoConnectDeviceName);
	public abstract String getAutoConnectDeviceName();

	

	/* Vibrate Stuff */
	public abstract void setVibrateNotificationEnabled(boolean vibrateEnabled);
	public abstract boolean isVibrateNotificationEnabled();
	
	/* Sound notification */
	public abstract void setNotificationRingtone(String ringTone);
	public abstract String getNotificationRingtone();
	public abstract boolean isSoundNotificationEnabled();
	public abstract void setSoundNotificationEnabled(boolean notificationEnabled);

	
	/* RSSI */
	public abstract boolean isDeviceInStore(String advertiseAddress);
	public abstract Map<String, Integer> getAllStoreRSSIValues();
	
	
	/***Led Notification ***/
	public abstract void setLedNotificationEnabled(boolean ledNotificationEnabled);
	public abstract boolean isLedNotificationEnabled();
	
	
	/***Notification Days ***/
	public abstract void setNotificationDays(String numberOfDays);
	public abstract String getNotificationDays();
	
	
	/***Auto cert renewal**/
	public abstract boolean isAutoCertRenewalEnabled();
	public abstract void setAutoCertRenewalEnabled(boolean autoCertRenewalEnabled);
	
	
	/***Require confirmation before taking an action**/
	public abstract void setConfirmationRequired(boolean enabled);
	public abstract boolean isConfirmationRequired();
	
	
	/**Default SC user store preference**/
	public abstract void setDefaultIdentity(String defaultIdentity);
	public abstract String getDefaultIdentity();
	public abstract void setCurrentSmartCredentialName(String smartCredentialName) ;
	public abstract String getCurrentSmartCredentialName();
	
	
	/*** Make the identity pin map for fingerprint authorization**/
	public abstract boolean isFingerPrintAuthEnabled(SmartCredential sc);
	/**
	 * Setting and removing take a SmartCredential, but lookup takes an identity String and update
	 * takes old and new key Strings.
	 */
	public abstract void setIdentityPinMapForFingerPrintAuth(SmartCredential sc,String encPin);
	public abstract void updateIdentityPinMapForFingerPrintAuth(String oldKey, String newKey);
	public abstract void removeIdentityPinMapForFingerPrintAuth(SmartCredential sc);
	public abstract String getIdentityPinMapForFingerPrintAuth(String identity);

	
	/*** Make identity pin map for Face Recognition authorization**/
	public abstract boolean isFaceAuthEnabled(SmartCredential sc);
	/**
	 * Same parameter shapes as the fingerprint methods above, applied to face authorization.
	 */
	public abstract void setIdentityPinMapForFaceAuth(SmartCredential sc,String encPin);
	public abstract void updateIdentityPinMapForFaceAuth(String oldKey, String newKey);
	public abstract void removeIdentityPinMapForFaceAuth(SmartCredential sc);
	public abstract String getIdentityPinMapForFaceAuth(String identity);
	
}
