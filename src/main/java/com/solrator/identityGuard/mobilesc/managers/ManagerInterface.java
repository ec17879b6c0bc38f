/*
 * Contract shared by all managers: ManagerFactory calls initialize with the Context first and then
 * setPeers with the six peer managers, while startServices takes its own Context.
 */
package com.solrator.identityGuard.mobilesc.managers;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;

public interface ManagerInterface {
	public void initialize(Context ctx) throws ManagerInitException;
    public void setPeers(BluetoothManager bluetoothManager, SmartCredentialManager smartCredentialManager,
    					NotificationManager notificationManager, SettingsManager settingsManager, 
    					ActivityManager activityManager, NfcManager nfcManager
							);
	public void startServices(Context ctx);
}
