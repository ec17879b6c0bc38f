/*
 * Runs a fingerprint check against a stored AES key and reports the outcome to the activity that
 * launched it. onCreate reads the launch extras, then initialises an AES/CBC cipher with the
 * keystore key. If the key works, a non-cancelable dialog is shown one second later with that
 * cipher wrapped in a CryptoObject; otherwise the screen falls back to PIN. The public
 * onSuccessfulAuthentication and switchToPinAuthentication take the outcome, and handleResult sets
 * result code 0 for success or 1 for failure with the extras attached, then finishes.
 */
package com.solrator.identityGuard.mobilesc.fingerprint;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.PreferencesManager;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.services.CountDownTimerService;
import com.solrator.identityGuard.mobilesc.util.PermissionsHandler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.tinylog.Logger;

public class FingerprintVerify extends AppCompatActivity {
    /**
     * Plaintext encrypted once after authentication only to prove the unlocked cipher works; the
     * ciphertext is thrown away.
     */
    private static final String SECRET_MESSAGE = "Secret Message";

    private static final int CUSTOM_TOAST_DURATION = 7000;

    /**
     * Reassigned on every initCipher call, so it always holds the last keystore loaded.
     */
    private KeyStore mKeyStore;

    private static final String DIALOG_FRAGMENT_TAG = "myFragment";

    /**
     * Permissions that need to be explicitly requested from end user.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
    };

    /**
     * These fields are copied from the launching intent in getExtras and written back by
     * buildIntentExtras, so the caller gets the same values back with the result.
     */
    private String regPwd;
    private String providerURL;
    private String smartCredentialID;
    private boolean notificationsEnabled;
    private String browserType;
    private boolean isBioMetricLogin;
    private boolean isUserOnLoginScreen;
    private String publicKey;
    /**
     * Looked up by smartCredentialID, so it is only meaningful after getExtras has run.
     */
    public SmartCredential smartCredential;

    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before anything else so the extras are already in place if a later step ends the
        // screen early through handleResult.
        getExtras(getIntent());
        setContentView(R.layout.fingerprintentry);
        getSupportActionBar().setTitle(R.string.fingerprint_protected);

        try {
            //getting cipher instance
            Cipher defaultCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            //checking if key is valid or not.
            if(initCipher(defaultCipher, "entrust_key")) {
                //delaying fingerprint authentication process for a sec.
                new Handler().postDelayed(() -> {
                    // Runs one second later, unless Back has ended the screen by then. The dialog
                    // receives the same cipher that initCipher just initialised, so the
                    // authenticated CryptoObject is tied to the stored key.
                    if (isFinishing()) return;
                    FingerprintAuthenticationDialogFragment dialog = new FingerprintAuthenticationDialogFragment();
                    dialog.setCryptoObject(new FingerprintManager.CryptoObject(defaultCipher));
                    dialog.setCancelable(false);
                    // Allowing state loss, so a screen left within that second shows the dialog
                    // once it is back instead of failing.
                    getFragmentManager().beginTransaction().add(dialog, DIALOG_FRAGMENT_TAG).commitAllowingStateLoss();
                }, 1000L);
            } else {
                // initCipher returns false both for a permanently invalidated key and for any
                // other keystore or key failure, so every such case lands in this branch.
                Logger.info("Key Invalidated, may be because new fingerprint got enrolled");
                switchToPinAuthentication(R.string.fingerprint_disabled_new_enrollments);
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Logger.error("Failed to initialize cipher for key checks." +
                    "Fall back to PIN verification", e);
            // With this id, switchToPinAuthentication leaves the fingerprint preference alone if
            // it is currently on and just reports failure.
            switchToPinAuthentication(R.string.fingerprint_enabled);
        }
    }

    // Falls back to PIN verification: disables fingerprint authentication where needed and returns a failed result.
    public void switchToPinAuthentication(int errorMsgId) {
        // The parameter mixes platform error codes and string resource ids; for the cancel code
        // nothing is written, no result is set and the activity is not finished.
        if(errorMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            Boolean fingerprintEnabled = PreferencesManager.getInstance(getApplicationContext()).getFingerprintPreference();
            // Example: id fingerprint_enabled with the preference true skips all edits; the same
            // id with the preference false, or any other id, writes false.
            if (!(errorMsgId == R.string.fingerprint_enabled && fingerprintEnabled)) {
                // for any other error scenarios, fingerprint authentication is disabled.
                editor.putBoolean("pref_key_fingerprint", false);
                // On lockout a foreground service is started with action "Fingerprint" in addition
                // to disabling the preference.
                if (errorMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    Logger.info("Fingerprint Lockout Error");
                    Intent intent = new Intent(FingerprintVerify.this, CountDownTimerService.class);
                    intent.setAction("Fingerprint");
                    startForegroundService(intent);
                } else if (errorMsgId == R.string.fingerprint_disabled_new_enrollments) {
                    Logger.info("Fingerprint New Enrollments error");
                    // Stores the message text itself, not its resource id, under the status key.
                    editor.putString("pref_key_fingerprint_status", getString(R.string.fingerprint_disabled_new_enrollments));
                }
                // Only reached inside this branch, so the preserved-preference case writes
                // nothing; apply saves asynchronously.
                editor.apply();
            }
            handleResult(false);
        }
    }

    public void onSuccessfulAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        // The cipher here is the one the fingerprint unlocked, so encryption can only succeed
        // after a real authentication.
        tryEncrypt(cryptoObject.getCipher());
        handleResult(true);
    }

    // Trying generated key to encrypt data.
    private void tryEncrypt(Cipher cipher) {
        try {
            // The bytes come from the platform default charset.
            cipher.doFinal(SECRET_MESSAGE.getBytes());
            Logger.info("Fingerprints Successfully Authenticated");
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            Logger.error("Fingerprint Authentication Failed to encrypt the data with the generated key.", e);
            switchToPinAuthentication(R.string.fingerprint_enabled);
        }
    }

    // checking for key validity.
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            // The AndroidKeyStore provider takes no input stream, so load(null) just opens it.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            // Keys in AndroidKeyStore carry no password, hence the null.
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            // In encrypt mode with CBC the cipher makes its own random IV, so none is passed.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            // Logged failures fall through to the false at the end, which the caller treats the
            // same as an invalidated key.
            Logger.info("Failed to init Cipher");
        }
        return false;
    }

    /**
     * Back declines the fingerprint as "Use PIN" does: a failure that hands the extras back, since
     * callers read 0 (RESULT_CANCELED, what Back would leave) as success.
     */
    @Override
    public void onBackPressed() {
        handleResult(false);
    }

    public void handleResult(boolean success) {
        Intent data = new Intent();
        buildIntentExtras(data);

        if (!success) {
            // Failure uses 1 and success uses 0.
            setResult(1, data);
        } else {
            setResult(0, data);
        }
        finish();
    }

    private Intent buildIntentExtras(Intent intent) {
        // Each call's return value replaces the intent, so the next extra is added to whatever the
        // previous call handed back.
        intent = getActivityManager().addIntentData(intent, IntentData.REG_PASSWORD, regPwd);
        intent = getActivityManager().addIntentData(intent, IntentData.PROVIDER_URL, providerURL);
        intent = getActivityManager().addIntentData(intent, IntentData.SMART_CREDENTIAL_ID, smartCredentialID);
        intent = getActivityManager().addIntentData(intent, IntentData.NOTIFICATIONS_ENABLED, notificationsEnabled);
        intent = getActivityManager().addIntentData(intent, IntentData.BROWSER_CALLBACK_TYPE, browserType);
        intent = getActivityManager().addIntentData(intent, IntentData.BROWSER_CALLBACK_PUBLICKEY, publicKey);
        intent = getActivityManager().addIntentData(intent, IntentData.IS_BIOMETRIC_LOGON, isBioMetricLogin);
        intent = getActivityManager().addIntentData(intent, IntentData.IS_ON_LOGON, isUserOnLoginScreen);
        return intent;
    }

    private void getExtras(Intent data) {
        regPwd = getActivityManager().getIntentStringData(data, IntentData.REG_PASSWORD);
        providerURL = getActivityManager().getIntentStringData(data, IntentData.PROVIDER_URL);
        smartCredentialID = getActivityManager().getIntentStringData(data, IntentData.SMART_CREDENTIAL_ID);
        notificationsEnabled = getActivityManager().getIntentBooleanData(data, IntentData.NOTIFICATIONS_ENABLED);
        // Must follow the line that reads smartCredentialID, since that id is the lookup key.
        smartCredential = getSmartCredentialManager().getSmartCredentialByID(smartCredentialID);
        browserType = getActivityManager().getIntentStringData(data, IntentData.BROWSER_CALLBACK_TYPE);
        publicKey = getActivityManager().getIntentStringData(data, IntentData.BROWSER_CALLBACK_PUBLICKEY);
        isBioMetricLogin = getActivityManager().getIntentBooleanData(data, IntentData.IS_BIOMETRIC_LOGON);
        isUserOnLoginScreen = getActivityManager().getIntentBooleanData(data, IntentData.IS_ON_LOGON);
    }

    private PermissionsHandler getPermissionHandler() {
        // Builds a fresh handler on every call for the camera permission listed in
        // REQUIRED_PERMISSIONS.
        return new PermissionsHandler(getApplicationContext(), REQUIRED_PERMISSIONS);
    }

    protected ActivityManager getActivityManager() {
        // Each accessor goes to the application singleton on every call; nothing is cached in the
        // activity.
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    protected SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    protected SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }
}
