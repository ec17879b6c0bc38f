package com.solrator.identityGuard.mobilesc.host;

import com.solrator.identityGuard.mobilesc.stubs.keystore.AndroidKeyStoreProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The parts of an Android device that Robolectric leaves out and the app needs from its start:
 * the "AndroidKeyStore" security provider, bound services that are really created and bound
 * (Robolectric's own option), sounds that play (the notification ringtone), and a fresh process
 * for every application start, logger included. Robolectric runs this before it creates the
 * Application of every test; a test that restarts the app calls newProcess() before the
 * Application's onCreate.
 */
public class AndroidHostPlugin implements TestEnvironmentLifecyclePlugin {

    /**
     * The app's process-wide singletons (class, static field). Robolectric keeps static state from
     * one test to the next, where a device starts each application in a new process; left alone,
     * they would hold the previous test's Application and data.
     */
    private static final String[][] PROCESS_STATE = {
            {"com.solrator.identityGuard.mobilesc.managers.ManagerFactory", "instance"},
            {"com.solrator.identityGuard.mobilesc.managers.PreferencesManager", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.DataStore", "optionsStore"},
            {"com.solrator.identityGuard.mobilesc.sdk.DataStore", "btOptionsStore"},
            {"com.solrator.identityGuard.mobilesc.sdk.DefaultCommCallbackImpl", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.crypto.android.EncryptedSharedPreference", "instances"},
            {"com.solrator.identityGuard.mobilesc.sdk.credential.KeyPool", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserService", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEService", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.nfc.NfcService", "instance"},
    };

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("tinylog.provider", ProcessLoggingProvider.class.getName());
        // Every sound the app names is a one-second sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        newProcess();
    }

    public static void newProcess() {
        for (String[] state : PROCESS_STATE) {
            forget(state[0], state[1]);
        }
        ShadowStartedServices.newProcess();
        try {
            ProcessLoggingProvider.newProcess();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException("Logger not reset", e);
        }
    }

    private static void forget(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Process state not found: " + className + "." + fieldName, e);
        }
    }
}
