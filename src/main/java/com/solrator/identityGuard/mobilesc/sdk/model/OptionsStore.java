/*
 * Keeps application settings as string key/value pairs in a HashMap that FileUtils writes to and
 * reads from a private file. The constructor loads the table and, if that fails or no file exists,
 * starts an empty one with auto-connect off and writes it out. Every public getter and setter is
 * synchronized and goes through getStringOption or setStringOption; integers are stored as decimal
 * text, booleans as "1" or "0", and JSON arrays as their string form. Each setter writes the whole
 * table straight away, so no separate save call is needed.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import android.content.Context;
import android.media.RingtoneManager;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manages an options table used by the application to store persistent variables.
 *
 */
public class OptionsStore {

	/**
	 * Options table persisted to the options file.
	 *
	 */
	private static class OptionsTable extends HashMap<String, String> {
		private static final long serialVersionUID = 4731918335813173942L;

		/**
		 * Calls super with default capacity.
		 */
		OptionsTable()
		{
			super(16);
		}
	}

	private static final String LOG_TAG = OptionsStore.class.getSimpleName();

	/**
	 * File name used for both reading and writing, also handed out by getOptionsStorageFileName.
	 */
	private static final String OPTIONS_STORE = "options_file";

	/**
	 * Keys under which each option is stored; changing a key string leaves values saved under the
	 * old key unread, so the option falls back to its default.
	 */
	private static final String CURRENT_SMART_CREDENTIAL_SERIAL_NUMBER_PREF = "CURRENT_SCID";

	private static final String DEFAULT_SMART_CREDENTIAL_SERIAL_NUMBER_PREF = "DEFAULT_SCID";
    private static final String PIN_IDENTITY_MAP_PREF = "PIN_IDENTITY_MAP";
	private static final String PAIRED_BT_DEVICES_PREF = "BT_PAIRED_DEVICES";
	private static final String AUTO_CONNECT_BT_DEVICE = "AUTOCONNECT_DEV"; 
	private static final String AUTO_CONNECT_SMART_CREDENTIAL_SERIAL_NUMBER = "AUTOCONNECT_SCID";
	private static final String AUTO_CONNECT_SMART_CREDENTIAL = "AUTOCONNECT";
	private static final String ENABLE_LOGGING = "ENABLE_LOGGING";
	private static final String NOTIFICATION_SOUND = "NOTIFICATION_SOUND";
	private static final String NOTIFICATION_RINGTONE = "NOTIFICATION_RINGTONE";
	private static final String NOTIFICATION_VIBRATE = "NOTIFICATION_VIBRATE";
	private static final String NOTIFICATION_LED = "NOTIFICATION_LED";
	private static final String ENABLE_AUTO_CERT_RENEWAL = "ENABLE_AUTO_CERT_RENEWAL";
	private static final String REQUIRE_CONFIRMATION = "REQUIRE_CONFIRMATION";
	private static final String LAST_TAB = "LAST_TAB";
    private static final String PROXIMITY_DISCONNECT_PREF = "PROXIMITY_DISCONNECT";
	/**
	 * These two keys are public, unlike the other keys.
	 */
	public static final String FINGERPRINT_LOCK_PREF = "pref_key_fingerprint";
	public static final String FACE_RECOGNITION_LOCK_PREF = "pref_key_face";

	private Context androidContext;
	private OptionsTable options;

	public OptionsStore(Context context) {
		androidContext = context;

		ThreadLogger.logInfo(LOG_TAG, "Unserializing smart credential options.");
		try {
			// If the file holds some other type the cast fails, the generic catch logs it, and
			// options stays null so a fresh table replaces it.
			this.options = (OptionsTable) FileUtils.readObjectFromFile(this.androidContext, OPTIONS_STORE);
		} catch (FileNotFoundException fnf) {
            // A missing file is the normal first-run case, so it is logged as info only.
            ThreadLogger.logInfo(LOG_TAG, "Smart credential options data file not found. Creating an initial one.");
		} catch (Exception ex) {
			ThreadLogger.logErrorArgs(LOG_TAG, "Problem reading smart credential options data file: {}", ex.getMessage());
		}

		// If could not restore the options, build a new one from scratch
		if (this.options == null) {
			// The table must exist before setAutoConnect, since setStringOption writes into it;
			// setAutoConnect already saves, and saveOptions writes the same table again.
			this.options = new OptionsTable();
			setAutoConnect(false);
			saveOptions();
		}
	}

	public static String getOptionsStorageFileName() {
		return OPTIONS_STORE;
	}
	
	/**
	 * Decodes the list of paired Bluetooth devices. This bluetooth devices contain any user-friendly
	 * naming that has been applied.
	 * @return the list of paired Bluetooth devices
	 */
	public synchronized List<NamedBluetoothDevice> decodeBTPairedDevices() {
		// Yields an empty list rather than null when the option is missing or not valid JSON,
		// because getJsonArrayOption returns null and decode turns null into an empty collection.
		return NamedBluetoothDevice.decode(getBTPairedDevices());
	}

    public synchronized Set<IdentityPinMap> decodeIdentityPinEntries() {
        return IdentityPinMap.decode(getPinIdentityEntries());
    }

    public synchronized Set<ProximityDisconnect> decodeProximityDisconnect() {
        return ProximityDisconnect.decode(getProximityDisconnect());
    }

	/**
	 * Returns the stored auto-connect device.
	 * @return the auto-connect device, or null if none is set
	 */
	public synchronized String getAutoConnectDevice() {
		return getStringOption(AUTO_CONNECT_BT_DEVICE, null);
	}

	public synchronized String getAutoConnectIdentity() {
		return getStringOption(AUTO_CONNECT_SMART_CREDENTIAL_SERIAL_NUMBER, null);
	}

	/**
	 * Returns the list of paired Bluetooth devices. This bluetooth devices contain any user-friendly
	 * naming that has been applied.
	 * @return the JSON array of paired Bluetooth devices
	 */
	public synchronized JSONArray getBTPairedDevices() {
		return getJsonArrayOption(PAIRED_BT_DEVICES_PREF);
	}

	public synchronized String getCurrentSmartCredentialSerialNumber() {
		return getStringOption(CURRENT_SMART_CREDENTIAL_SERIAL_NUMBER_PREF, null);
	}

	public synchronized String getDefaultSmartCredentialSerialNumber() {
		return getStringOption(DEFAULT_SMART_CREDENTIAL_SERIAL_NUMBER_PREF, null);
	}

	public synchronized boolean getFaceAuthPreference() {
		// Only a stored "1" counts as true; a missing key reads as 0, so the preference starts
		// off.
		return getIntOption(FACE_RECOGNITION_LOCK_PREF, 0) == 1;
	}

	public synchronized boolean getFingerprintStatusPreference() {
		return getIntOption(FINGERPRINT_LOCK_PREF, 0) == 1;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on stored text that is not a number, and it is
	 * not caught here. For boolean options only 1 is true, so a stored "2" reads as false.
	 */
	private int getIntOption(String key, int defaultVal) {
		String valueStr = getStringOption(key, null);
		return valueStr != null ? Integer.parseInt(valueStr) : defaultVal;
	}

	/**
	 * Returns the last tab selected.
	 * @return last tab selected
	 */
	public synchronized int getLastTab() {
		return getIntOption(LAST_TAB, 0);
	}

	/**
	 * When nothing is stored, the default is the device's notification sound URI as text, looked
	 * up on every call.
	 */
	public synchronized String getNotificationRingtone() {
		// The default value is the device default notification ringtone
		return getStringOption(NOTIFICATION_RINGTONE, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
	}

    public synchronized JSONArray getPinIdentityEntries() {
        return getJsonArrayOption(PIN_IDENTITY_MAP_PREF);
    }

    public synchronized JSONArray getProximityDisconnect() {
        return getJsonArrayOption(PROXIMITY_DISCONNECT_PREF);
    }

    /**
     * Returns null both when the key is absent and when the stored text does not parse as a JSON
     * array; only the parse failure is logged.
     */
    private JSONArray getJsonArrayOption(String key) {
        String btPairedDevicesStr = getStringOption(key, null);
        if (btPairedDevicesStr != null) {
            try {
                return new JSONArray(btPairedDevicesStr);
            } catch (JSONException jsonex) {
                ThreadLogger.logErrorArgs(LOG_TAG, "Unable to retrieve JSONArray for option: {}", key);
                return null;
            }
        }
        return null;
    }

    /**
     * Not synchronized itself; it is reached from synchronized methods or the constructor, which
     * hold or need no lock. Because setStringOption removes keys for null values, the map never
     * holds null, so a null from get always means the option is unset.
     */
    private String getStringOption(String key, String defaultVal) {
		String obj = options.get(key);
		return obj != null ? obj : defaultVal;
	}

	public synchronized boolean isAutoCertRenewalEnabled() {
		return (this.getIntOption(ENABLE_AUTO_CERT_RENEWAL, 0) == 1);
	}

	/**
	 * Returns the auto-connect setting.
	 * @return true if the device will attempt to auto-connect when launched, false if it will not
	 */
	public synchronized boolean isAutoConnect() {
		return (this.getIntOption(AUTO_CONNECT_SMART_CREDENTIAL, 0) == 1);
	}

	public synchronized boolean isLoggingEnabled() {
		// Logging, the notification options and confirmation default to enabled (1) when never
		// set, while auto-connect, certificate renewal, face and fingerprint default to off (0).
		return (this.getIntOption(ENABLE_LOGGING, 1) == 1);
	}

	public synchronized boolean isNotificationLedEnabled() {
		return (this.getIntOption(NOTIFICATION_LED, 1) == 1);
	}

	public synchronized boolean isNotificationSoundEnabled() {
		return (this.getIntOption(NOTIFICATION_SOUND, 1) == 1);
	}

	public synchronized boolean isNotificationVibrateEnabled() {
		return (this.getIntOption(NOTIFICATION_VIBRATE, 1) == 1);
	}
	
	public synchronized boolean isRequireConfirmation() {
		return (this.getIntOption(REQUIRE_CONFIRMATION, 1) == 1);
	}

	/**
	 * A failed write is only logged: the in-memory value keeps the change while the file keeps the
	 * old one, so the change is lost on restart unless a later save succeeds.
	 */
	private void saveOptions() {
		try {
			FileUtils.writeObjectToFile(this.androidContext, OPTIONS_STORE, this.options);
		} catch (Exception ex) {
			ThreadLogger.logErrorArgs(LOG_TAG, "Unable to store smart credential options: {}", ex.getMessage());
		}
	}

    public synchronized void setAutoCertRenewalEnabled(boolean autoRenewalOn) {
        setIntOption(ENABLE_AUTO_CERT_RENEWAL, autoRenewalOn ? 1 : 0);
    }

	/**
	 * Sets the Auto Connect setting. This will not, on its own, initiate an automatic
	 * connection.
	 * @param autoConnect
	 */
	public synchronized void setAutoConnect(boolean autoConnect) { setIntOption(AUTO_CONNECT_SMART_CREDENTIAL, autoConnect ? 1 : 0); }
	
	/**
	 * Passing null removes the stored device, after which the getter returns null again.
	 */
	public synchronized void setAutoConnectDevice(String checkAutoConnect) {
		setStringOption(AUTO_CONNECT_BT_DEVICE, checkAutoConnect);
	}

	public synchronized void setAutoConnectIdentity(String checkAutoConnectIdentity) {
		setStringOption(AUTO_CONNECT_SMART_CREDENTIAL_SERIAL_NUMBER, checkAutoConnectIdentity);
	}

	public synchronized void setBTPairedDevices(JSONArray btPairedDevices) {
		setJsonArrayOption(PAIRED_BT_DEVICES_PREF, btPairedDevices);
	}

	public synchronized void setCurrentSmartCredentialSerialNumber(String currentSCID) {
		this.setStringOption(CURRENT_SMART_CREDENTIAL_SERIAL_NUMBER_PREF, currentSCID);
	}

	public synchronized void setDefaultSmartCredentialSerialNumber(String defaultSCID) {
		this.setStringOption(DEFAULT_SMART_CREDENTIAL_SERIAL_NUMBER_PREF, defaultSCID);
	}

	public synchronized void setFaceAuthPreference(boolean value){
		this.setIntOption(FACE_RECOGNITION_LOCK_PREF, value ? 1 : 0);
	}

	public synchronized void setFingerprintStatusPreference(boolean status){
		this.setIntOption(FINGERPRINT_LOCK_PREF, status ? 1 : 0);
	}

	private void setIntOption(String key, int value) {
		setStringOption(key, Integer.toString(value));
	}

	/**
	 * Sets the last selected tab.
	 * @param lastTab last tab selected
	 */
	public synchronized void setLastTab(int lastTab) {
		// Any int is stored as given, with no range check.
		setIntOption(LAST_TAB, lastTab);
	}

	public synchronized void setLoggingEnabled(boolean loggingEnabled) {
		setIntOption(ENABLE_LOGGING, loggingEnabled ? 1 : 0);
	}

	public synchronized void setNotificationLedEnabled(boolean ledEnabled) {
		setIntOption(NOTIFICATION_LED, ledEnabled ? 1 : 0);
	}

	public synchronized void setNotificationRingtone(String ringtone) {
		setStringOption(NOTIFICATION_RINGTONE, ringtone);
	}

	public synchronized void setNotificationSoundEnabled(boolean soundEnabled) {
		setIntOption(NOTIFICATION_SOUND, soundEnabled ? 1 : 0);
	}

	public synchronized void setNotificationVibrateEnabled(boolean vibrateEnabled) {
		setIntOption(NOTIFICATION_VIBRATE, vibrateEnabled ? 1 : 0);
	}

    public synchronized void setPinIdentityEntry(JSONArray pinIdentityEntries) {
        setJsonArrayOption(PIN_IDENTITY_MAP_PREF, pinIdentityEntries);
    }

    public synchronized void setProximityDisconnect(JSONArray values) {
        setJsonArrayOption(PROXIMITY_DISCONNECT_PREF, values);
    }

    private void setJsonArrayOption(String key, JSONArray values) {
        // A null array throws NullPointerException here, before the table changes or anything is
        // saved.
        setStringOption(key, values.toString());
    }

    public synchronized void setRequireConfirmation(boolean requireConfirmation) {
		setIntOption(REQUIRE_CONFIRMATION, requireConfirmation ? 1 : 0);
	}

	/**
	 * A null value deletes the key so the matching getter returns its default; the file is
	 * rewritten after both puts and removals.
	 */
	private void setStringOption(String key, String value) {
		if (value == null) {
			options.remove(key);
		} else {
			options.put(key, value);
		}

		saveOptions();
	}

}
