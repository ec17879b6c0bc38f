/*
 * Provides two static helpers for fingerprint setup. getFingerprintStatus picks a user-facing
 * status string from app preferences and fingerprint enrolment. initializeFingerprintKeys replaces
 * the AES key stored in the Android keystore under DEFAULT_KEY_NAME with a new key that requires
 * user authentication. createKey uses the static keystore and generator that
 * initializeFingerprintKeys sets, so it must run only after them.
 */
package com.solrator.identityGuard.mobilesc.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.managers.PreferencesManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;

import org.tinylog.Logger;

public class FingerprintUtil {

    public static final String DEFAULT_KEY_NAME = "entrust_key";
    private static final String EMPTY = "";
    /**
     * Static and assigned only in initializeFingerprintKeys; createKey uses these fields without
     * null checks.
     */
    private static KeyStore mKeyStore;
    private static KeyGenerator mKeyGenerator;
    private SharedPreferences mSharedPreferences;

    /**
     * The first matching check wins: PIN lock off, then face recognition on, then no enrolled
     * fingerprint, then a non-empty stored status string returned as is. Otherwise the enabled
     * message is returned. Any RuntimeException during these checks returns a fixed disabled
     * message from the resources instead.
     */
    public static String getFingerprintStatus(Context context){

        // Check fingerprint preference
        try{

            // getSystemService can return null. That only matters if the first two checks pass,
            // and the resulting NullPointerException is a RuntimeException handled by the catch
            // below.
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            if (!PreferencesManager.getInstance(context).getPinLockPreference()) {
                Logger.info("getFingerprintStatus : {}",context.getString(R.string.fingerprint_enable_pinlock));
                return context.getString(R.string.fingerprint_enable_pinlock);
            } else if (PreferencesManager.getInstance(context).getFaceRecognitionPreference()) {
                Logger.info("getFingerprintStatus : {}",context.getString(R.string.fingerprint_disabled_facial_recognition));
                return context.getString(R.string.fingerprint_disabled_facial_recognition);
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                Logger.info("getFingerprintStatus: {}", context.getString(R.string.fingerprint_enroll_missing));
                return context.getString(R.string.fingerprint_enroll_missing);

            } else if (!PreferencesManager.getInstance(context).getFingerprintStatusPreference().equals(EMPTY)) {
                return PreferencesManager.getInstance(context).getFingerprintStatusPreference();
            }
        } catch (RuntimeException exception) {
            Logger.info("getFingerprintStatus: {}", context.getString(R.string.fingerprint_disabled_Samsung));
            return context.getString(R.string.fingerprint_disabled_Samsung);
        }
        Logger.info("getFingerprintStatus : {}",context.getString(R.string.fingerprint_enabled));
        return context.getString(R.string.fingerprint_enabled);
    }

    /**
     * Initialize the {@link KeyStore} and the {@link KeyGenerator}, remove any existing key
     * and create a new one.
     */

    public static void initializeFingerprintKeys(Context context) {

        try {
            Logger.info("Reinitialize fingerprint lock");
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore is loaded with a null parameter because it needs no input
            // stream.
            mKeyStore.load(null);
            mKeyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore");

            // Deleting first means each call starts with no entry under this alias before a new
            // key is generated.
            if (mKeyStore.containsAlias(DEFAULT_KEY_NAME)) {
                mKeyStore.deleteEntry(DEFAULT_KEY_NAME);
            }

            createKey(DEFAULT_KEY_NAME);

        } catch (KeyStoreException  | CertificateException | NoSuchAlgorithmException
                 | NoSuchProviderException | IOException e) {
                Logger.error("Failed to clear the secret key", e);

        }
    }

    /**
     * Creates an AES/CBC/PKCS7 key that requires user authentication before use.
     */
    private static void createKey(String keyName) {
        // Errors here are also only logged, and the caller continues as if a key had been created.
        try {
            mKeyStore.load(null);

            KeyGenParameterSpec.Builder builder;

            // The key can encrypt and decrypt with CBC and PKCS7 padding.
            // setUserAuthenticationRequired(true) makes the key usable only after the user
            // authenticates.
            builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            Logger.error("Failed to create the secret key for fingerprint authentication", exc);
        }

    }
}
