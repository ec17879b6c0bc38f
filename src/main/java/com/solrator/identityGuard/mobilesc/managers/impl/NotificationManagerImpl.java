/*
 * Stores the context given to initialize, and starting services initializes the Firebase app with
 * the context passed to startServices rather than the stored one.
 */
package com.solrator.identityGuard.mobilesc.managers.impl;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.NotificationManager;
import com.google.firebase.FirebaseApp;

import org.tinylog.Logger;

public class NotificationManagerImpl extends NotificationManager {

	Context ctx;
	
	public void initialize(Context ctx) throws ManagerInitException {
		this.ctx = ctx;
	}	

    public void startServices(Context ctx) {
    	Logger.debug("Starting fcm service");
    	FirebaseApp.initializeApp(ctx);
    }

}
