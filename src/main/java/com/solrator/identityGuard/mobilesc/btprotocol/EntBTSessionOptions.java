/*
 * Keeps one string setting, a session key, in a small map that is serialized to an encrypted file
 * using a secret key from KeyProvider. The constructor loads the map once, or starts an empty one
 * and tries to write it back when loading is not possible. Each change goes through putValue,
 * which updates the map and then rewrites the whole file through saveTable. Reads come only from
 * the in-memory map, and the public accessors are synchronized on the instance.
 */
package com.solrator.identityGuard.mobilesc.btprotocol;

import android.content.Context;

import com.solrator.identityGuard.mobile.crypto.android.EncryptedFileStore;
import com.solrator.identityGuard.mobilesc.model.KeyProvider;
import com.solrator.identityGuard.mobilesc.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import javax.crypto.SecretKey;

public class EntBTSessionOptions {
    /**
     * Built once at class load by passing each literal through toCharArray and decodeString.
     * Entries are used only by index, and index 0 is the file name shared by loading and saving.
     */
    private static final String[] encodedStrings = {
            decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")),
    };

    private Context context;
    private BTOptionsTable options;

    public EntBTSessionOptions(Context context) {
        this.context = context;
        Logger.debug(encodedStrings[4]);
        // The key stays null if KeyProvider fails, and then the file is not read at all, so the
        // instance continues with an empty table.
        SecretKey key = null;
        try {
            KeyProvider.init(this.context);
            key = KeyProvider.getInstance().getSecretKey();
        } catch (Exception e) {
            Logger.error(encodedStrings[3] + e.getMessage());
        }
        if (key != null) {
            try {
                this.options = (BTOptionsTable) EncryptedFileStore.readObject(this.context, encodedStrings[0], key);
            } catch (FileNotFoundException e) {
                Logger.debug(encodedStrings[1]);
            } catch (Exception e) {
                Logger.error(encodedStrings[2] + e.getMessage());
            }
        }
        // Reached on first run and after any key, read or cast failure. The empty table is written
        // at once when a key is available, replacing a file that could not be read.
        if (this.options == null) {
            this.options = new BTOptionsTable();
            saveTable();
        }
    }

    private String getValue(String key, String defaultValue) {
        String value = this.options.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The key is fetched again on every save. If no key is available, nothing is written and the
     * change lives only in memory until a later save succeeds.
     */
    private void saveTable() {
        Logger.debug(encodedStrings[5]);
        SecretKey key = null;
        try {
            KeyProvider.init(this.context);
            key = KeyProvider.getInstance().getSecretKey();
        } catch (Exception e) {
            Logger.error(encodedStrings[7] + e.getMessage());
        }
        if (key != null) {
            try {
                EncryptedFileStore.writeObject(this.context, encodedStrings[0], this.options, key);
            } catch (IOException e) {
                Logger.error(encodedStrings[6] + e.getMessage());
            }
        }
    }

    /**
     * Every update persists the whole table immediately, so callers never need a separate save
     * step.
     */
    private void putValue(String key, String value) {
        if (value == null) {
            this.options.remove(key);
            if (DebugConfig.enabled) {
                this.options.put(key, value);
            }
        } else {
            this.options.put(key, value);
        }
        saveTable();
    }

    public synchronized String getSessionKey() {
        return getValue(encodedStrings[8], null);
    }

    public synchronized void setSessionKey(String value) {
        putValue(encodedStrings[8], value);
    }

    /**
     * Changes the given array in place, XORing each char with one of five values chosen by its
     * index modulo 5, and returns the interned result.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static char[] toCharArray(String value) {
        char[] charArray = value.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ 'h');
        }
        return charArray;
    }

    /**
     * The fixed serialVersionUID keeps files written earlier readable. If deserialization fails,
     * the constructor logs the error and overwrites the file with an empty table.
     */
    private static class BTOptionsTable extends HashMap<String, String> implements Serializable {
        private static final long serialVersionUID = -5568935263930164815L;

        BTOptionsTable() {
            super(1);
        }
    }
}
