package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;

/**
 * Holds the one options store and the one Bluetooth session options store of the process, so
 * every user reads and writes the same tables. init loads them once; later calls keep them.
 */
public class DataStore {

    private static OptionsStore optionsStore;
    private static EntBTSessionOptions btOptionsStore;

    public static synchronized void init(Context context) {
        if (optionsStore == null) {
            optionsStore = new OptionsStore(context);
        }
        if (btOptionsStore == null) {
            btOptionsStore = new EntBTSessionOptions(context);
        }
    }

    public static synchronized OptionsStore getOptionsStore() throws InitializationException {
        if (optionsStore == null) {
            throw new InitializationException("DataStore.init has not been called.");
        }
        return optionsStore;
    }

    public static synchronized EntBTSessionOptions getBTOptionsStore() throws InitializationException {
        if (btOptionsStore == null) {
            throw new InitializationException("DataStore.init has not been called.");
        }
        return btOptionsStore;
    }
}
