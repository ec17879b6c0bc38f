/*
 * Provides the app's settings by splitting them across two backing stores. Option flags and the
 * notification ringtone are read and written through the OptionsStore that DataStore hands out.
 * Text and flag values, such as notification days, the default identity, auto-connect names, the
 * current credential name and per-device proximity values, go into a PersistentAppData under
 * string keys. initialize must run before any accessor, because it creates both stores. The
 * Bluetooth device list, RSSI map, NFC, fingerprint and face settings keep no state here: their
 * setters do nothing and their getters return fixed null or false.
 */
package com.solrator.identityGuard.mobilesc.managers.stub;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.util.PersistentAppData;

import java.util.List;
import java.util.Map;

public class SettingsManagerStub extends SettingsManager {
    /**
     * Holds the string-keyed values: notification days, default identity, auto-connect flag and
     * names, current credential name and per-device proximity values. It is created in initialize,
     * so every accessor that reads it needs initialize first.
     */
    PersistentAppData appDataStore;
    /**
     * Backs logging, certificate renewal, confirmation and the notification sound, ringtone,
     * vibrate and LED options. It is filled in initialize from DataStore.
     */
    OptionsStore optionsStore;
    EntBTSessionOptions btOptionsStore;

    @Override
    public void initialize(Context ctx) throws ManagerInitException {
        // DataStore is initialized with the context before its store getters are called, because
        // those getters declare InitializationException and are read immediately afterwards.
        DataStore.init(ctx);

        try {
            optionsStore = DataStore.getOptionsStore();
            btOptionsStore = DataStore.getBTOptionsStore();
        } catch (InitializationException e) {
            // The failure is only printed. initialize returns normally, no ManagerInitException is
            // thrown, and any store not yet assigned keeps its previous value, which is null on a
            // first call.
            e.printStackTrace();
        }

        // This is created after the try block, so appDataStore is set even when fetching the
        // option stores failed.
        appDataStore = new PersistentAppData();
    }

    @Override
    public boolean isLoggingEnabled() {
        return optionsStore.isLoggingEnabled();
    }

    @Override
    public void setLoggingEnabled(boolean isEnabled) {
        optionsStore.setLoggingEnabled(isEnabled);
    }

    @Override
    public boolean isAutoCertRenewalEnabled() {
        return optionsStore.isAutoCertRenewalEnabled();
    }

    @Override
    public void setAutoCertRenewalEnabled(boolean isEnabled) {
        optionsStore.setAutoCertRenewalEnabled(isEnabled);
    }

    @Override
    public String getNotificationDays() {
        // Notification days are kept as a raw String, with no parsing or range check here.
        return appDataStore.getString("adand");
    }

    @Override
    public void setNotificationDays(String notificationDays) {
        appDataStore.put("adand", notificationDays);
    }

    @Override
    public String getDefaultIdentity() {
        return appDataStore.getString("adadi");
    }

    @Override
    public void setDefaultIdentity(String identityName) {
        appDataStore.put("adadi", identityName);
    }


    @Override
    public boolean isConfirmationRequired() {
        return optionsStore.isRequireConfirmation();
    }

    @Override
    public void setConfirmationRequired(boolean isConfirmationRequired) {
        optionsStore.setRequireConfirmation(isConfirmationRequired);
    }

    @Override
    public boolean isSoundNotificationEnabled() {
        return optionsStore.isNotificationSoundEnabled();
    }

    @Override
    public void setSoundNotificationEnabled(boolean isSoundNotificationEnabled) {
        optionsStore.setNotificationSoundEnabled(isSoundNotificationEnabled);
    }

    @Override
    public String getNotificationRingtone() {
        return optionsStore.getNotificationRingtone();
    }

    @Override
    public void setNotificationRingtone(String ringtone) {
        optionsStore.setNotificationRingtone(ringtone);
    }

    @Override
    public boolean isVibrateNotificationEnabled() {
        return optionsStore.isNotificationVibrateEnabled();
    }

    @Override
    public void setVibrateNotificationEnabled(boolean vibrateNotificationEnabled) {
        optionsStore.setNotificationVibrateEnabled(vibrateNotificationEnabled);
    }

    @Override
    public boolean isLedNotificationEnabled() {
        return optionsStore.isNotificationLedEnabled();
    }

    @Override
    public void setLedNotificationEnabled(boolean ledNotificationEnabled) {
        optionsStore.setNotificationLedEnabled(ledNotificationEnabled);
    }

    @Override
    public boolean isAutoConnectEnabled() {
        return appDataStore.getBoolean("acde");
    }

    @Override
    public void setAutoConnectEnabled(boolean autoConnectEnabled) {
        appDataStore.put("acde", autoConnectEnabled);
    }

    @Override
    public void setCurrentSmartCredentialName(String currentSmartCredentialName) {
        // SmartCredentialManagerStub.getCurrentSmartCredential reads this stored name back to look
        // up the current credential in the credential store.
        appDataStore.put("adscname", currentSmartCredentialName);
    }

    @Override
    public String getCurrentSmartCredentialName() {
        return appDataStore.getString("adscname");
    }

    @Override
    public void setAutoConnectSmartCredentialName(String autoConnectSmartCredentialName) {
        appDataStore.put("adacscname", autoConnectSmartCredentialName);
    }

    @Override
    public String getAutoConnectSmartCredentialName() {
        return appDataStore.getString("adacscname");
    }

    @Override
    public String getAutoConnectDeviceName() {
        return appDataStore.getString("adacdn");
    }

    @Override
    public void setAutoConnectDeviceName(String autoConnectDeviceName) {
        appDataStore.put("adacdn", autoConnectDeviceName);
    }


    @Override
    public List<NamedBluetoothDevice> getBTDevices() {
        // Returns null rather than an empty list, so callers must check before iterating.
        // addBTDevice below keeps nothing, so no device list is ever stored.
        return null;
    }

    @Override
    public void addBTDevice(NamedBluetoothDevice device) {
    }

    @Override
    public void setProximityDisconnectValue(NamedBluetoothDevice device, int proximityDisconnectValue) {
        // One value is kept per device name. A device named "Reader1" is stored under
        // "proxdis_Reader1", so two devices with the same name share one value. A null device or a
        // null name is ignored without error.
        if (device != null && device.getName() != null) {
            appDataStore.put("proxdis_" + device.getName(), proximityDisconnectValue);
        }
    }

    @Override
    public int getProximityDisconnectValue(NamedBluetoothDevice device) {
        if (device != null && device.getName() != null) {
            // Reads the same "proxdis_" plus name key that the setter writes. What comes back for
            // a name never set depends on PersistentAppData.getInteger.
            return appDataStore.getInteger("proxdis_" + device.getName());
        }
        // A null device or a null name yields 0.
        return 0;
    }

    /**
     * Does nothing, so a value saved by setProximityDisconnectValue stays stored after this call.
     */
    @Override
    public void removeProximityDisconnect(String deviceName) {

    }

    @Override
    public Map<String, Integer> getAllStoreRSSIValues() {
        // Returns null, not an empty map.
        return null;
    }

    /**
     * The NFC, fingerprint and face settings from here on keep nothing: setters are no-ops and
     * getters return false or null whatever was set.
     */
    @Override
    public boolean isNfcEnabled() {
        return false;
    }

    @Override
    public void setNfcEnabled(boolean nfcEnabled) {
    }

    @Override
    public String getIdentityPinMapForFingerPrintAuth(String identityName) {
        return null;
    }

    @Override
    public void setIdentityPinMapForFingerPrintAuth(SmartCredential smartCredential, String pin) {
    }

    @Override
    public boolean isFingerPrintAuthEnabled(SmartCredential smartCredential) {
        return false;
    }

    @Override
    public void removeIdentityPinMapForFingerPrintAuth(SmartCredential smartCredential) {
    }

    @Override
    public void updateIdentityPinMapForFingerPrintAuth(String oldSmartCredentialName, String newSmartCredentialName) {
    }

    @Override
    public String getIdentityPinMapForFaceAuth(String identityName) {
        return null;
    }

    @Override
    public void setIdentityPinMapForFaceAuth(SmartCredential smartCredential, String pin) {
    }

    @Override
    public boolean isFaceAuthEnabled(SmartCredential smartCredential) {
        return false;
    }

    @Override
    public void removeIdentityPinMapForFaceAuth(SmartCredential smartCredential) {
    }

    @Override
    public void updateIdentityPinMapForFaceAuth(String oldSmartCredentialName, String newSmartCredentialName) {
    }

    @Override
    public void updateAutoConnectSmartCardSerialNumber() {

    }

    @Override
    public void removeBTDevice(String deviceName) {

    }

    /**
     * Always reports false, even for a device passed to addBTDevice.
     */
    @Override
    public boolean isDeviceInStore(String deviceNameOrAddress) {
        return false;
    }
}
