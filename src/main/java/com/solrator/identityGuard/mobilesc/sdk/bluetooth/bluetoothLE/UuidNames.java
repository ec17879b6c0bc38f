/*
 * Maps known UUID strings to readable names and falls back to a caller-given name for unknown
 * ones.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import java.util.HashMap;

public class UuidNames {

    /**
     * Filled once by the static block. Keys match only by exact, case-sensitive string equality,
     * so an uppercase UUID and its lowercase form are different keys.
     */
    private static HashMap<String, String> UUID_NAMES = new HashMap<String, String>();
    public static String SERVICE_UUID = "6214b1a3-854c-4b2c-8054-780eb5c448b7";
    public static String ENTRUST_READER_UUID = "F56A99D9-C330-416C-98BF-9F5E05EDCD7C";
    // A computer that advertises the GATT service is a Mac running the reader.
    public static String MAC_SERVICE_UUID = SERVICE_UUID;

    static {
        UUID_NAMES.put(ENTRUST_READER_UUID, "Entrust BT Reader");
        UUID_NAMES.put("0000ff00-0000-1000-8000-00805f9b34fb", "BT_SERVICE_AUTH_CHARACTERISTIC_UUID");
        UUID_NAMES.put("0000ff01-0000-1000-8000-00805f9b34fb", "BT_SERVICE_OPEN_CHARACTERISTIC_UUID");
    }

    /**
     * Returns defaultName for any UUID not in the table, including null.
     */
    public static String lookupName(String uuid, String defaultName) {
        String name = UUID_NAMES.get(uuid);
        return name != null ? name : defaultName;
    }

    static String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805F9B34FB";

}
