package com.solrator.identityGuard.mobilesc.sdk.fips.devices;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether this device is one whose cryptographic module holds a FIPS 140 validation: the
 * manufacturer, model code and Android API level must all match an entry of the device list.
 */
public class FipsStatus {

    private static FipsStatus instance;

    /**
     * The validated devices. The commit names none, so none is listed and no device counts as
     * compliant until entries are added.
     */
    private final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

    public static synchronized FipsStatus getInstance() {
        if (instance == null) {
            instance = new FipsStatus();
        }
        return instance;
    }

    public boolean isCompliant() {
        for (DeviceInfo device : devices) {
            if (device.getManufacturer().equalsIgnoreCase(Build.MANUFACTURER)
                    && device.getCode().equalsIgnoreCase(Build.MODEL)
                    && device.getSdkVersion() == Build.VERSION.SDK_INT) {
                return true;
            }
        }
        return false;
    }
}
