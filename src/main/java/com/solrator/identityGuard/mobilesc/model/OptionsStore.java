/*
 * Holds app preferences as strings in one map that is persisted to an encrypted file with a secret
 * from KeyProvider: a count, several on/off flags, a label, a token, a ringtone and a JSON array
 * of entries. The constructor loads the map once. Each setter goes through putValue, which updates
 * the map and then rewrites the whole file through saveTable. Getters read only the in-memory map
 * and fall back to a per-field default when a key is absent. Integers and flags are stored as
 * decimal text, with flags written as 1 or 0.
 */
package com.solrator.identityGuard.mobilesc.model;

import android.content.Context;
import android.media.RingtoneManager;

import com.solrator.identityGuard.mobile.crypto.android.EncryptedFileStore;
import com.solrator.identityGuard.mobilesc.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;

public class OptionsStore {
    /**
     * Built once at class load. Entries are used only by index, and index 4 is the file name
     * shared by the constructor and saveTable.
     */
    private static final String[] encodedStrings = {
            decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray(""))
    };

    private Context context;
    private OptionsTable options;

    public OptionsStore(Context context) {
        this.context = context;
        Logger.debug(encodedStrings[2]);
        SecretKey key = null;
        try {
            KeyProvider.init(this.context);
            key = KeyProvider.getInstance().getSecretKey();
        } catch (Exception e) {
            Logger.error(encodedStrings[1] + e.getMessage());
        }
        // Without a key the file is never read, so the store starts empty just as on first run.
        if (key != null) {
            try {
                this.options = (OptionsTable) EncryptedFileStore.readObject(this.context, encodedStrings[4], key);
            } catch (FileNotFoundException e) {
                // A missing file is the expected first-run case.
                Logger.debug(encodedStrings[0]);
            } catch (Exception e) {
                Logger.error(encodedStrings[3] + e.getMessage());
            }
        }
        // A fresh table gets flag nine stored explicitly as 0. setFlagNine already saves through
        // putValue, so the saveTable call that follows writes the same table a second time.
        if (this.options == null) {
            this.options = new OptionsTable();
            setFlagNine(false);
            saveTable();
        }
    }

    /**
     * An absent key yields defaultValue. A stored value that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    private int getIntValue(String key, int defaultValue) {
        String value = getValue(key, null);
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    private String getValue(String key, String defaultValue) {
        String value = this.options.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns null in two cases: when the key is absent, and when the stored text is not a valid
     * JSON array. Only the second case is logged, together with the key.
     */
    private JSONArray getJsonArray(String key) {
        String value = getValue(key, null);
        if (value != null) {
            try {
                return new JSONArray(value);
            } catch (JSONException e) {
                Logger.error(encodedStrings[16] + key);
            }
        }
        return null;
    }

    /**
     * Stores the array's JSON text, so later changes to the passed array are not kept unless it is
     * set again. A null array throws NullPointerException here.
     */
    private void putJsonArray(String key, JSONArray array) {
        putValue(key, array.toString());
    }

    private void putInt(String key, int value) {
        putValue(key, Integer.toString(value));
    }

    /**
     * A non-null value replaces any earlier one. Every call ends by rewriting the whole file.
     */
    private void putValue(String key, String value) {
        if (value == null) {
            this.options.remove(key);
            if (SmartCredentialIdentity.debugFlag != 0) {
                this.options.put(key, value);
            }
        } else {
            this.options.put(key, value);
        }
        saveTable();
    }

    /**
     * The key is fetched again on each save. If it cannot be obtained, nothing is written and the
     * in-memory table stays ahead of the file.
     */
    private void saveTable() {
        Logger.debug(encodedStrings[14]);
        SecretKey key = null;
        try {
            KeyProvider.init(this.context);
            key = KeyProvider.getInstance().getSecretKey();
        } catch (Exception e) {
            Logger.error(encodedStrings[1] + e.getMessage());
        }
        if (key != null) {
            try {
                EncryptedFileStore.writeObject(this.context, encodedStrings[4], this.options, key);
            } catch (IOException e) {
                Logger.error(encodedStrings[13] + e.getMessage());
            }
        }
    }

    /**
     * Same in-place XOR scheme as elsewhere, with five different values cycled by index modulo 5.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 23;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static char[] toCharArray(String value) {
        char[] charArray = value.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ 'i');
        }
        return charArray;
    }

    public synchronized void setCount(int count) {
        putInt(encodedStrings[11], count);
    }

    public synchronized void setEntries(JSONArray entries) {
        putJsonArray(encodedStrings[15], entries);
    }

    /**
     * Stored as 1 or 0. isFlagNine treats only the value 1 as true.
     */
    public synchronized void setFlagNine(boolean enabled) {
        putInt(encodedStrings[9], enabled ? 1 : 0);
    }

    /**
     * Defaults to false when absent, unlike flags five, eight, ten and twelve, which default to
     * true.
     */
    public synchronized boolean isFlagNine() {
        return getIntValue(encodedStrings[9], 0) == 1 ? true : false;
    }

    public synchronized String getLabel() {
        return getValue(encodedStrings[6], null);
    }

    public synchronized void setLabel(String label) {
        putValue(encodedStrings[6], label);
    }

    public void setFlagTwelve(boolean enabled) {
        putInt(encodedStrings[12], enabled ? 1 : 0);
    }

    public synchronized String getToken() {
        return getValue(encodedStrings[17], null);
    }

    public synchronized void setToken(String token) {
        putValue(encodedStrings[17], token);
    }

    public void setFlagFive(boolean enabled) {
        putInt(encodedStrings[5], enabled ? 1 : 0);
    }

    public synchronized JSONArray getEntries() {
        return getJsonArray(encodedStrings[15]);
    }

    public void setRingtone(String ringtone) {
        putValue(encodedStrings[7], ringtone);
    }

    public void setFlagEight(boolean enabled) {
        putInt(encodedStrings[8], enabled ? 1 : 0);
    }

    /**
     * Zero until setCount has been called.
     */
    public synchronized int getCount() {
        return getIntValue(encodedStrings[11], 0);
    }

    public void setFlagTen(boolean enabled) {
        putInt(encodedStrings[10], enabled ? 1 : 0);
    }

    /**
     * An absent flag reads as true because the default passed is 1. A stored 0, or any number
     * other than 1, reads as false.
     */
    public synchronized boolean isFlagTwelve() {
        return getIntValue(encodedStrings[12], 1) == 1 ? true : false;
    }

    /**
     * Same default-true rule as isFlagTwelve.
     */
    public synchronized boolean isFlagFive() {
        return getIntValue(encodedStrings[5], 1) == 1 ? true : false;
    }

    /**
     * Falls back to the system default notification sound (type 2 is
     * RingtoneManager.TYPE_NOTIFICATION) when no ringtone has been saved.
     */
    public synchronized String getRingtone() {
        return getValue(encodedStrings[7], RingtoneManager.getDefaultUri(2).toString());
    }

    public synchronized boolean isFlagEight() {
        return getIntValue(encodedStrings[8], 1) == 1 ? true : false;
    }

    public synchronized boolean isFlagTen() {
        return getIntValue(encodedStrings[10], 1) == 1 ? true : false;
    }

    /**
     * The fixed serialVersionUID keeps older files readable. If deserialization fails, the
     * constructor starts over with an empty table and overwrites the file.
     */
    private static class OptionsTable extends HashMap<String, String> implements Serializable {
        private static final long serialVersionUID = 4731918335813173942L;

        OptionsTable() {
            super(10);
        }
    }
}
