/*
 * Contract for the service that manages Bluetooth connections to a smart credential device. It
 * covers connection requests, releases and swaps, auto-connect switching, RSSI monitoring and a
 * single listener that receives screen updates.
 */
package com.solrator.identityGuard.mobilesc;

import com.solrator.identityGuard.mobilesc.model.BluetoothDeviceEntry;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;

public interface BluetoothServiceInterface {
	public boolean turnOffAutoConnectIfRequired();
	public boolean isAutoConnectDisabledForSession();
	public void setAutoConnectDisabledForSession(boolean autoConnectDisabledForSession);
	public void 	addListener(BluetoothServiceListener listener);
	/**
	 * Takes no argument, so it does not pick out one of several listeners.
	 */
	public void 	removeListener();
	public void 	cancelConnection();
	
	public BluetoothDeviceEntry getConnectedDevice();
	public void turnOnAutoConnectIfRequired();
	void setNewCredential(SmartCredentialIdentity identity);
	public void enableMonitorRSSI();
	public void disableMonitorRSSI();
	public boolean requestConnection(String bluetoothAddress);
	public Runnable getBluetoothServiceFinder(BluetoothDeviceEntry device);
	public void releaseConnection(String bluetoothAddress);
	public void swapConnection(String bluetoothAddress);

}
