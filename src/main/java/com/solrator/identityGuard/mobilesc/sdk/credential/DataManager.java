/*
 * Keeps byte arrays in memory under random handles, which SCUtils.asHex builds from 8 random
 * bytes, and turns them into or reads them from a JSON object holding a dataItems array of handle
 * and hex data pairs. toJson caches the string it builds. storeData, loadFromJson and removeData
 * each clear that cache, so the next toJson rebuilds it. Only storeData and toJson are
 * synchronized.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

/**
 * Data handle manager class
 * Stores byte arrays under random hex handle strings
 */
public class DataManager {
    
    private SecureRandom secureRandom = new SecureRandom();
    private Map<String, byte[]> dataItems = new HashMap<>();
    /**
     * Holds the last toJson result. Null means the JSON must be rebuilt.
     */
    private String cachedJson = null;

    private String generateHandle() {
        byte[] buffer = new byte[8];
        secureRandom.nextBytes(buffer);
        return SCUtils.asHex(buffer);
    }

    public synchronized String toJson() {
        if (cachedJson != null) {
            return cachedJson;
        }
        JSONObject root = new JSONObject();
        try {
            JSONArray dataItemsArray = new JSONArray();
            // The array follows HashMap iteration order, so the order of items in the output is
            // not fixed.
            for (String handle : dataItems.keySet()) {
                byte[] dataItem = dataItems.get(handle);
                JSONObject dataItemJson = new JSONObject();
                dataItemJson.put("handle", handle);
                dataItemJson.put("data", SCUtils.asHex(dataItem));
                dataItemsArray.put(dataItemJson);
            }
            root.put("dataItems", dataItemsArray);
        } catch (Exception e) {
            ThreadLogger.logErrorArgs("DataManager", "Failure while converting DataManager to JSON. Error: {}", e.getMessage());
        }
        cachedJson = root.toString();
        return cachedJson;
    }

    public synchronized String storeData(byte[] dataItem) {
        cachedJson = null;
        String handle;
        // Draws handles until one is unused, so storeData never overwrites an existing item.
        do {
            handle = generateHandle();
        } while (dataItems.containsKey(handle));
        dataItems.put(handle, dataItem);
        return handle;
    }

    /**
     * Merges into the current map instead of replacing it, and an item with the same handle
     * overwrites the old one. If dataItems is missing or is not an array, nothing is loaded.
     */
    public void loadFromJson(JSONObject root) {
        cachedJson = null;
        Object obj = root.opt("dataItems");
        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            for (int i = 0; i < array.length(); i++) {
                obj = array.opt(i);
                if (obj instanceof JSONObject) {
                    JSONObject object = (JSONObject) obj;
                    // These casts are outside the try, so a non-string value throws
                    // ClassCastException out of loadFromJson. A missing key yields null.
                    String handle = (String) object.opt("handle");
                    String dataHex = (String) object.opt("data");
                    try {
                        byte[] dataItem = SCUtils.fromHex(dataHex);
                        dataItems.put(handle, dataItem);
                    } catch (Exception e) {
                        ThreadLogger.logErrorArgs("DataManager", "Failed to load data item with handle: {}", handle);
                    }
                }
            }
        }
    }

    /**
     * Returns null for an unknown handle. Otherwise it returns the stored array itself.
     */
    public byte[] getData(String handle) {
        return dataItems.get(handle);
    }

    /**
     * Returns true even when the handle was not present.
     */
    public boolean removeData(String handle) {
        cachedJson = null;
        dataItems.remove(handle);
        return true;
    }
}
