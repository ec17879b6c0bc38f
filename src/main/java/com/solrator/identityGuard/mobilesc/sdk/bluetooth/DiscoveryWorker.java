package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

/**
 * Measures the signal of one device, found by name, through rounds of classic discovery that
 * repeat until stopDiscovery. Each round reports RSSI_DETECTED for every sighting of the device,
 * DEVICE_OUT_OF_RANGE when the round ends without one, and DEVICE_NOT_REACHABLE when discovery
 * cannot be started, which also stops the worker.
 */
public abstract class DiscoveryWorker {

	private static final String logTag = DiscoveryWorker.class.getSimpleName();
	// Weakest reading on the proximity scale, sent when there is no reading.
	private static final int NO_SIGNAL = -100;
	private static final long ROUND_PAUSE_MS = 1000;

	private final Context context;
	private final BluetoothAdapter bluetoothAdapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String deviceName;
	private boolean running = false;
	private boolean seenThisRound = false;

	private final Runnable nextRound = new Runnable() {
		@Override
		public void run() {
			startRound();
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			synchronized (DiscoveryWorker.this) {
				if (!running) {
					return;
				}
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null && deviceName.equalsIgnoreCase(device.getName())) {
						seenThisRound = true;
						short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
						ThreadLogger.logInfoArgs(logTag, "Found {}: RSSI = {}", deviceName, rssi);
						onSignalStrength(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.RSSI_DETECTED, rssi);
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
					if (!seenThisRound) {
						ThreadLogger.logInfoArgs(logTag, "{} not found in this discovery round", deviceName);
						onSignalStrength(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE,
								NO_SIGNAL);
					}
					handler.postDelayed(nextRound, ROUND_PAUSE_MS);
				}
			}
		}
	};

	public DiscoveryWorker(Context context) {
		this.context = context;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Called on the main thread for every reading and every failed round.
	 */
	protected abstract void onSignalStrength(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi);

	/**
	 * Starts measuring the device with this name, or switches a running worker to it.
	 */
	public synchronized void startDiscovery(String name) {
		deviceName = name;
		if (!running) {
			running = true;
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, filter);
			startRound();
		}
	}

	public synchronized void stopDiscovery() {
		if (running) {
			running = false;
			handler.removeCallbacks(nextRound);
			context.unregisterReceiver(receiver);
			if (bluetoothAdapter != null) {
				bluetoothAdapter.cancelDiscovery();
			}
			ThreadLogger.logInfo(logTag, "Discovery worker stopped");
		}
	}

	private synchronized void startRound() {
		if (!running) {
			return;
		}
		seenThisRound = false;
		if (bluetoothAdapter == null || !bluetoothAdapter.startDiscovery()) {
			ThreadLogger.logWarn(logTag, "Unable to start Bluetooth discovery");
			onSignalStrength(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, NO_SIGNAL);
			stopDiscovery();
		}
	}
}
