/*
 * Callback for two BLE events: a scanned peripheral with its device, and a connection state change
 * carried as a ConnectionResult.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

public interface PeripheralScanListener {
    void scannedPeripheral(BluetoothConnectionDetail peripheral, NamedBluetoothDevice device);
    void onConnectionStateChanged(ConnectionResult result);
}
