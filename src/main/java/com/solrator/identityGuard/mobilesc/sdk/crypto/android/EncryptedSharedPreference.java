/*
 * Wraps one AndroidX EncryptedSharedPreferences file per file name and adds helpers that store
 * keys, key pairs, longs, strings and JSON-backed maps in it. getInstance builds one instance per
 * file name and caches it in a static map. Reads go through the shared SharedPreferences, and
 * writes go through one shared Editor and are committed synchronously. Binary values are stored as
 * Base64 text: secret keys as raw key bytes, key pairs as PKCS#8 and X.509 encodings under two
 * derived names, and arrays of secret keys as a JSON array.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedSharedPreference {

    private static final String TAG = "EncryptedSharedPreference";
    public static final String DEFAULT_FILE_NAME = "secret_shared_prefs";

    /**
     * Caches instances by preference file name. A failed construction is not cached, so the next
     * getInstance call tries again.
     */
    private static Map<String, EncryptedSharedPreference> instances = new HashMap<>(2);

    // Instances properties
    private final SharedPreferences sharedPreferences;
    /**
     * One editor serves every write; each write method commits at once and returns the result of
     * the commit.
     */
    private final SharedPreferences.Editor sharedPreferencesEditor;
    private final Gson gson = new Gson();

    /**
     * Private constructor
     * @param context - application/activity context
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private EncryptedSharedPreference(final Context context, final String preference_file) throws GeneralSecurityException, IOException {
            // The master key is kept in the Android Keystore. Preference names are encrypted
            // deterministically with AES256-SIV, so a given name always maps to the same stored
            // entry, and values are encrypted with AES256-GCM.
            MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                sharedPreferences = EncryptedSharedPreferences.create(
                        context,
                        preference_file,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                ThreadLogger.logInfo(TAG, "Save data using SecuredSharedPreference for Android 6+ devices.");
                sharedPreferencesEditor = sharedPreferences.edit();
    }

    /**
     * NO_WRAP keeps the Base64 text on one line, and the DEFAULT flag in decodeKey reads it back.
     */
    private String encodeKey(SecretKey key) {
        return Base64.encodeToString(key.getEncoded(),Base64.NO_WRAP);
    }

    private SecretKey decodeKey(String encoded) {
        byte encodedKey[] = Base64.decode(encoded,Base64.DEFAULT);
        // The bytes are labelled AES whatever their length; nothing here checks the key size.
        SecretKey secret = new SecretKeySpec(encodedKey,0,encodedKey.length,"AES");
        return secret;
    }

    /**
     * Get Instance method for the default preference file
     * @param context
     * @return
     */
    public static EncryptedSharedPreference getInstance(final Context context) {
        return EncryptedSharedPreference.getInstance(context, DEFAULT_FILE_NAME);
    }

    /**
     * Returns null when the encrypted file or the master key cannot be created, so callers must
     * check the result.
     */
    public static EncryptedSharedPreference getInstance(final Context context, final String preferenceFile) {
        if (!instances.containsKey(preferenceFile)) {
            try {
                final EncryptedSharedPreference preferenceInstance = new EncryptedSharedPreference(context, preferenceFile);
                instances.put(preferenceFile, preferenceInstance);
                return preferenceInstance;
            } catch (final Exception sharedPreferenceException) {
                ThreadLogger.logErrorWithThrowable(sharedPreferenceException, TAG, "Secured shared preference Exception");
                return null;
            }
        } else {
            return instances.get(preferenceFile);
        }
    }

    /**
     * True only after a successful getInstance for that file in this process.
     */
    public static boolean hasInstance(final String preferenceFile) {
        return instances.containsKey(preferenceFile);
    }

    public boolean addToJSON(final String key, final String name, final Object object) throws JSONException {
        // Keeps a JSON object under key whose members each hold a Gson-encoded string, starting
        // from an empty object when the key is missing. For example, addToJSON(k, "a", 5) stores
        // {"a":"5"}.
        String jsonString = sharedPreferences.getString(key, new JSONObject().toString());
        JSONObject jsonObject = new JSONObject(jsonString);
        jsonObject.put(name, gson.toJson(object));
        sharedPreferencesEditor.putString(key, jsonObject.toString());
        return sharedPreferencesEditor.commit();
    }

    public boolean contains(final String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * Reads handle + "_Private" and handle + "_Public", as written by putKeyPair. defValue serves
     * as the default for both halves. Returns null when a half is missing or the bytes do not
     * decode as RSA keys.
     */
    public KeyPair getKeyPair(String handle, String defValue) {
        String privateText = getString(handle + "_Private", defValue);
        String publicText = getString(handle + "_Public", defValue);
        if (privateText == null || publicText == null) {
            return null;
        }
        // Flag 0 is Base64.DEFAULT, which also accepts the NO_WRAP text that putKeyPair writes.
        byte mPrivateKey[] = Base64.decode(privateText, 0);
        byte mPublicKey[] = Base64.decode(publicText, 0);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(mPrivateKey));
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(mPublicKey));
            return new KeyPair(publicKey, privateKey);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException exception) {
            // Parse failures are logged and fall through to the null result.
            ThreadLogger.logErrorArgs(TAG, "Error while getting the getKeyPair for tag: {}",handle);
        }
        return null;
    }

    public long getLong(final String key, final long defaultValueToReturn) {
        return sharedPreferences.getLong(key, defaultValueToReturn);
    }

    public SecretKey getSecretkey(final String key, final String defaultValueToReturn) {
        // The stored text is Base64 of the raw key bytes, as putSecretKey writes it.
        return decodeKey(getString(key,defaultValueToReturn));
    }

    /**
     * Expects the layout putSecretKeys writes, [{"0":b64},{"1":b64},...], where each element's
     * single member is named by its index. An element named any other way makes getString throw
     * JSONException.
     */
    public SecretKey[] getSecretkeys(final String key, final String defaultValueToReturn) throws JSONException {
        String sArray = getString(key,defaultValueToReturn);
        JSONArray keyArray = new JSONArray(sArray);
        SecretKey[] secrets = new SecretKey[keyArray.length()];
        for (int i = 0; i < keyArray.length(); i++) {
            JSONObject jobj = keyArray.getJSONObject(i);
            String ekey = jobj.getString(""+i);
            secrets[i] = decodeKey(ekey);
        }
        return secrets;
    }

    public String getString(final String key, final String defaultValueToReturn) {
        return sharedPreferences.getString(key, defaultValueToReturn);
    }

    public byte[] getkey(final String key, final String defaultValueToReturn) {
        String value = getString(key,defaultValueToReturn);
        // A missing entry with a null default returns null and skips the decode call.
        return value == null ? null : Base64.decode(value, 0);
    }

    public boolean putKey(final String key, final byte[] secretKey) {
        return putString(key, Base64.encodeToString(secretKey, Base64.NO_WRAP));
    }

    public boolean putKeyPair(String handle, KeyPair pair) {
        // The private half is written first. If its commit fails the public half is skipped; if
        // only the public commit fails, the private entry stays stored.
        boolean flag = putString(handle + "_Private", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP));
        return flag && putString(handle + "_Public", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    public boolean putLong(final String key, final long value) {
        sharedPreferencesEditor.putLong(key, value);
        return sharedPreferencesEditor.commit();
    }

    public boolean putSecretKey(final String key, final SecretKey secretKey) {
        return putString(key,encodeKey(secretKey));
    }

    /**
     * For two keys this writes [{"0":"<k0>"},{"1":"<k1>"}] as a single string entry.
     */
    public boolean putSecretKeys(final String key, final SecretKey[] secretKeys) throws JSONException {
        JSONArray keyArray = new JSONArray();
        for (int i = 0; i < secretKeys.length; i++) {
            JSONObject jobj = new JSONObject();
            jobj.put(""+i,encodeKey(secretKeys[i]));
            keyArray.put(jobj);
        }
        return putString(key,keyArray.toString());
    }

    public boolean putString(final String key, final String value) {
        sharedPreferencesEditor.putString(key, value);
        return sharedPreferencesEditor.commit();
    }

    public boolean remove(final String key) {
        // Returns false without committing when the key is absent.
        if (contains(key)) {
            sharedPreferencesEditor.remove(key);
            return sharedPreferencesEditor.commit();
        } else {
            return false;
        }
    }

    public boolean removeAll() {
        // Clears every entry in this preference file, not only the entries written through this
        // class.
        sharedPreferencesEditor.clear();
        return sharedPreferencesEditor.commit();
    }

    public boolean removeFromJSON(final String key, final String name) throws JSONException {
        // Returns false when nothing is stored under key.
        String jsonString = sharedPreferences.getString(key, null);
        if (jsonString == null) {
            return false;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        jsonObject.remove(name);
        // An object left empty removes the whole entry instead of storing {}.
        if (jsonObject.length() > 0) {
            sharedPreferencesEditor.putString(key, jsonObject.toString());
        } else {
            sharedPreferencesEditor.remove(key);
        }
        return sharedPreferencesEditor.commit();
    }

    public boolean removeKey(final String key) {
        return remove(key);
    }

    public Object retrieveFromJson(final String key, final String name) throws JSONException {
        String jsonString = sharedPreferences.getString(key, null);
        if (jsonString == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has(name)) {
            // Returns the stored member as it is; for values from addToJSON that is Gson JSON
            // text, which the caller has to parse back.
            return jsonObject.get(name);
        }
        return null;
    }
}
