/*
 * Persists the app's user settings across two stores: the SDK OptionsStore obtained from
 * DataStore, and a PersistentAppData key-value store for app-only preferences such as
 * auto-connect, NFC and per-device proximity thresholds. initialize must run first, since the
 * accessors read the fields it sets. Settings that refer to a smart credential are stored by
 * serial number but exposed by credential name, with SmartCredentialManager translating in each
 * direction. Face and fingerprint unlock share one encoded set of serial-to-PIN-id entries, and
 * each is switched on or off by a custom flag saved on the credential itself. Paired Bluetooth
 * devices are kept as an encoded list that each change decodes, edits and writes back whole.
 */
package com.solrator.identityGuard.mobilesc.managers.impl;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.IdentityPinMap;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.model.ProximityDisconnect;
import com.solrator.identityGuard.mobilesc.util.PersistentAppData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tinylog.Logger;

public class SettingsManagerImpl extends SettingsManager {

    /**
     * Used as the context when credentials are saved after their face or fingerprint flag changes.
     */
    Context ctx;

    PersistentAppData appDataStore;
    OptionsStore optionsStore;
    EntBTSessionOptions btOptionsStore;


    /**
     * Must be called before any other method. DataStore.init runs before the store getters; if
     * they throw InitializationException the trace is printed and the options fields stay null,
     * but appDataStore is still created, so the preference methods keep working.
     */
    public void initialize(final Context inCtx) throws ManagerInitException {
        Logger.debug("Initializing a manager");
        ctx = inCtx;
        DataStore.init(ctx);
        try {
            optionsStore = DataStore.getOptionsStore();
            btOptionsStore = DataStore.getBTOptionsStore();
        } catch (InitializationException e) {
            e.printStackTrace();
        }
        appDataStore = new PersistentAppData();
    }
    
    /**
     * Copies the serial of the credential whose name is saved as the auto-connect preference into
     * OptionsStore; does nothing when optionsStore is null or no credential has that name.
     */
    public void updateAutoConnectSmartCardSerialNumber() {
    	SmartCredential sc = getSmartCredentialManager().getSmartCredentialByName(getAutoConnectSmartCredentialName());
        if(optionsStore != null && sc != null) {
        	Logger.info("Updating auto-connect smart credential with serial number {}", sc.getSerialNumber());
        	optionsStore.setAutoConnectIdentity(sc.getSerialNumber());
        }
    }


    public boolean isLoggingEnabled() {
        return optionsStore.isLoggingEnabled();
    }

    public void setLoggingEnabled(boolean flag) {
        optionsStore.setLoggingEnabled(flag);
    }


    public boolean isAutoCertRenewalEnabled() {
        return optionsStore.isAutoCertRenewalEnabled();
    }

    public void setAutoCertRenewalEnabled(boolean flag) {
        optionsStore.setAutoCertRenewalEnabled(flag);
    }


    public boolean isConfirmationRequired() {
        return optionsStore.isRequireConfirmation();
    }

    public void setConfirmationRequired(boolean flag) {
        optionsStore.setRequireConfirmation(flag);
    }


    public boolean isSoundNotificationEnabled() {
        return optionsStore.isNotificationSoundEnabled();
    }

    public void setSoundNotificationEnabled(boolean flag) {
        optionsStore.setNotificationSoundEnabled(flag);
    }


    public String getNotificationRingtone() {
        return optionsStore.getNotificationRingtone();
    }

    public void setNotificationRingtone(String uri) {
        optionsStore.setNotificationRingtone(uri);
    }


    public boolean isVibrateNotificationEnabled() {
        return optionsStore.isNotificationVibrateEnabled();
    }

    public void setVibrateNotificationEnabled(boolean flag) {
        optionsStore.setNotificationVibrateEnabled(flag);
    }


    public boolean isLedNotificationEnabled() {
        return optionsStore.isNotificationLedEnabled();
    }

    public void setLedNotificationEnabled(boolean flag) {
        optionsStore.setNotificationLedEnabled(flag);
    }



    /**
     * Builds a device-name-to-RSSI map from the proximity entries decoded out of OptionsStore, not
     * from the per-device values that setProximityDisconnectValue writes to appDataStore. An empty
     * set gives an empty map; if two entries share a name, the one the set iteration reaches last
     * wins.
     */
    public Map<String, Integer> getAllStoreRSSIValues(){
    	Set<ProximityDisconnect> allStoredRSSIValues = optionsStore.decodeProximityDisconnect();

        Map<String, Integer> keyMap = new HashMap<>();

        for(ProximityDisconnect proximityDisconnect : allStoredRSSIValues) {
            keyMap.put(proximityDisconnect.getName(), proximityDisconnect.getRssi());
        }

        return keyMap;
    }


    //
    // Preferences
    //
    public boolean isAutoConnectEnabled() {
        // The preferences below live in appDataStore under fixed string keys, so each setter and
        // its getter must use the same key.
        return appDataStore.getBoolean("acde");
    }

    public void setAutoConnectEnabled(boolean flag) {
        appDataStore.put("acde", Boolean.valueOf(flag));
    }


    public String getNotificationDays() {
        return appDataStore.getString("adand");
    }

    public void setNotificationDays(String days) {
        appDataStore.put("adand", days);
    }


    /**
     * Translates the stored default serial back to a credential name, returning null when no known
     * credential has that serial.
     */
    public String getDefaultIdentity() {
    	String serial = optionsStore.getDefaultSmartCredentialSerialNumber();
    	SmartCredential sc = getSmartCredentialManager().getSmartCredentialBySerial(serial);
    	if(sc != null) {
    		return (sc == null ? null : sc.getName());
    	}
    	return null;
    }

    /**
     * The argument is looked up as a credential name and only its serial is stored; it must match
     * an existing credential, because the lookup result is dereferenced without a null check.
     */
    public void setDefaultIdentity(String guid) {
    	SmartCredential sc = getSmartCredentialManager().getSmartCredentialByName(guid);
        optionsStore.setDefaultSmartCredentialSerialNumber(sc.getSerialNumber());
    }


    private SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }


    public boolean isNfcEnabled() {
        return appDataStore.getBoolean("nfcenabled");
    }

    public void setNfcEnabled(boolean flag) {
        appDataStore.put("nfcenabled", Boolean.valueOf(flag));
    }

    /**
     * Same name-to-serial translation as setDefaultIdentity, applied to the current credential.
     */
    public void setCurrentSmartCredentialName(String sccName) {
    	SmartCredential sc = getSmartCredentialManager().getSmartCredentialByName(sccName);
        optionsStore.setCurrentSmartCredentialSerialNumber(sc.getSerialNumber());
    }

    /**
     * Returns null when the stored serial matches no known credential.
     */
    public String getCurrentSmartCredentialName() {
    	String serial = optionsStore.getCurrentSmartCredentialSerialNumber();
        SmartCredential sc = getSmartCredentialManager().getSmartCredentialBySerial(serial);
        return (sc == null ? null : sc.getName());
    }

    public void setAutoConnectSmartCredentialName(String sccName) {
    	appDataStore.put("adacscname", sccName);
    }

    public String getAutoConnectSmartCredentialName() {
        return appDataStore.getString("adacscname");
    }

    public String getAutoConnectDeviceName() {
        return appDataStore.getString("adacdn");
    }

    public void setAutoConnectDeviceName(String deviceName) {
        appDataStore.put("adacdn", deviceName);
    }

    /**
     * Thresholds are keyed by "proxdis_" plus the device name, so devices with the same name share
     * one value; a null device or name is ignored.
     */
    public void setProximityDisconnectValue(NamedBluetoothDevice device, int rssi) {
    	if(device != null && device.getName() != null) {
        	appDataStore.put("proxdis_" + device.getName(), rssi);
    	}
    }

    public void removeProximityDisconnect(String deviceName) {
        appDataStore.remove("proxdis_" + deviceName);
    }

    /**
     * Returns 0 for a null device or device name without reading the store.
     */
    public int getProximityDisconnectValue(NamedBluetoothDevice device) {
    	if(device != null && device.getName() != null) {
    		return appDataStore.getInteger("proxdis_" + device.getName());
    	}
    	return 0;
    }

	@Override
	public boolean isFaceAuthEnabled(SmartCredential sc) {
		try {
			// Enabled only when a PIN id is mapped to this credential's serial and its face custom
			// flag is true; an IdentityGuardSCException from these lookups is logged and reported
			// as disabled.
			return(getIdentityPinMapForFaceAuth(sc.getSerialNumber()) != null) && (Boolean) sc.getCustomValue("zaldedor_auth_enabled");
		} catch (IdentityGuardSCException e) {
			Logger.error(e.getMessage());
			return false;
		}
	}
	
	@Override
	public void setIdentityPinMapForFaceAuth(SmartCredential sc, String pinId) {
        // Appends without first removing an existing entry for this serial, unlike
        // updateIdentityPinMapForFaceAuth; the whole set is re-encoded and written back before the
        // flag is set and the credential saved.
        Set<IdentityPinMap> pinMaps = optionsStore.decodeIdentityPinEntries();
        pinMaps.add(new IdentityPinMap(sc.getSerialNumber(), pinId));
        optionsStore.setPinIdentityEntry(IdentityPinMap.encode(pinMaps));
        sc.setCustomValue("zaldedor_auth_enabled", true);
        sc.save(ctx);
	}
	
	@Override
	public void updateIdentityPinMapForFaceAuth(String guid, String pinId) {
        // Drops every entry whose serial matches guid ignoring case, then adds the new one,
        // leaving a single entry for that serial. Because fingerprint lookups read the same entry
        // set, this also replaces the PIN id they return for that serial; the face flag is not
        // touched.
        Set<IdentityPinMap> pinMaps = optionsStore.decodeIdentityPinEntries();

        Iterator<IdentityPinMap> it = pinMaps.iterator();
        while(it.hasNext()) {
        	IdentityPinMap pinEntry = it.next();
        	if(pinEntry.getIdentitySerial().equalsIgnoreCase(guid)) {
        		it.remove();
        	}
        }

        pinMaps.add(new IdentityPinMap(guid, pinId));
        optionsStore.setPinIdentityEntry(IdentityPinMap.encode(pinMaps));
	}
	
	@Override
	public void removeIdentityPinMapForFaceAuth(SmartCredential sc) {
		// Only clears the face flag; the PIN entry stays in OptionsStore, so isFaceAuthEnabled
		// turns false through the flag alone.
		sc.setCustomValue("zaldedor_auth_enabled", false);
		sc.save(ctx);
	}
	
	@Override
	public String getIdentityPinMapForFaceAuth(String guid) {
        // Returns the PIN id of the first entry whose serial equals guid ignoring case, so "AB12"
        // matches a stored "ab12"; null when none matches.
        Set<IdentityPinMap> pinMaps = optionsStore.decodeIdentityPinEntries();

        String pinId = null;
        for(IdentityPinMap pinEntry : pinMaps) {
        	if(pinEntry.getIdentitySerial().equalsIgnoreCase(guid)) {
        		pinId = pinEntry.getIdentityPin();
        		break;
        	}
        }
        return pinId;
	}

	@Override
	public boolean isFingerPrintAuthEnabled(SmartCredential sc) {
		try {
			// Same rule as isFaceAuthEnabled with the fingerprint flag; because both read one
			// entry set, a PIN mapped for face unlock also satisfies this check.
			return(getIdentityPinMapForFingerPrintAuth(sc.getSerialNumber()) != null) && (Boolean) sc.getCustomValue("fingerprint_auth_enabled");
		} catch (IdentityGuardSCException e) {
			Logger.error(e.getMessage());
			return false;
		}
	}

	@Override
	public void updateIdentityPinMapForFingerPrintAuth(String guid,
			String pinId) {
        // Same replace-then-add steps as updateIdentityPinMapForFaceAuth, on the same shared entry
        // set.
        Set<IdentityPinMap> pinMaps = optionsStore.decodeIdentityPinEntries();

        Iterator<IdentityPinMap> it = pinMaps.iterator();
        while(it.hasNext()) {
          	IdentityPinMap pinEntry = it.next();
           	if(pinEntry.getIdentitySerial().equalsIgnoreCase(guid)) {
           		it.remove();
           	}
        }

        pinMaps.add(new IdentityPinMap(guid, pinId));
        optionsStore.setPinIdentityEntry(IdentityPinMap.encode(pinMaps));
	}

	@Override
	public void removeIdentityPinMapForFingerPrintAuth(SmartCredential sc) {
		// Clears only the fingerprint flag, leaving the shared PIN entry in place for face unlock.
		sc.setCustomValue("fingerprint_auth_enabled", false);
		sc.save(ctx);
	}

	@Override
	public String getIdentityPinMapForFingerPrintAuth(String guid) {
        // Same lookup as getIdentityPinMapForFaceAuth over the same entries.
        Set<IdentityPinMap> pinMaps = optionsStore.decodeIdentityPinEntries();

        String pinId = null;
        for(IdentityPinMap pinEntry : pinMaps) {
        	if(pinEntry.getIdentitySerial().equalsIgnoreCase(guid)) {
        		pinId = pinEntry.getIdentityPin();
        		break;
        	}
        }
        return pinId;
	}

	@Override
	public void setIdentityPinMapForFingerPrintAuth(SmartCredential sc,	String pinId) {
        // Adds to the shared set without removing an existing entry for the serial, then sets the
        // fingerprint flag and saves the credential.
        Set<IdentityPinMap> pinMaps = optionsStore.decodeIdentityPinEntries();
        pinMaps.add(new IdentityPinMap(sc.getSerialNumber(), pinId));
        optionsStore.setPinIdentityEntry(IdentityPinMap.encode(pinMaps));
        sc.setCustomValue("fingerprint_auth_enabled", true);
        sc.save(ctx);
	}

	@Override
	public List<NamedBluetoothDevice> getBTDevices() {
		// Returns null rather than an empty list if decoding throws, so callers must check for
		// null.
		List<NamedBluetoothDevice> devices = null;
        try {
			devices = optionsStore.decodeBTPairedDevices();
		} catch (Exception e) {
			Logger.error("SDK Initialization Exception", e);
		}
		return devices;
	}

	@Override
	public boolean isDeviceInStore(String deviceName) {
		boolean isPresent = false;
        try {
        	// Name matching here is case-sensitive, while removeBTDevice ignores case; a decode
        	// failure is logged and reported as not present.
        	List<NamedBluetoothDevice> devices = optionsStore.decodeBTPairedDevices();
            for (NamedBluetoothDevice device : devices) {
                if (device.getName().equals(deviceName)) {
                	Logger.info("Device: {} is already in store. Skipping", deviceName);
                    isPresent = true;
                    break;
                }
            }
		} catch (Exception e) {
			Logger.error("SDK Initialization Exception", e);
		}
		return isPresent;
	}

	@Override
	public void addBTDevice(NamedBluetoothDevice device) {
        try {
        	// The list is decoded here and again inside isDeviceInStore; it is re-encoded and
        	// written only when the name is new, so a device with an existing name is never stored
        	// a second time.
        	List<NamedBluetoothDevice> devices = optionsStore.decodeBTPairedDevices();
        	if(!isDeviceInStore(device.getName())) {
		        devices.add(device);
	            optionsStore.setBTPairedDevices(NamedBluetoothDevice.encode(devices));
            }
		} catch (Exception e) {
			Logger.error("SDK Initialization Exception", e);
		}
	}

	@Override
	public void removeBTDevice(String name) {
		try {
            List<NamedBluetoothDevice> devices = optionsStore.decodeBTPairedDevices();
            Iterator<NamedBluetoothDevice> it = devices.iterator();
            while(it.hasNext()) {
            	NamedBluetoothDevice deviceToRemove = it.next();
            	// Removes every device whose name matches ignoring case, then writes the list back
            	// even when nothing matched.
            	if(deviceToRemove.getName().equalsIgnoreCase(name)) {
            		it.remove();
            	}
            }
            optionsStore.setBTPairedDevices(NamedBluetoothDevice.encode(devices));
		} catch (Exception e) {
			Logger.error("SDK Initialization Exception", e);
		}
	}
}
