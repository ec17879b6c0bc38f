/*
 * Stores the context given to initialize. startServices logs a debug message and initialises the
 * default FirebaseApp from the context passed to it, not the stored one.
 */
package com.solrator.identityGuard.mobilesc.managers.stub;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.NotificationManager;
import com.google.firebase.FirebaseApp;

import org.tinylog.Logger;

public class NotificationManagerStub extends NotificationManager {

    Context ctx;

    public void initialize(Context ctx) throws ManagerInitException {

        this.ctx = ctx;
    }

    public void startServices(Context context) {
        Logger.debug("Starting fcm service");

        FirebaseApp.initializeApp(context);
    }
}
