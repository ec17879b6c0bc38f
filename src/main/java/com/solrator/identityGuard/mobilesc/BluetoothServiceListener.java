/*
 * Callbacks a Bluetooth service uses to drive the screen: icon animation, card refresh, alerts and
 * menu closing.
 */
package com.solrator.identityGuard.mobilesc;

import com.solrator.identityGuard.mobilesc.model.BluetoothDeviceEntry;

public interface BluetoothServiceListener {
	public void enableAnimatedActionIcon();
	public void disableAnimatedActionIcon();
	public void updateScreen(BluetoothDeviceEntry selectedCard);
	public void displayAlert(int titleId);
	public void closeOptionsMenu();
}
