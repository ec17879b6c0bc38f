/*
 * Abstract base for the notification manager: it stores four of the peer references passed by
 * ManagerFactory and leaves initialization to subclasses, and its startServices does nothing.
 */
package com.solrator.identityGuard.mobilesc.managers;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;

public abstract class NotificationManager implements ManagerInterface {
	protected BluetoothManager bluetoothManager;
	protected SmartCredentialManager smartCredentialManager;
	protected SettingsManager settingsManager;
	protected ActivityManager activityManager;

	public abstract void initialize(Context ctx) throws ManagerInitException ;
	
	/**
	 * Its own reference and the NfcManager argument are dropped, so subclasses get no NFC peer
	 * through this class.
	 */
	@Override
	public void setPeers(BluetoothManager bluetoothManager, 
						SmartCredentialManager smartCredentialManager, 
						NotificationManager notificationManager, 
						SettingsManager settingsManager,
						ActivityManager activityManager,
						NfcManager nfcManager){
		this.bluetoothManager = bluetoothManager;
		this.smartCredentialManager = smartCredentialManager;
		this.settingsManager = settingsManager;
		this.activityManager = activityManager;
	}

	public void startServices(Context ctx) {}
	
}
