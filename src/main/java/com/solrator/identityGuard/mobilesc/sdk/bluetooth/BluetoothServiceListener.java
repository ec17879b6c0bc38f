package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * Receives the events of BluetoothService. Calls come on the service's own threads.
 */
public interface BluetoothServiceListener {

	void serviceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice device);

	void signalStrengthEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi);

	void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device);
}
