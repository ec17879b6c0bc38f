package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

/**
 * Link state that comes with every event of BluetoothService to its listeners.
 */
public enum BluetoothConnectionStatus {
	CONNECTED,
	DISCONNECTED,
	AUTO_CONNECT_ERROR
}
