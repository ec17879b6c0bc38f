/*
 * Keeps three string options, two public keys and a modulus, in a serialized map stored in an app
 * file. The constructor loads the map. If the file is absent or unreadable, it starts an empty map
 * and writes it at once. Every setter changes the map and rewrites the whole file, and getters
 * return null for unset keys. Public accessors are synchronized on the instance, and the private
 * helpers rely on that.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class EntBTSessionOptions {

    private static final String TAG = EntBTSessionOptions.class.getSimpleName();

    private static class BTOptionsTable extends HashMap<String,String> {

        /**
         * Fixed so that files written earlier still deserialize into this class.
         */
        private static final long serialVersionUID = -5568935263930164815L;

        BTOptionsTable() {
            super(3); // BT_PUBLIC_KEY, BLE_PUBLIC_KEY, BLE_PUBLIC_KEY_MODULUS
        }
    };

    private BTOptionsTable options;
    private Context androidContext;

    public EntBTSessionOptions(Context androidContext) {

        this.androidContext = androidContext;

        ThreadLogger.logInfo(TAG, "Unserializing BlueTooth session options.");

        try {
            // A file holding another type fails the cast. That error, like any other read error,
            // is logged and leaves options null.
            options = (BTOptionsTable) FileUtils.readObjectFromFile(this.androidContext, getBTOptionsStorageFileName());
        } catch (FileNotFoundException e) {
            ThreadLogger.logInfo(TAG, "BlueTooth session options data file not found. Creating an initial one.");
        } catch (Exception e) {
            ThreadLogger.logErrorWithThrowableArgs(e, TAG, "Problem reading BlueTooth session options data file: {}",e.getMessage());
        }

        if (null == options) {
            options = new BTOptionsTable();
            // Saving right away creates the file, so the next construction finds it.
            saveOptions();
        }
    }

    private String getOption(String name, String defaultValue) {
        String res = options.get(name);
        return null != res ? res : defaultValue;
    }

    /**
     * Write failures are only logged. The in-memory map keeps the change, so it lasts only as long
     * as this instance.
     */
    private void saveOptions() {
        ThreadLogger.logInfo(TAG, "Serializing BlueTooth session options.");
        try {
            FileUtils.writeObjectToFile(androidContext, getBTOptionsStorageFileName(), options);
        } catch (Exception e) {
            ThreadLogger.logErrorArgs(TAG,
                    "Unable to store BlueTooth session options: {}", e.getMessage());
        }
    }

    private void setOption(String name, String value) {
        // A null value deletes the key, so the matching getter returns null again.
        if (null == value) {
            options.remove(name);
        } else {
            options.put(name,value);
        }
        saveOptions();
    }

    public static String getBTOptionsStorageFileName() {
        return "bt_options_file";
    }

    public synchronized String getBLEPublicKey() {
        return getOption("BLE_PUBLIC_KEY", null);
    }

    public synchronized String getBLEPublicKeyModulus() {
        return getOption("BLE_PUBLIC_KEY_MODULUS", null);
    }

    public synchronized String getBTPublicKey() {
        return getOption("BT_PUBLIC_KEY", null);
    }

    public synchronized void setBLEPublicKey(String value) {
        setOption("BLE_PUBLIC_KEY", value);
    }

    public synchronized void setBLEPublicKeyModulus(String value) {
        setOption("BLE_PUBLIC_KEY_MODULUS", value);
    }

    public synchronized void setBTPublicKey(String value) {
        setOption("BT_PUBLIC_KEY", value);
    }
}
