/*
 * Lists the calls a client makes on the Bluetooth service: listeners, classic and BLE scanning,
 * bonded, bound and connected devices, binding and connecting, auto-connect flags, discovery by
 * name, and RSSI thresholds.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.util.List;

/**
 * What clients of BluetoothService call on the binder it returns from onBind.
 */
public interface BluetoothServiceInterface {

	void addListener(BluetoothServiceListener listener);

	void removeListener(BluetoothServiceListener listener);

	void removeAllListeners();

	void startScanning();

	void stopScanning();

	void startBLEScanning();

	void stopBLEScanning();

	void initializeBLEComponents();

	boolean isBLESupported();

	List<NamedBluetoothDevice> getBondedDevices();

	NamedBluetoothDevice getBoundDevice();

	NamedBluetoothDevice getConnectedDevice();

	/**
	 * According to BluetoothLEService, devices that are not classic go over its BLE link.
	 */
	boolean isClassic(NamedBluetoothDevice device);

	void bind(NamedBluetoothDevice device, boolean autoConnect);

	void connect();

	void unBind();

	BluetoothServiceFinder getBluetoothServiceFinder();

	void setCurrentIdentity(SmartCredential smartCredential);

	void setAutoConnectEnabled(boolean enable);

	boolean isAutoConnectEnabled();

	void setAutoConnectDisabledForSession(boolean disable);

	boolean isAutoConnectDisabledForSession();

	void startDiscovery(String name);

	void stopDiscovery();

	void setRssiConnectionThreshold(NamedBluetoothDevice device, int threshold);

	/**
	 * A threshold is set with a device but removed by name.
	 */
	void removeRssiConnectionThreshold(String name);

	boolean enableMonitorRSSI();

	void disableMonitorRSSI();
}
