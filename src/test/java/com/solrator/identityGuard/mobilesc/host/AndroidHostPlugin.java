package com.solrator.identityGuard.mobilesc.host;

import com.solrator.identityGuard.mobilesc.stubs.keystore.AndroidKeyStoreProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The parts of an Android device that Robolectric leaves out and the app needs from its start:
 * the "AndroidKeyStore" security provider, and bound services that are really created and bound
 * (Robolectric's own option). Robolectric runs this before it creates the Application of every
 * test.
 */
public class AndroidHostPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        System.setProperty("robolectric.bindRealServices", "true");
    }
}
