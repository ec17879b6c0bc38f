/*
 * Runs an Android foreground service that lets a paired computer use a stored smart credential
 * over Bluetooth, either through a classic RFCOMM socket or through the BLE service. Clients bind
 * to the service and get a BluetoothServiceBinder, through which they register listeners, scan,
 * bind a device, set RSSI thresholds and switch auto-connect; createServiceFinder then builds the
 * connection task that fits the device type. For a classic link, a background thread runs
 * runSession, which reads length-prefixed commands, answers them through BtSessionCrypto and
 * forwards card commands to the loaded credential. AutoConnectListener, RssiMonitor and the RSSI
 * broadcast receiver share connectedDevice, boundDevice, performingDiscovery and the service
 * object's monitor lock, and together they drop weak links and restart auto-connect. Every outcome
 * reaches callers through listener callbacks, not through return values.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialNotificationManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.ConnectionResult;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.PeripheralScanListener;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BTMessage;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtSessionCrypto;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionException;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexFormatter;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.model.ProximityDisconnect;
import com.solrator.identityGuard.mobilesc.sdk.model.RssiThresholdTracker;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class BluetoothService extends Service {

	private static final String logTag = BluetoothService.class.getSimpleName();

	/**
	 * Used twice: the RFCOMM task builds its socket from this service record, and after a fallback
	 * connect it compares each advertised ParcelUuid string with this value case-insensitively, so
	 * the uppercase form here still matches lowercase output.
	 */
	public static final String BT_SERVICE_UUID_WINDOWS = "F2C6FB99-7DA3-40B5-AAA0-B8377ED0D8E4";

	/**
	 * A CopyOnWriteArrayList lets the notify methods iterate on session, receiver or caller
	 * threads while listeners are added or removed. removeAllListeners sets the field to null, so
	 * every notifier checks for null first and addListener creates a new list.
	 */
	private List<BluetoothServiceListener> bluetoothServiceListenerList = new CopyOnWriteArrayList<BluetoothServiceListener>();
	private IBinder binder = new BluetoothServiceBinder();
	private BluetoothAdapter bluetoothAdapter;
	private DiscoveryWorker btWorker;
	/**
	 * Shared by RfcommConnectionTask, which creates the socket, may replace it with a fallback
	 * socket and closes it on abort, and by closeStreams, which closes it and clears it when a
	 * session ends.
	 */
	private final AtomicReference<BluetoothSocket> socket = new AtomicReference<BluetoothSocket>();
	/**
	 * disconnect and the RSSI receiver set this before they drop a link on purpose. runSession
	 * clears it with getAndSet when a read fails, and uses the old value to tell a deliberate
	 * cancel from a device that went out of range.
	 */
	private AtomicBoolean cancelConnection = new AtomicBoolean(false);
	/**
	 * Both a null field and a reference that holds null mean that nothing is connected. Each
	 * connection task constructor swaps in a fresh empty reference, and several disconnect paths
	 * set the field itself to null, so readers go through getConnectedDevice2, which checks both
	 * levels.
	 */
	private AtomicReference<NamedBluetoothDevice> connectedDevice = null;
	/**
	 * Checked by the AutoConnectListener loop and by enableAutoConnectIfRequired. onDestroy sets
	 * it to true first, so that disconnect callbacks fired during teardown cannot start a new
	 * listener.
	 */
	private AtomicBoolean autoConnectDisabledForSession = new AtomicBoolean();
	/**
	 * RssiMonitor sets this at the start of each discovery round. The RSSI receiver clears it on
	 * ACTION_DISCOVERY_FINISHED while holding the service monitor and calls notify, which wakes
	 * the monitor thread waiting on that same object.
	 */
	private AtomicBoolean performingDiscovery = new AtomicBoolean(false);
	/**
	 * Holds the most recently created monitor. Stop requests, the RFCOMM proximity check and the
	 * RSSI receiver all act on whatever this reference holds at the moment they read it.
	 */
	private AtomicReference<RssiMonitor> rssiMonitor = new AtomicReference<BluetoothService.RssiMonitor>();
	private AtomicReference<Integer> connectionThreshold = new AtomicReference<Integer>();
	private BleEventListener bleEventsListener;

	/**
	 * startScanning replaces this list on every call, and reportScannedDevice adds to it. Each
	 * device is therefore reported to listeners once per scanning call, and it must exist before
	 * bluetoothReceiver gets its first ACTION_FOUND.
	 */
	private List<NamedBluetoothDevice> mScannedPeripherals;
	/**
	 * Loaded from DataStore at the start of each runSession. It keeps the peer's public key
	 * modulus as hex across sessions, and it may stay null, in which case the session falls back
	 * to the default key.
	 */
	private EntBTSessionOptions m_btSessionOptions;
	/**
	 * Starts as true, which means disabled. enableMonitorRSSI and disableMonitorRSSI, as well as
	 * the receiver's own disable path, flip it with compareAndSet, so repeated calls take effect
	 * only once.
	 */
	private AtomicBoolean disabledMonitoringRSSI = new AtomicBoolean(true);
	/**
	 * Together with the next flag, this tracks which receiver is registered, so each one is
	 * registered at most once and unregistered only when registered. Android throws
	 * IllegalArgumentException when asked to unregister a receiver that is not registered.
	 */
	private AtomicBoolean bluetoothRssiReceiverRegistered = new AtomicBoolean(false);
	private AtomicBoolean bluetoothReceiverRegistered = new AtomicBoolean(false);

	/**
	 * Set on an AsyncTask thread by IdentityLoadTask, so it stays null until that task finishes.
	 * connect, both connection tasks and runSession check or use it as the credential that answers
	 * card commands.
	 */
	private JavaScriptCredential softwareCredential;
	private BluetoothLEService btleService;
	/**
	 * The device picked through bind. A connection task constructor sets it when nothing is bound
	 * yet. Disconnect callbacks, failed auto-connects and unBind clear it.
	 */
	private NamedBluetoothDevice boundDevice = null;
	/**
	 * A partial wake lock that is acquired only around the credential calls for commands 5, 10 and
	 * 11 in runSession. Each acquire is paired with a release in a finally block, so an exception
	 * cannot leave it held.
	 */
	private PowerManager.WakeLock wakeLock;
	private AutoConnectListener autoConnectListener;

	/**
	 * Adapts callbacks from the BLE service to this service's listeners. Scan results go out
	 * unchanged; a disconnect also clears the connection state and may restart auto-connect.
	 */
	private class BleEventListener implements PeripheralScanListener {

		@Override
		public void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice peripheral) {
			notifyScannedPeripheral(peripheral, detail);
		}

		@Override
		public void onConnectionStateChanged(ConnectionResult result) {
			ThreadLogger.logDebug(logTag, "Listener called with detail:" + result.getDetail());
			// Both references are cleared before listeners are told, so a listener that queries
			// getConnectedDevice or getBoundDevice from inside the callback already sees no
			// device. Auto-connect is then re-armed if it is configured.
			if (result.getStatus() == BluetoothConnectionStatus.DISCONNECTED) {
				connectedDevice = null;
				boundDevice = null;
				ThreadLogger.logInfoArgs(logTag, "Disconnected. GATT status code: {}. ", result.getGattStatus());
				notifyServiceEvent(result.getStatus(), result.getDetail(), result.getDevice());
				enableAutoConnectIfRequired();
			} else {
				notifyServiceEvent(result.getStatus(), result.getDetail(), result.getDevice());
			}
		}
	}

	/**
	 * A thread that makes auto-connect passes over the stored device. The loop runs again only
	 * through its continue statements, when the device is not bonded or the finder throws
	 * IllegalStateException. Every other path sets the running flag to false at the end of the
	 * pass.
	 */
	private class AutoConnectListener extends Thread {

		private AtomicBoolean runningAutoconnectListener = new AtomicBoolean();
		private AtomicReference<BluetoothServiceFinder> finder = new AtomicReference<BluetoothServiceFinder>();
		private OptionsStore options;

		/**
		 * compareAndSet makes sure only the first stop request aborts the current finder. The
		 * method returns that finder's abort result, or true when there was nothing to abort or
		 * the listener was already stopped.
		 */
		public boolean stopAutoConnectListener() {
			if (runningAutoconnectListener.compareAndSet(true, false)) {
				ThreadLogger.logInfo(logTag, "Requesting AutoConnectListener to stop");
				if (finder.get() != null) {
					return finder.get().abort();
				}
			}
			return true;
		}

		public boolean isRunning() {
			return runningAutoconnectListener.get();
		}

		public AutoConnectListener() {
			// The listener counts as running only when an adapter exists. Without an adapter, run
			// skips its loop and exits at once, because it later calls getBondedDevices on that
			// adapter.
			runningAutoconnectListener.set(BluetoothService.this.bluetoothAdapter != null);
			ThreadLogger.logInfoArgs(logTag, "AutoConnectListener(): runningAutoconnectListener is set to {}",
					(BluetoothService.this.bluetoothAdapter != null));
			try {
				// If DataStore is not initialized, options stays null and the error is only
				// logged.
				options = DataStore.getOptionsStore();
			} catch (InitializationException e2) {
				ThreadLogger.logErrorWithThrowable(e2, logTag, "SDK Initialization Exception");
			}
		}

		@Override
		public void run() {
			while (runningAutoconnectListener.get() == true) {
				ThreadLogger.logInfo(logTag, "Auto-connect attempt is now taking place");
				// When auto-connect is off or disabled for this session, the whole body is skipped
				// and the pass ends at the flag reset below, so the thread stops after one check.
				if (!autoConnectDisabledForSession.get() && isAutoConnectEnabled2()) {
					if (boundDevice != null) {
						ThreadLogger.logInfoArgs(logTag, "First loop: Bound device is: {} ({}) Type: {}",
								boundDevice.getName(), boundDevice.getAddress().substring(0, 11),
								boundDevice.getDeviceType());
					} else {
						ThreadLogger.logInfo(logTag, "First loop: no bound device");
					}
					// retrieve autoConnect device from persistence
					String autoConnect = options.getAutoConnectDevice();

					// ensure bonded devices contain autoConnect device
					Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
					// Becomes the bonded device whose address matches the stored auto-connect
					// address. The match ignores case, and a null stored address matches nothing
					// because equalsIgnoreCase(null) returns false.
					NamedBluetoothDevice acDevice = null;
					if (bondedDevices != null) {
						for (BluetoothDevice bonded : bondedDevices) {
							String addr = bonded.getAddress();
							ThreadLogger.logInfoArgs(logTag, "Bonded device: {} ({}) Type: {}", bonded.getName(),
									addr, bonded.getType());
							if (addr != null && addr.equalsIgnoreCase(autoConnect)) {
								acDevice = new NamedBluetoothDevice(bonded, bonded.getName(), addr, bonded.getType());
								break;
							}
						}
					}
					// The device is not bonded, so the thread sleeps 2 s and retries. Because the
					// running flag stays true, it keeps polling until the device is paired again
					// or stopAutoConnectListener clears the flag.
					if (acDevice == null) {
						ThreadLogger.logInfoArgs(logTag, "{} is no longer paired/bounded. Retry autoconnect in a moment",
								autoConnect);
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							// Do nothing
						}
						continue;
					}

					// Connects only when nothing is connected yet. finder.run() executes on this
					// thread. Both task types throw IllegalStateException when the auto-connect
					// node cannot be reached or its signal is too weak, and that leads to the
					// 2-second retry below.
					if (getConnectedDevice2() == null) {
						ThreadLogger.logErrorArgs(logTag, "not connected, get BluetoothServiceFinder and autoconnect to {}",
								acDevice);
						try {
							finder.set(createServiceFinder(acDevice));
							finder.get().run();
						} catch (IllegalStateException ise) {
							ThreadLogger.logWarn(logTag, ise.getMessage());
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e1) {
								// Do nothing, this is very unlikely
							}
							// The finder is cleared before retrying, so a stop request that
							// arrives during the next pass does not abort a finder that has
							// already failed.
							finder.set(null);
							continue;
						}
					} else {
						ThreadLogger.logErrorArgs(logTag, "already  connected to {}, stop auto connect listener",
								connectedDevice.get().getName());
					}
				}
				// Reached after a finder run that did not throw, after finding that a device is
				// already connected, or when auto-connect is off. In each case the single pass
				// ends here.
				runningAutoconnectListener.set(false);
				ThreadLogger.logInfo(logTag, "AutoConnectListener.run():runningAutoconnectListener is set to false");
			}
			ThreadLogger.logInfo(logTag, "AutoConnectListener is no longer running");
		}
	}

	/**
	 * Monitors the signal strength of a device through repeated discovery and checks it against the configured threshold.
	 */

	private class RssiMonitor extends Thread {

		/**
		 * True only when the constructor found a proximity threshold for the device name. Without
		 * one, the run loop never starts, and isMonitoring reports false at once.
		 */
		private AtomicBoolean running = new AtomicBoolean();
		private NamedBluetoothDevice device;
		private boolean isAutoConnectRequest = false;
		private AtomicReference<RssiThresholdTracker> rssiCollect = new AtomicReference<RssiThresholdTracker>();

		public RssiMonitor(NamedBluetoothDevice dev, boolean boolAutoConnect) {
			device = dev;
			isAutoConnectRequest = boolAutoConnect;
			running.set(initRssiCollector());
		}

		/**
		 * Looks up the device name in the stored proximity-disconnect entries, ignoring case, and
		 * turns the first match's RSSI into the tracker threshold. Any exception, such as an
		 * uninitialized store, is logged and returns false.
		 */
		private boolean initRssiCollector() {
			try {
				Set<ProximityDisconnect> distances = DataStore.getOptionsStore().decodeProximityDisconnect();
				for (ProximityDisconnect dist : distances) {
					if (dist.getName().equalsIgnoreCase(device.getName())) {
						rssiCollect.set(new RssiThresholdTracker(dist.getRssi()));
						return true;
					}
				}
			} catch (Exception e) {
				ThreadLogger.logWarnArgs(logTag, "Unable to initialize MonitorRSSI: {}", e.toString());
			}
			return false;
		}

		/**
		 * Synchronizes on the service object because run waits on that same monitor. The notify
		 * wakes a waiting run loop early, and compareAndSet makes sure only the first call logs
		 * and notifies.
		 */
		public void stopMonitoring() {
			synchronized (BluetoothService.this) {
				if (running.compareAndSet(true, false)) {
					ThreadLogger.logInfoArgs(logTag, "Requesting MonitorRSSI to stop: {}", (Thread.currentThread().getId()));
					BluetoothService.this.notify();
				}
			}
		}

		/**
		 * Passes each real RSSI reading to the tracker, whose recordValue answer decides whether
		 * the receiver drops the link. Without a tracker it answers false, so the link is kept.
		 */
		public boolean isDisconnectRssi(short value) {
			RssiThresholdTracker rssiArray = rssiCollect.get();
			if (rssiArray == null) {
				ThreadLogger.logWarn(logTag, "isDisconnect(value) No collector for RSSI values!");
				return false;
			}
			return rssiArray.recordValue(value);
		}

		public NamedBluetoothDevice getDevice() {
			return device;
		}

		/**
		 * Throws IllegalStateException when there is no tracker. RfcommConnectionTask catches that
		 * and tries again after its next 2-second sleep.
		 */
		public int getLastRssi() throws IllegalStateException {
			RssiThresholdTracker rssiArray = rssiCollect.get();
			if (rssiArray == null) {
				ThreadLogger.logWarn(logTag, "getLastValue() No collector for RSSI values!");
				throw new IllegalStateException();
			}
			return rssiArray.getLastValue();
		}

		/**
		 * Returns Integer.MIN_VALUE without a tracker. The caller's "rssi < threshold" test can
		 * then never be true, so a missing threshold never rejects a connection.
		 */
		public int getRssiThreshold() {
			RssiThresholdTracker rssiArray = rssiCollect.get();
			if (rssiArray == null) {
				ThreadLogger.logWarn(logTag, "getThreshold() No collector for RSSI values!");
				return Integer.MIN_VALUE;
			}
			return rssiArray.getRssiThreshold();
		}

		public boolean isAutoConnectRequest() {
			return isAutoConnectRequest;
		}

		public boolean isDisconnected() {
			RssiThresholdTracker rssiArray = rssiCollect.get();
			if (rssiArray == null) {
				ThreadLogger.logInfo(logTag, "isDisconnect() No collector for RSSI values!");
				return false;
			}
			return rssiArray.isSustainedDrop();
		}

		public boolean isMonitoring() {
			return running.get();
		}

		/**
		 * Each round starts discovery, arms a 5-second cancel timer, waits on the service monitor
		 * until the receiver clears performingDiscovery or monitoring stops, and then pauses for
		 * one second. The loop ends when running turns false or startDiscovery returns false.
		 */
		public void run() {
			ThreadLogger.logInfoArgs(logTag, "MonitorRSSI started with thread id: {}",
					(Thread.currentThread().getId()));

			while (running.get() && bluetoothAdapter.startDiscovery() == true) {
				performingDiscovery.set(true);
				// Cancel discovery in a while if discovery was not terminated
				// on its own
				Timer timer = new Timer();
				// If discovery is still flagged after 5000 ms, the timer cancels it. Android then
				// broadcasts ACTION_DISCOVERY_FINISHED, and the receiver clears the flag and wakes
				// this thread, so a round cannot block forever.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						if (performingDiscovery.get() == true) {

							// Request to stop the discovery session
							bluetoothAdapter.cancelDiscovery();
						}

					}
				}, 5000);

				// Block until discovery finishes.
				synchronized (BluetoothService.this) {
					// The while loop rechecks both flags after each wake-up, so a spurious wake-up
					// or an unrelated notify does not end the round early. An interrupt breaks out
					// of the wait.
					while (performingDiscovery.get() == true && running.get() == true) {
						try {
							BluetoothService.this.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				}

				// Discovery is over, cancel timer
				timer.cancel();

				// When monitoring was stopped in the middle of a round, discovery is cancelled
				// instead of sleeping, so the adapter is not left scanning after the monitor
				// exits.
				if (running.get() == true) {
					// Sleep for a 1 second
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				} else {
					// Request to cancel Bluetooth discovery
					bluetoothAdapter.cancelDiscovery();
				}

			}

			// Failed to start discovery
			if (running.compareAndSet(true, false)) {
				// The running flag is still true here only when startDiscovery returned false. A
				// stop request would already have cleared it, and then nothing is logged.
				ThreadLogger.logInfo(logTag, "MonitorRSSI: Failed to start Bluetooth Discovery");
			}

			// Log that the monitor has now stopped
			ThreadLogger.logInfo(logTag, "MonitorRSSI stopped");
		}
	}

	/**
	 * Returned from onBind. Each method runs on the calling client's thread and reads or writes
	 * the service fields directly, without locking.
	 */
	private class BluetoothServiceBinder extends Binder implements BluetoothServiceInterface {
		private boolean isAutoConnectDevice;

		public void addListener(BluetoothServiceListener listener) {
			ThreadLogger.logInfo(logTag, "Add bluetooth listener");
			if (bluetoothServiceListenerList == null) {
				bluetoothServiceListenerList = new CopyOnWriteArrayList<BluetoothServiceListener>();
			}
			// The contains check makes repeated adds of the same listener harmless, so each
			// listener receives each event once.
			if (!bluetoothServiceListenerList.contains(listener)) {
				bluetoothServiceListenerList.add(listener);
			}
		}

		public void removeListener(BluetoothServiceListener listener) {
			ThreadLogger.logInfo(logTag, "Remove bluetooth listener");
			bluetoothServiceListenerList.remove(listener);
		}

		public void removeAllListeners() {
			ThreadLogger.logInfo(logTag, "Remove all listeners");
			// Setting the list to null makes every notify method log and return, until addListener
			// creates a new list.
			bluetoothServiceListenerList = null;
		}

		/**
		 * The result list is reset even when scanning is already running, so devices found earlier
		 * are reported again. Only the first call of a scanning period registers the receiver and
		 * starts discovery.
		 */
		public void startScanning() {
			mScannedPeripherals = new ArrayList<NamedBluetoothDevice>();
			if (bluetoothReceiverRegistered.compareAndSet(false, true)) {
				ThreadLogger.logInfo(logTag, "Bluetooth classic scanning started");
				// Unregister the RSSI receiver while scanning
				if (bluetoothRssiReceiverRegistered.compareAndSet(true, false)) {
					unregisterReceiver(bluetoothRssiReceiver);
				}
				registerBluetoothReceiver();
			}
		}

		public void stopScanning() {
			if (bluetoothReceiverRegistered.compareAndSet(true, false)) {
				ThreadLogger.logInfo(logTag, "Bluetooth classic scanning stopped");
				// Discovery is stopped before the scan receiver is unregistered, so no scan
				// results are left arriving for a receiver that is gone.
				bluetoothAdapter.cancelDiscovery();
				unregisterReceiver(bluetoothReceiver);
				// Register the RSSI receiver again
				if (bluetoothRssiReceiverRegistered.compareAndSet(false, true)) {
					registerRssiReceiver();
				}
			}
		}

		public List<NamedBluetoothDevice> getBLEScannedPeripherals() {
			return null;
		}

		/**
		 * Creates the BLE service and its listener on first use, so it can be called before
		 * initializeBLEComponents.
		 */
		public boolean isBLESupported() {
			if (btleService == null) {
				initializeBLEComponents();
			}
			return btleService.isBLESupported();
		}

		/**
		 * btleService must already exist, through initializeBLEComponents or isBLESupported, or
		 * this call fails. The same holds for startBLEScanning.
		 */
		public void stopBLEScanning() {
			btleService.stopScanning();
		}

		/**
		 * Gets the shared BLE service from the application context and attaches the listener only
		 * once, so repeated calls do not stack listeners.
		 */
		public void initializeBLEComponents() {
			if (btleService == null) {
				btleService = BluetoothLEService.getInstance(getApplicationContext());
			}
			if (bleEventsListener == null) {
				bleEventsListener = new BleEventListener();
				btleService.setListener(bleEventsListener);
			}
		}

		public void startBLEScanning() {
			btleService.startScanning();
		}

		public List<NamedBluetoothDevice> getBondedDevices() {
			return getBondedPairedDevices();
		}

		/**
		 * Returns the stored device list, or null if reading the store fails for any reason.
		 */
		public List<NamedBluetoothDevice> getBTDevices() {
			try {
				// retrieve the standard options store
				OptionsStore options = DataStore.getOptionsStore();
				return options.decodeBTPairedDevices();
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
				return null;
			}
		}

		/**
		 * Skips devices whose address is already stored. isDeviceInStore compares addresses
		 * case-sensitively, while removeBTDevice ignores case, so two spellings of one address can
		 * both be stored.
		 */
		public void addBTDevice(NamedBluetoothDevice device) {
			try {
				OptionsStore options = DataStore.getOptionsStore();
				List<NamedBluetoothDevice> paired = options.decodeBTPairedDevices();
				// Avoid duplicates in store
				if (!isDeviceInStore(device.getAddress())) {
					paired.add(device);
					options.setBTPairedDevices(NamedBluetoothDevice.encode(paired));
				}
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
		}

		public void removeBTDevice(String address) {
			try {
				OptionsStore options = DataStore.getOptionsStore();
				List<NamedBluetoothDevice> paired = options.decodeBTPairedDevices();
				// Removes every stored entry whose address matches, ignoring case, then writes the
				// whole remaining list back in one encode call.
				for (Iterator<NamedBluetoothDevice> i = paired.iterator(); i.hasNext();) {
					NamedBluetoothDevice device = i.next();
					if (device.getAddress().equalsIgnoreCase(address)) {
						i.remove();
					}
				}
				options.setBTPairedDevices(NamedBluetoothDevice.encode(paired));
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
		}

		public void clearBTDeviceStore() {
			try {
				// retrieve the standard options store
				OptionsStore options = DataStore.getOptionsStore();
				options.setBTPairedDevices(NamedBluetoothDevice.encode(null));
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
		}

		/**
		 * Returns false both when the address is absent and when the store cannot be read, so a
		 * read failure looks like "not stored".
		 */
		public boolean isDeviceInStore(String address) {
			try {
				// retrieve the standard options store
				OptionsStore options = DataStore.getOptionsStore();
				List<NamedBluetoothDevice> paired = options.decodeBTPairedDevices();
				for (NamedBluetoothDevice storedDevice : paired) {
					if (storedDevice.getAddress().equals(address)) {
						ThreadLogger.logInfoArgs(logTag, "Device: {} is already in store. Skipping", address);
						return true;
					}
				}
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
			return false;
		}

		public NamedBluetoothDevice getBoundDevice() {
			return boundDevice;
		}

		/**
		 * First loads the identity if none is loaded. Auto-connect clears any binding first, so
		 * ERROR_ALREADY_BOUND fires only when a manual bind replaces an existing one. Next it
		 * persists the auto-connect address and may start the listener, or cancels the listener
		 * for a manual bind. Finally it binds and reports DEVICE_BINDING_CHANGE.
		 */
		public void bind(NamedBluetoothDevice device, boolean autoConnect) {
			SmartCredential credential = getCurrentIdentity();
			// Set Identity
			if (softwareCredential == null && credential != null) {
				setCurrentIdentity(credential);
			}

			// Configure as AutoConnect device
			isAutoConnectDevice = autoConnect;
			if (autoConnect == true) {
				// Auto-connect replaces any existing binding
				boundDevice = null;
			}

			// Report if binding already exists for this session
			if (boundDevice != null) {
				// The conflict is only reported; the method goes on and replaces the existing
				// binding anyway.
				notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_ALREADY_BOUND,
						boundDevice);
			}

			try {
				OptionsStore options = DataStore.getOptionsStore();
				if (autoConnect) {
					options.setAutoConnectDevice(device.getAddress());
					enableAutoConnectIfRequired();
				} else
					cancelAutoConnectListener();
			} catch (InitializationException e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}

			// Bind the device
			boundDevice = device;

			notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_BINDING_CHANGE,
					boundDevice);
		}

		/**
		 * Opens no link itself. It loads the identity if needed, reports a missing identity or
		 * missing binding as events, and switches persistent auto-connect off when it was on.
		 */
		public void connect() {
			SmartCredential credential = getCurrentIdentity();
			// Set Identity
			if (softwareCredential == null && credential != null) {
				setCurrentIdentity(credential);
			}

			if (softwareCredential == null) {
				notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY,
						null);
			} else {
				ThreadLogger.logInfoArgs(logTag, "SC loaded: {}", softwareCredential.toString());

				// A missing binding is reported, but the auto-connect check below still runs.
				if (boundDevice == null) {
					notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
							BluetoothConnectionDetail.ERROR_MISSING_DEVICE_BINDING, null);
				}

				// A manual connect disables auto connect
				if (isAutoConnectEnabled()) {
					setAutoConnectEnabled(false);
					notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
							BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_DISABLED_BY_MANUAL_CONNECT, null);
				}
			}
		}

		/**
		 * closeConnection ignores its argument and disconnects whichever device is connected, or
		 * else the bound one. The binding is then cleared and listeners get a binding change with
		 * no device.
		 */
		public void unBind() {
			ThreadLogger.logWarnArgs(logTag, "Unbind request for device: {}", boundDevice);
			closeConnection(boundDevice);
			boundDevice = null;
			notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_BINDING_CHANGE,
					null);
		}

		public SmartCredential getCurrentIdentity() {
			return getCurrentIdentity2();
		}

		/**
		 * AsyncTask.execute runs tasks one at a time on the shared serial executor, so credential
		 * loads happen in the order they were requested. The serial number is also stored as the
		 * auto-connect identity.
		 */
		public void setCurrentIdentity(SmartCredential smartCredential) {
			(new IdentityLoadTask(smartCredential)).execute();
			try {
				OptionsStore options = DataStore.getOptionsStore();
				options.setAutoConnectIdentity(smartCredential.getSerialNumber());
			} catch (InitializationException e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
		}

		public void closeConnection(NamedBluetoothDevice device) {
			disconnect();
		}

		/**
		 * The discovery worker is created once and reused for later addresses. Its signal-strength
		 * callbacks go to the same listeners as the RSSI receiver's readings.
		 */
		public void startDiscovery(String address) {
			if (btWorker == null) {
				btWorker = new DiscoveryWorker(getApplicationContext()) {

					@Override
					protected void onSignalStrength(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi) {
						notifySignalStrength(status, detail, rssi);
					}
				};
			}
			btWorker.startDiscovery(address);
		}

		public void stopDiscovery() {
			if (btWorker != null) {
				btWorker.stopDiscovery();
			}
		}

		public void setAutoConnectDisabledForSession(boolean disable) {
			ThreadLogger.logErrorArgs(logTag, "setAutoConnectDisabledForSession({})", disable);
			autoConnectDisabledForSession.set(disable);
		}

		public boolean isClassic(NamedBluetoothDevice device) {
			return isClassicDevice(device);
		}

		/**
		 * Entries are keyed by device name, which is how RssiMonitor and the RSSI receiver find
		 * them later. The whole set is decoded, changed and encoded back.
		 */
		public void setRssiConnectionThreshold(NamedBluetoothDevice device, int threshold) {
			try {
				OptionsStore options = DataStore.getOptionsStore();
				Set<ProximityDisconnect> disconnections = options.decodeProximityDisconnect();
				disconnections.add(new ProximityDisconnect(device.getName(), threshold));
				options.setProximityDisconnect(ProximityDisconnect.encode(disconnections));
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
		}

		/**
		 * Looks the name up with an exact, case-sensitive match, whereas the monitor's lookup
		 * ignores case. It returns -1 when there is no entry or the store cannot be read.
		 */
		public int getRssiConnectionThreshold(NamedBluetoothDevice device) {
			try {
				OptionsStore options = DataStore.getOptionsStore();
				Set<ProximityDisconnect> disconnections = options.decodeProximityDisconnect();
				for (ProximityDisconnect dist : disconnections) {
					if (dist.getName().equals(device.getName())) {
						return dist.getRssi();
					}
				}
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
			return -1;
		}

		public void removeRssiConnectionThreshold(String name) {
			try {
				OptionsStore options = DataStore.getOptionsStore();
				Set<ProximityDisconnect> disconnections = options.decodeProximityDisconnect();
				for (Iterator<ProximityDisconnect> i = disconnections.iterator(); i.hasNext();) {
					ProximityDisconnect device = i.next();
					if (device.getName().equalsIgnoreCase(name)) {
						i.remove();
					}
				}
				options.setProximityDisconnect(ProximityDisconnect.encode(disconnections));
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}

		}

		public void setAutoConnectEnabled(boolean enable) {
			try {
				OptionsStore options = DataStore.getOptionsStore();
				options.setAutoConnect(enable);
			} catch (InitializationException ex) {
				ThreadLogger.logInfo(logTag, "Unable to persist auto connect device and identity");
			}
		}

		public boolean isAutoConnectEnabled() {
			return isAutoConnectEnabled2();
		}

		public NamedBluetoothDevice getConnectedDevice() {
			return connectedDevice != null ? connectedDevice.get() : null;
		}

		public boolean isAutoConnectDisabledForSession() {
			return autoConnectDisabledForSession.get();
		}

		/**
		 * Returns true only when monitoring changes from disabled to enabled. It then registers
		 * the RSSI receiver if needed and starts a monitor for the current connection, if there is
		 * one. Calls made while monitoring is already enabled return false.
		 */
		public boolean enableMonitorRSSI() {
			if (disabledMonitoringRSSI.compareAndSet(true, false)) {

				if (bluetoothRssiReceiverRegistered.compareAndSet(false, true)) {

					// Register Bluetooth RSSI Receiver
					registerRssiReceiver();

				}

				NamedBluetoothDevice dev = getConnectedDevice();
				if (dev != null) {
					rssiMonitor.set(new RssiMonitor(dev, false));
					rssiMonitor.get().start();
				}

				return true;
			} else if (rssiMonitor.get().isMonitoring() == true) {
				return false;
			} else {
				return false;
			}
		}

		/**
		 * Stops in the reverse order of enabling: first the receiver is removed, then the current
		 * monitor is asked to stop and wakes from its wait.
		 */
		public void disableMonitorRSSI() {
			if (disabledMonitoringRSSI.compareAndSet(false, true)) {
				if (bluetoothRssiReceiverRegistered.compareAndSet(true, false)) {
					unregisterReceiver(bluetoothRssiReceiver);
				}
				ThreadLogger.logInfo(logTag, "Request to disable RSSI Monitor");
				RssiMonitor monitor = rssiMonitor.get();
				if (monitor != null) {
					monitor.stopMonitoring();
				}
			}
		}

		/**
		 * Builds a finder for the current binding; its type follows the bound device's Bluetooth
		 * type.
		 */
		public BluetoothServiceFinder getBluetoothServiceFinder() {
			return createServiceFinder(boundDevice);
		}

	}

	/**
	 * A classic device gets an RFCOMM task; every other type, including dual-mode and unknown,
	 * gets a BLE task. The device must be non-null, because isClassicDevice reads its type.
	 */
	private BluetoothServiceFinder createServiceFinder(NamedBluetoothDevice dev) {

		if (isClassicDevice(dev)) {
			return new RfcommConnectionTask(dev);
		} else {
			return new BleConnectionTask(dev);
		}
	}

	/**
	 * Connects through the BLE service. The constructor replaces connectedDevice with a fresh
	 * empty reference, so creating a finder resets the connected state before any connection
	 * attempt.
	 */
	private class BleConnectionTask extends BluetoothServiceFinder {

		private final NamedBluetoothDevice device;

		private BleConnectionTask(NamedBluetoothDevice dev) {
			connectedDevice = new AtomicReference<NamedBluetoothDevice>();
			device = dev;
			if (device == null) {
				notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.SERVICE_COMM_ERROR, null);
			} else {
				if (boundDevice == null) {
					boundDevice = dev;
				}
			}
		}

		@Override
		public synchronized boolean abort() {
			ThreadLogger.logInfo(logTag, "Trying to abort auto connect for some reason");
			disconnect();
			return true;
		}

		/**
		 * In auto-connect mode, a loaded credential is required, and the identity must be allowed
		 * on this device. The BLE service then connects synchronously on this thread. CONNECTED
		 * records the device; DISCONNECTED clears the state and, under auto-connect, throws so
		 * that AutoConnectListener retries.
		 */
		@Override
		public void run() {
			ThreadLogger.logInfoArgs(logTag, "SC loaded: {}", String.valueOf(softwareCredential));

			if (isAutoConnectEnabled2()) {
				try {
					// The returned store is discarded; this call only logs when initialization
					// failed.
					DataStore.getOptionsStore();
				} catch (InitializationException e) {
					ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
				}

				// Check to see if there is an identity set for auto-connect
				if (softwareCredential == null) {
					// Missing auto connect identity
					ThreadLogger.logError(logTag, "Auto-connect identity has not been set!");
					notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.ERROR_MISSING_IDENTITY,
							null);
					return;

				}

				SmartCredential identity = getCurrentIdentity2();
				if (!SmartCredentialSDK.isActivationOrUsageAllowed(identity.getAllowUnsecured())) {
					ThreadLogger.logInfo(logTag,
							"AutoConnect cannot be established to an identity which cannot be used on an unsecured device");
					abort();
					notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
							BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
					return;
				}
			}

			ConnectionResult bleResult = btleService.connect(device.getAddress(), softwareCredential,
					isAutoConnectEnabled2());
			// A null result is reported as unreachable, and neither device reference is changed.
			if (bleResult == null) {
				notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.DEVICE_NOT_REACHABLE,
						device);
			} else {
				ThreadLogger.logInfoArgs(logTag,
						"BLE connection Thread returned with detail: {}", bleResult.getDetail());
				switch(bleResult.getStatus()) {
					case CONNECTED:
						if (connectedDevice == null) {
							connectedDevice = new AtomicReference<NamedBluetoothDevice>();
						}
						connectedDevice.set(device);
						break;
					case DISCONNECTED:
						connectedDevice = null;
						boundDevice = null;
						if (isAutoConnectEnabled2()) {
							throw new IllegalStateException("AutoConnect node " + device.getName() + " cannot be reached.");
						}
						break;
				}
			}
		}
	}

	/**
	 * Connects to a classic Bluetooth device over RFCOMM, either for a manual binding or for auto-connect with the stored
	 * identity.
	 */
	private class RfcommConnectionTask extends BluetoothServiceFinder {

		/**
		 * The UUID is parsed once for each task and used to build the socket from the service
		 * record.
		 */
		private final UUID SERVICE_UUID = UUID.fromString(BT_SERVICE_UUID_WINDOWS);
		private final NamedBluetoothDevice device;

		/**
		 * If building the socket fails or the device is null, the shared socket is set to null and
		 * run does nothing. The device still becomes the binding when none exists.
		 */
		private RfcommConnectionTask(NamedBluetoothDevice dev) {
			connectedDevice = new AtomicReference<NamedBluetoothDevice>();
			device = dev;
			BluetoothSocket sock = null;
			try {
				if (dev != null) {
					sock = bluetoothAdapter.getRemoteDevice(dev.getAddress())
							.createRfcommSocketToServiceRecord(SERVICE_UUID);
				} else {
					notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.SERVICE_COMM_ERROR,
							null);
				}
			} catch (IOException e) {
				// The device is non-null here, because the IOException can only come from the
				// branch that checked it.
				ThreadLogger.logWarnArgs(logTag, "Error creating RFCOMM socket for {}: {}", dev.getName(), e.getMessage());
				notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.SERVICE_COMM_ERROR, null);
			}
			if (boundDevice == null) {
				boundDevice = dev;
			}
			socket.set(sock);
		}

		/**
		 * Synchronized together with abort, so two threads closing the shared socket cannot both
		 * close it and clear it at the same time.
		 */
		private synchronized void closeSocket() {
			ThreadLogger.logInfo(logTag, "Close socket called??");
			if (socket.get() != null) {
				try {
					socket.get().close();
				} catch (IOException e) {
					ThreadLogger.logInfoArgs(logTag, "Problem closing Bluetooth socket: {}", e.getMessage());
				}
				socket.set(null);
			}
		}

		@Override
		public synchronized boolean abort() {
			ThreadLogger.logInfo(logTag, "Trying to abort auto connect for some reason");
			closeSocket();
			RssiMonitor monitor = rssiMonitor.get();
			if (monitor != null) {
				monitor.stopMonitoring();
			}

			return true;
		}

		@Override
		public void run() {
			// A null socket means construction failed, so there is nothing to do. A missing
			// binding closes the unused socket.
			if (socket.get() != null) {
				if (boundDevice == null) {
					ThreadLogger.logError(logTag, "No Binding exists");
					closeSocket();
				} else {

					// Discovery is cancelled before connecting because an ongoing inquiry slows
					// RFCOMM connection setup.
					bluetoothAdapter.cancelDiscovery();
					ThreadLogger.logInfoArgs(logTag, "BluetoothServiceFinder: Waiting to connect to {} ({})", device.getName(),
							device.getAddress().substring(0, 11));
					try {
						socket.get().connect();
					} catch (IOException e) {
						ThreadLogger.logWarnArgs(logTag, "Bluetooth Socket threw an exception: {}", e.getMessage());

						try {
							ThreadLogger.logError(logTag, "Trying Fallback.. ");
							// The fallback calls the device's createRfcommSocket(int) through
							// reflection, using channel 1, and replaces the shared socket with the
							// result. Because that bypasses the service record, the device's
							// advertised UUIDs are checked afterwards, and the attempt is
							// abandoned if the service UUID is absent.
							Class<?> clazz = socket.get().getRemoteDevice().getClass();
							Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };
							Method m = clazz.getMethod("createRfcommSocket", paramTypes);

							Object[] params = new Object[] { Integer.valueOf(1) };
							BluetoothSocket sockFallback = (BluetoothSocket) m.invoke(socket.get().getRemoteDevice(), params);
							socket.set(sockFallback);
							// Let the system settle
							Thread.sleep(500);
							socket.get().connect();

							ThreadLogger.logInfoArgs(logTag,
									"BluetoothServiceFinder: Connected through fallback socket to {} checking the UUIDs..",
									device.getName());
							// check for the service records
							ParcelUuid[] uuids = socket.get().getRemoteDevice().getUuids();
							boolean bServiceFound = false;
							for (ParcelUuid uuid : uuids) {
								String sUUID = uuid.toString();
								// Only the first eight characters of each UUID are logged.
								ThreadLogger.logInfoArgs(logTag, "Found service {}", sUUID.substring(0, 8));
								if (sUUID.equalsIgnoreCase(BT_SERVICE_UUID_WINDOWS)) {
									bServiceFound = true;
									break;
								}
							}
							if (!bServiceFound) {
								throw new Exception("Connected without Entrust Service");
							} else {
								ThreadLogger.logInfoArgs(logTag,
										"BluetoothServiceFinder: Successfully connected to Entrust service through fallback socket to {}",
										device.getName());
							}
						} catch (Exception e1) {
							ThreadLogger.logWarnArgs(logTag, "Couldn't establish Bluetooth connection: {}", e1.getMessage());
							closeSocket();

							// Monitored AutoConnect only
							if (isAutoConnectEnabled2()) {
								if (getAutoConnectDevice2() != null
										&& getAutoConnectDevice2().equals(device.getAddress())) {
									boundDevice = null;
									connectedDevice = null;
									throw new IllegalStateException("AutoConnect node " + device.getName() + " cannot be reached.");
								}
							}

							notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
									BluetoothConnectionDetail.DEVICE_NOT_REACHABLE, null);
							boundDevice = null;
							connectedDevice = null;
							return;
						}
					}
					ThreadLogger.logInfoArgs(logTag, "BluetoothServiceFinder: Successfully connected to {} ({})", device.getName(),
							device.getAddress().substring(0, 11));

					// Auto-connect links pass a proximity check and an identity check before any
					// session starts; manual connections skip both.
					if (isAutoConnectEnabled2()) {
						// Monitor RSSI for AutoConnect devices
						rssiMonitor.set(new RssiMonitor(device, true));
						if (rssiMonitor.get().isMonitoring() == true) {

							ThreadLogger.logInfo(logTag, "Must check RSSI for AutoConnect!");
							// Stays MAX_VALUE if no RSSI value could be collected
							int rssi = Integer.MAX_VALUE;
							rssiMonitor.get().start();
							// Makes up to five 2-second waits. The first successful getLastRssi
							// call stops the monitor, which ends the loop. If no reading arrives,
							// the loop runs out after about 10 s with rssi still at MAX_VALUE.
							for(int i = 0; rssiMonitor.get().isMonitoring() == true && i < 5; i++) {
								try {
									// Gracefully sleep to let MonitorRSSI
									// collect RSSI values
									Thread.sleep(2000);
									// Capture last RSSI
									rssi = rssiMonitor.get().getLastRssi();
									rssiMonitor.get().stopMonitoring();
								} catch (IllegalStateException iae) {
									// Another attempt may be handy to get an
									// RSSI value
									ThreadLogger.logInfo(logTag, "No data yet for RSSI value; sleep then try again");
								} catch (InterruptedException ie) {
									// Try again to get some RSSI value
									ThreadLogger.logInfo(logTag, "Sleep waiting on RSSI data was interupted; try again");
								}
							}
							// MAX_VALUE means that no reading arrived, and values at or below
							// Short.MIN_VALUE mean the device gave no signal strength. Otherwise,
							// for example, a reading of -60 against a threshold of -70 passes,
							// while -80 is below -70 and the link is aborted.
							if (rssi <= Short.MIN_VALUE || rssi == Integer.MAX_VALUE) {
								abort();
								throw new IllegalStateException("AutoConnect RSSI signal could not be determined.");
							} else {
								ThreadLogger.logInfoArgs(logTag, "Got RSSI value for AutoConnect: {}", rssi);
								int threshold = rssiMonitor.get().getRssiThreshold();
								if (rssi < threshold) {
									abort();
									throw new IllegalStateException("AutoConnect RSSI signal is not strong enough.");
								}
							}
						}
						// Auto-connect can be switched off by a client during the RSSI wait; in
						// that case the task returns and no session starts.
						if (!isAutoConnectEnabled2()) {
							ThreadLogger.logInfo(logTag, "AutoConnect is no longer applicable!");
							return;
						}

						// Retrieve the options store
						try {
							DataStore.getOptionsStore();
						} catch (InitializationException e) {
							ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
						}

						// Check to see if there is an identity set for
						// auto-connect
						if (softwareCredential == null) {
							// Missing auto connect identity
							ThreadLogger.logError(logTag, "Auto-connect identity has not been set!");
							notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
									BluetoothConnectionDetail.ERROR_MISSING_IDENTITY, null);
							return;
						}

						// The identity must be allowed on this device; if it is not, the socket is
						// closed and listeners are told why.
						final SmartCredential identity = getCurrentIdentity2();
						if (!SmartCredentialSDK.isActivationOrUsageAllowed(identity.getAllowUnsecured())) {
							ThreadLogger.logInfo(logTag,
									"AutoConnect cannot be established to an identity which cannot be used on an unsecured device");
							abort();
							notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
									BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
							return;
						}
					}
					
					// The session runs on its own thread, so run returns right after starting it,
					// and the AutoConnectListener pass that called run ends. connectedDevice is
					// set before runSession, which reads it through getConnectedDevice2.
					new Thread() {
						@Override
						public void run() {
							try {
								InputStream is;
								OutputStream os;

								is = socket.get().getInputStream();
								os = socket.get().getOutputStream();

								device.setCurrentConnection(socket.get());

								if (connectedDevice == null) {
									connectedDevice = new AtomicReference<NamedBluetoothDevice>();
								}
								connectedDevice.set(device);

								// runSession receives the auto-connect state, which decides
								// whether the connect event reports an auto-connect or a manual
								// connection.
								runSession(is, os, isAutoConnectEnabled2());
							} catch (IOException e1) {
								ThreadLogger.logWarnArgs(logTag,
										"Error setting up communication with Bluetooth Reader -> {}",
										Log.getStackTraceString(e1));
								closeSocket();
								// Report connection lost if this was not an
								// AutoConnect scenario
								if (!isAutoConnectEnabled2()) {
									notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
											BluetoothConnectionDetail.SERVICE_COMM_ERROR, null);
								}
							}
						}
					}.start();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ThreadLogger.logInfo(logTag, "Bluetooth service onCreate() been called");
		DataStore.init(this);

		// Get Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Create wake lock
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off. runSession acquires
		// and releases it around each credential operation.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Entrust SC SDK");

		// Register Bluetooth RSSI Receiver
		if (bluetoothRssiReceiverRegistered.compareAndSet(false, true)) {
			registerRssiReceiver();
		}
		SmartCredential identity = getCurrentIdentity2();
		// Load the current credential
		if (identity != null) {
			// Uses the thread pool executor instead of execute, so this startup load does not
			// queue behind other serial AsyncTasks.
			new IdentityLoadTask(identity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Run the service in the foreground
		SmartCredentialNotificationManager sdkNotifications = SmartCredentialNotificationManager.getInstance();

		ThreadLogger.logInfo(logTag, "Starting BluetoothService as a foreground Service");
		// Tapping the notification opens this app's system settings page, named by the package
		// that the notification manager reports.
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + sdkNotifications.getPackageName());
		intent.setData(uri);
		// FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
		// FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager;
		String NOTIFICATION_CHANNEL_ID = "BluetoothService_service";
		String channelName = "BluetoothService";

		// IMPORTANCE_NONE lets the required foreground notification exist while keeping it out of
		// sight.
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
				NotificationManager.IMPORTANCE_NONE);
		notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(chan);


		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),NOTIFICATION_CHANNEL_ID );
		Notification notification = notificationBuilder
				.setCategory(Notification.CATEGORY_SERVICE).setPriority(NotificationManager.IMPORTANCE_MIN)
				.setSmallIcon(sdkNotifications.getNotificationIcon())
				.setContentIntent(pendingNotificationIntent)
				.setContentText(sdkNotifications.getNotificationDescription())
				.setContentTitle(sdkNotifications.getNotificationTitle()).build();

		//we are starting the service with notification id 110.
		startForeground(110, notification);

		ThreadLogger.logInfo(logTag, "Bluetooth service onCreate() been complete");
	}

	@Override
	public void onDestroy() {
		// The session disable flag is set before disconnecting, so disconnect callbacks during
		// teardown do not start a new AutoConnectListener. Each receiver is unregistered only if
		// its flag shows it registered.
		super.onDestroy();
		ThreadLogger.logInfo(logTag, "Bluetooth service onDestroy() been called");
		autoConnectDisabledForSession.set(true);

		// Close connection to Bluetooth reader if any
		disconnect();

		if (btleService != null) {
			// Free up any BLE scanning resources for example
			btleService.releaseResources();
		}

		// Request AutoConnectListener to stop thread
		if (autoConnectListener != null && autoConnectListener.isRunning() == true) {
			autoConnectListener.stopAutoConnectListener();
		}

		if (bluetoothRssiReceiverRegistered.compareAndSet(true, false)) {
			unregisterReceiver(bluetoothRssiReceiver);
		}

		if (bluetoothReceiverRegistered.compareAndSet(true, false)) {
			unregisterReceiver(bluetoothReceiver);
		}

		//removing notifications, if BluetoothService onDestroy() been called.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notifications with ids 42, 110 and 45. Id 110 is the foreground notification
		// posted in onCreate.
		notificationManager.cancel(42);
		notificationManager.cancel(110);
		notificationManager.cancel(45);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ThreadLogger.logInfo(logTag, "Bluetooth service has been started");
		// START_STICKY asks the system to recreate the service if it is killed, with a null
		// intent.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the app's task is swiped away, the service's notifications are removed, but the
		// service itself is not stopped here.
		super.onTaskRemoved(rootIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(42);
		notificationManager.cancel(110);
		notificationManager.cancel(45);
	}

	/**
	 * Turns a SmartCredential into the JavaScript credential off the main thread, and stores it
	 * through setSoftwareCredential.
	 */
	private class IdentityLoadTask extends AsyncTask<Void, Void, Void> {
		private SmartCredential mIdentity;

		public IdentityLoadTask(SmartCredential id) {
			mIdentity = id;
		}

		protected Void doInBackground(Void... args) {
			ThreadLogger.logInfoArgs(logTag, "doInBackground software SC: {}", mIdentity.getName());
			setSoftwareCredential(mIdentity);
			return null;
		}

		protected void onPostExecute(Void result) {
			// run on UI thread.
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * Broadcast receiver to handle discovery of Bluetooth RSSI signals
	 */

	private final BroadcastReceiver bluetoothRssiReceiver = new BroadcastReceiver() {

		// Set when the monitored device shows up during the current discovery round, and reset at
		// ACTION_DISCOVERY_FINISHED, so a round that misses the device can be detected.
		private boolean discoveredDevice;

		// True when any stored proximity entry matches the device name, ignoring case. A store
		// error counts as disabled, and the monitor is then stopped.
		private boolean isProximityCheckEnabled(NamedBluetoothDevice dev) {
			try {
				Set<ProximityDisconnect> distances = DataStore.getOptionsStore().decodeProximityDisconnect();
				for (ProximityDisconnect dist : distances) {
					if (dist.getName().equalsIgnoreCase(dev.getName())) {
						return true;
					}
				}
			} catch (Exception e) {
				ThreadLogger.logWarnArgs(logTag, "Unable to initialize MonitorRSSI: {}", e.toString());
			}

			return false;
		}

		// Same steps as the binder's disableMonitorRSSI, but run from inside this receiver's own
		// onReceive, so the receiver unregisters itself.
		public void disableRssiMonitor() {
			if (disabledMonitoringRSSI.compareAndSet(false, true)) {

				if (bluetoothRssiReceiverRegistered.compareAndSet(true, false)) {
					unregisterReceiver(bluetoothRssiReceiver);
				}

				ThreadLogger.logInfo(logTag, "Request to disable RSSI Monitor");
				RssiMonitor monitor = rssiMonitor.get();
				if (monitor != null) {
					monitor.stopMonitoring();
				}
			}
		}

		// Does nothing without a monitor. An ACL disconnect re-arms auto-connect when nothing is
		// connected. ACTION_FOUND judges the monitored device's RSSI. DISCOVERY_FINISHED either
		// stops monitoring, when no threshold exists, or judges a missed device, then wakes the
		// monitor for its next round.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			RssiMonitor monitor = rssiMonitor.get();
			NamedBluetoothDevice connDev = null;
			if (monitor != null) {

				connDev = monitor.getDevice();
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
					ThreadLogger.logInfo(logTag,
							"ACTION_ACL_DISCONNECTED and Notify the app with DISCONNECTED bluetooth Status due to SLEEP_MODE");
					if (getConnectedDevice2() == null) {
						enableAutoConnectIfRequired();
					}
				} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (connDev != null) {
						// Only continue if the device we're listening for is a match
						if (!connDev.getName().equals(device.getName())) {
							return;
						} else if (!monitor.isAutoConnectRequest() && getConnectedDevice2() == null) {
							return;
						} else {
							discoveredDevice = true;
						}

						// Received signal strength
						short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
						ThreadLogger.logInfoArgs(logTag, "We found our connected device: RSSI = {}", rssi);

						notifySignalStrength(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.RSSI_DETECTED, rssi);
						// Short.MIN_VALUE is the default returned when the intent has no
						// EXTRA_RSSI value, so the monitor stops because no readings will follow.
						if (rssi == Short.MIN_VALUE) {
							ThreadLogger.logError(logTag, "Device does not support Bluetooth signal strength!");

							// There won't be any more rssi values; stop monitoring
							// things
							monitor.stopMonitoring();

						} else if (rssi == 127) // Means not in range
						{

							// A single out-of-range reading is not enough; the link is dropped
							// only when the tracker reports a sustained drop.
							if (monitor.isDisconnected()) {
								ThreadLogger.logInfo(logTag, "Cancel connection without discovering device this time");
								// Auto-connect monitors drop the link without an event, because
								// auto-connect will simply try again. Manual links report why they
								// were dropped.
								if (!monitor.isAutoConnectRequest) {
									notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
											BluetoothConnectionDetail.RSSI_DISCONNECTED, connDev);
								}
								disconnect();
								cancelConnection.set(true);
								connDev.cancelConnection();
								enableAutoConnectIfRequired();
							}
						} else {
							// A real reading is recorded by the tracker, which decides against the
							// configured threshold whether the link should be dropped.
							if (monitor.isDisconnectRssi(rssi)) {
								ThreadLogger.logInfo(logTag, "Cancel connection based on latest RSSI value");
								if (!monitor.isAutoConnectRequest) {
									notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
											BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD, connDev);
								}
								disconnect();
								cancelConnection.set(true);
								connDev.cancelConnection();
								enableAutoConnectIfRequired();
							}
						}
					}
					// Discovery is cancelled after each found device whenever a monitor exists.
					// That brings ACTION_DISCOVERY_FINISHED sooner, so the monitor thread can
					// begin its next round.
					bluetoothAdapter.cancelDiscovery();
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

					boolean proximityCheck = true;
					if (connDev != null) {
						proximityCheck = isProximityCheckEnabled(connDev);
					}
					if (!proximityCheck) {
						ThreadLogger.logInfo(logTag,


								"Proximity Check is disabled for the device." + "Stopping the RSSI monitor");

						disableRssiMonitor();
					} else {
						// We didn't locate the device, need to cancel
						// connection
						if (discoveredDevice == false && connDev != null) {
							// Drops the link when the device was missed this round and the tracker
							// reports a sustained drop. The order is the same as on the found
							// path: disconnect, cancel, report for manual links, re-arm
							// auto-connect.
							if (monitor.isMonitoring() && monitor.isDisconnected()) {
								ThreadLogger.logInfo(logTag, "Cancel connection without discovering device this time");
								disconnect();
								cancelConnection.set(true);
								connDev.cancelConnection();
								if (!monitor.isAutoConnectRequest) {
									notifyServiceEvent(BluetoothConnectionStatus.DISCONNECTED,
											BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD, connDev);
								}
								enableAutoConnectIfRequired();
							}

						}
						discoveredDevice = false;

						// The flag is cleared and notify is called while holding the monitor that
						// RssiMonitor waits on. Without that, the monitor thread would sleep until
						// its 5-second timer fired.
						synchronized (BluetoothService.this) {
							performingDiscovery.set(false);
							BluetoothService.this.notify();
							// Called after every discovery round. It returns without starting
							// anything while a device is connected or a listener is already
							// running.
							enableAutoConnectIfRequired();
						}
					}
				}
			}
		}
	};

	/**
	 * Each listener is called synchronously on the thread that reports the reading, such as the
	 * main thread for receiver broadcasts or the discovery worker's callback thread.
	 */
	private void notifySignalStrength(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rss) {
		if (bluetoothServiceListenerList == null || bluetoothServiceListenerList.size() == 0) {
			ThreadLogger.logInfo(logTag, "No RSSI listeners found, exiting notification..");
		} else {
			for (BluetoothServiceListener listener : bluetoothServiceListenerList) {
				listener.signalStrengthEvent(status, detail, rss);
			}
		}
	}

	/**
	 * Service events come from the client, session, BLE callback and receiver threads, and each
	 * listener runs synchronously on that thread before the next one is called.
	 */
	private void notifyServiceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice device) {
		if (bluetoothServiceListenerList == null || bluetoothServiceListenerList.size() == 0) {
			ThreadLogger.logWarn(logTag, "No listeners found, exiting notification..");
		} else {
			for (BluetoothServiceListener listener : bluetoothServiceListenerList) {
				listener.serviceEvent(status, detail, device);
			}
		}
	}

	private void notifyScannedPeripheral(NamedBluetoothDevice device, BluetoothConnectionDetail detail) {
		if (bluetoothServiceListenerList == null || bluetoothServiceListenerList.size() == 0) {
			ThreadLogger.logInfo(logTag, "No scan listeners found, exiting notification..");
		} else {
			for (BluetoothServiceListener listener : bluetoothServiceListenerList) {
				listener.scannedPeripheral(detail, device);
			}
		}
	}

	/**
	 * Registered only while classic scanning is active. It passes each found device to
	 * reportScannedDevice, which filters and deduplicates.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// When discovery finds a device
				// Get the BluetoothDevice object from the Intent

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				ThreadLogger.logInfoArgs(logTag, "Scanned peripheral device: {} with address: {} with type: {}",
						device.getName(), device.getAddress().substring(0, 11), device.getType());

				reportScannedDevice(device);
			}
		}
	};

	/**
	 * Any running discovery is cancelled and started again, so the scan begins a fresh inquiry
	 * after the receiver is in place.
	 */
	private void registerBluetoothReceiver() {
		ThreadLogger.logInfo(logTag, "Bluetooth receiver registered");
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(bluetoothReceiver, filter);
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}

	/** Register the BroadcastReceiver for Monitoring the Bluetooth devices and Bluetooth Status **/
	private void registerRssiReceiver() {
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Also capture when the discovery finishes so we can attempt
		// discovery again
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Also capture ACL disconnections
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothRssiReceiver, filter);
	}

	/**
	 * Announces the connection, starts an RSSI monitor, sets up session crypto from the stored key
	 * or the default, and then answers commands until the computer sends a disconnect or an
	 * exception occurs. Afterwards it closes streams and socket, stops the monitor, clears the
	 * connection and reports the final status.
	 */
	private void runSession(InputStream is, OutputStream os, boolean boolAutoConnect) {

		boolean bRoutine = true;

		// Track the count of CmdAlive messages
		int cmdAliveCount = 0;
		// Only every 30th CmdAlive is logged, when the count before the increment is 0, 30, 60 and
		// so on.
		final int CMD_ALIVE_MOD = 30;
		// These status words are encrypted and sent as reply bodies, and the first two failure
		// words decide whether a session PIN command counts as a success.
		final byte SW_OK[] = { (byte) 0x90, 0x00 };
		final byte SW_ERROR[] = { (byte) 0x64, 0x24 };
		final byte SW_COMM_FAILED[] = { (byte) 0x69, (byte) 0x82 };

		BluetoothConnectionDetail detail = null;
		BluetoothConnectionStatus status = null;
		// Read once; the session thread set connectedDevice just before calling this method, so
		// the value is normally the device being served.
		NamedBluetoothDevice dev = getConnectedDevice2();
		if (dev != null) {

			notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,
					boolAutoConnect ? BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED
							: BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED,
					dev);
			if (bluetoothServiceListenerList != null && !(bluetoothServiceListenerList.isEmpty())) {
				// A second event tells listeners to refresh their displayed status, sent only when
				// listeners exist.
				notifyServiceEvent(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.REFRESH_STATUS, dev);
			}

			// Start Monitoring Signal Strength
			rssiMonitor.set(new RssiMonitor(dev, false));
			rssiMonitor.get().start();

			// Retrieve the existing session options from the store
			String btPublicKey = null;
			try {
				m_btSessionOptions = DataStore.getBTOptionsStore();
			} catch (InitializationException e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
			if (m_btSessionOptions != null) {
				btPublicKey = m_btSessionOptions.getBTPublicKey();
			} else {
				ThreadLogger.logError(logTag, "Not retrieving public key: options null.");
			}

			byte[] btPublicKeyInByte = null;
			if (btPublicKey != null) {
				btPublicKeyInByte = HexFormatter.toBytes(btPublicKey);
			}

			BtSessionCrypto btSessionCrypto = null;
			if (btPublicKeyInByte == null) {
				// Retrieved key is null. Use default key.
				try {
					// Without a usable stored key, the crypto is created with the default enabled
					// flag. A failure here becomes IllegalArgumentException, which is thrown
					// before the command loop starts.
					btSessionCrypto = new BtSessionCrypto(BtSessionCrypto.enabledFlag);
				} catch (EntBTSessionException e1) {
					throw new IllegalArgumentException(e1.toString());
				}
			} else {
				// Retrieved key is valid. Use it to create session crypto.
				try {
					btSessionCrypto = new BtSessionCrypto(btPublicKeyInByte);
				} catch (EntBTSessionException e) {
					// The key could be bad. Reset it to null and try again.
					if (m_btSessionOptions != null) {
						m_btSessionOptions.setBTPublicKey(null);
					} else {
						ThreadLogger.logError(logTag, "Not storing null public key: options null.");
					}
					try {
						btSessionCrypto = new BtSessionCrypto(BtSessionCrypto.enabledFlag);
					} catch (EntBTSessionException e1) {
						throw new IllegalArgumentException(e.toString());
					}
				}
			}
			byte[] sessionPinResponseBytes = null;

			// Limits APDU_PROCESS_STARTED events. Example: command 5 at t=0 reports and sets the
			// begin time to 0. A command at t=1500 does nothing; one at t=2500 resets, and the
			// next 4, 5 or 6 reports again. Starting at MAX_VALUE-2000 keeps begin+2000 from
			// overflowing.
			boolean bEntBeginTimeSet = false; // set while an APDU process is being reported
			long lEntBeginTime = Long.MAX_VALUE - 2000;
			int cmdCode = 0;
			do {
				try {
					
					// Wait for command
					byte[] cmdBytes = readCommand(is);
					
					// Create EntBTMessage from raw bytes received
					BTMessage recdMsg = new BTMessage(BTMessage.computerToPhone, cmdBytes);
					cmdCode = recdMsg.getCode();
					if (bluetoothServiceListenerList != null && !(bluetoothServiceListenerList.isEmpty())) {
						if ((cmdCode == 4 || cmdCode == 5 || cmdCode == 6) && bEntBeginTimeSet == false) {
							notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,
									BluetoothConnectionDetail.APDU_PROCESS_STARTED, dev);
							lEntBeginTime = System.currentTimeMillis();
							bEntBeginTimeSet = true;
						} else if (System.currentTimeMillis() > (lEntBeginTime + 2000)) {
							// if we are exceeding 2 sec reset timer
							lEntBeginTime = Long.MAX_VALUE - 2000;
							bEntBeginTimeSet = false;
						}
					}
					
					// Based on command in EntBTMessage, create reply
					BTMessage replyMsg;
					byte[] data = null;
					byte[] encryptedbytes = null;
					String strCmdData = null;
					// Each reply carries the same code as the request, except for unknown
					// commands, which get code 9. Codes 1 to 3 set up the session key, 4 to 6 and
					// 10 to 12 involve the credential, and 7 and 8 are status exchanges.
					switch (cmdCode) {
						case 1:
							ThreadLogger.logInfoArgs(logTag, "CmdPresence {}", bytesToHex(recdMsg.getHeader()));
							// The reply matches the key fingerprint held by the current session
							// crypto against the presence request.
							replyMsg = recdMsg.createHashMatchResponse(btSessionCrypto.getKeyFingerprint());
							break;
						case 2:
							ThreadLogger.logInfoArgs(logTag, "CmdReqSessKeyWithPubKey {}", bytesToHex(recdMsg.getHeader()));
							// The peer's modulus is stored as hex, so the next session starts with
							// this key, and the new session key is wrapped for it.
							byte[] modulus = recdMsg.getPublicKeyModulus(true);
							String mod = HexFormatter.toHex(modulus);
							if (m_btSessionOptions != null) {
								m_btSessionOptions.setBTPublicKey(mod);
							} else {
								ThreadLogger.logError(logTag, "Not storing public key: options null.");
							}
							data = btSessionCrypto.wrapSessionKey(modulus);
							replyMsg = new BTMessage(BTMessage.computerToPhone, 2, data);
							break;
						case 3:
							ThreadLogger.logInfoArgs(logTag, "CmdReqSessKeyNoPubKey {}", bytesToHex(recdMsg.getHeader()));
							data = btSessionCrypto.wrapSessionKey(null);
							replyMsg = new BTMessage(BTMessage.computerToPhone, 3, data);
							break;
						case 4:
							ThreadLogger.logInfoArgs(logTag, "CmdRequestATR {}", bytesToHex(recdMsg.getHeader()));
							replyMsg = new BTMessage(BTMessage.computerToPhone, 4,
									btSessionCrypto.encryptAesCtr(hexToBytes("3BFF1300008131FE4580F9A0000003080000100053454E5429")));
							break;

						case 5:
							ThreadLogger.logInfoArgs(logTag, "CmdSendData {}", bytesToHex(recdMsg.getHeader()));
							// The result of passing the message data through
							// btSessionCrypto.encrypt is the command that the credential receives.
							// If the credential throws, SW_ERROR replaces its answer, so the
							// computer still gets a reply.
							encryptedbytes = btSessionCrypto.encrypt(recdMsg.getData());

							// Display C-APDU in raw form and hex coded
							ThreadLogger.logInfoArgs(logTag, "C-APDU ({}) {}", encryptedbytes.length,
									bytesToHex(HexFormatter.commandForLog(encryptedbytes)));
							wakeLock.acquire();
							try {
								encryptedbytes = softwareCredential.transceive(encryptedbytes);
								// Display R-APDU in raw form and hex coded
								ThreadLogger.logInfoArgs(logTag, "R-APDU ({}) {}", encryptedbytes.length,
										bytesToHex(HexFormatter.responseForLog(encryptedbytes)));
							} catch (Exception e) {
								ThreadLogger.logWarnArgs(logTag, "Bluetooth Service: Transceive Exception = {}", e.toString());
								encryptedbytes = SW_ERROR;
								// Display R-APDU in raw form and hex coded
								ThreadLogger.logInfoArgs(logTag, "R-APDU (exception) {}",
										bytesToHex(HexFormatter.responseForLog(encryptedbytes)));
							} finally {
								wakeLock.release();
							}
							data = btSessionCrypto.encryptAesCtr(encryptedbytes);
							replyMsg = new BTMessage(BTMessage.computerToPhone, 5, data);
							break;

						case 6:
							ThreadLogger.logInfoArgs(logTag, "CmdReset {}", bytesToHex(recdMsg.getHeader()));
							// A reset is only forwarded when a credential is loaded; the computer
							// gets a reply in either case.
							if (softwareCredential != null) {
								softwareCredential.resetCard();
							}
							replyMsg = new BTMessage(BTMessage.computerToPhone, 6, null);
							break;
						case 7:
							// Log only each Nth CmdAlive
							if (cmdAliveCount++ % CMD_ALIVE_MOD == 0) {
								ThreadLogger.logInfoArgs(logTag, "CmdAlive {}", bytesToHex(recdMsg.getHeader()));
							}
							replyMsg = new BTMessage(BTMessage.computerToPhone, 7, null);
							break;
						case 8:
							ThreadLogger.logInfoArgs(logTag, "CmdInUse {}", bytesToHex(recdMsg.getHeader()));
							replyMsg = new BTMessage(BTMessage.computerToPhone, 8, null);
							break;
						case 9:
							ThreadLogger.logInfoArgs(logTag, "CmdDisconnect {}", bytesToHex(recdMsg.getHeader()));
							replyMsg = new BTMessage(BTMessage.computerToPhone, 9, null);
							break;
						case 10:
							ThreadLogger.logInfoArgs(logTag, "CmdGenerateSessionPin {}", bytesToHex(recdMsg.getHeader()));
							data = btSessionCrypto.encrypt(recdMsg.getData());
							strCmdData = bytesToHex(data);
							ThreadLogger.logInfoArgs(logTag, "CmdGenerateSessionPin : CmdGenerateSessionPinData length {}", data.length);
							wakeLock.acquire();
							try {
								// The credential receives true only when the processed data,
								// written as hex, is exactly "01", that is a single byte 0x01. Any
								// other content, including empty data, passes false.
								sessionPinResponseBytes = softwareCredential.sendResponse(strCmdData == null || !strCmdData.equals("01") ? false : true);
							} catch (Exception e) {
								ThreadLogger.logWarnArgs(logTag, "Bluetooth Service: Exception in CmdGenerateSessionPin = {}", e.toString());
								sessionPinResponseBytes = SW_ERROR;
								// Display R-APDU in raw form and hex coded
								ThreadLogger.logInfoArgs(logTag, "R-APDU (exception) {}", bytesToHex(HexFormatter.responseForLog(sessionPinResponseBytes)));
							} finally {
								wakeLock.release();
							}
							data = btSessionCrypto.encryptAesCtr(sessionPinResponseBytes);
							ThreadLogger.logInfoArgs(logTag, "Generating the EntBTMessage to send back to PC for CmdGenerateSessionPin : {}", bytesToHex(data));
							replyMsg = new BTMessage(BTMessage.computerToPhone, 10, data);
							break;
						case 11:
							byte[] encodedResponse = null;
							ThreadLogger.logInfoArgs(logTag, "CmdAuthenticateSessionPin {}", bytesToHex(recdMsg.getHeader()));
							data = btSessionCrypto.encrypt(recdMsg.getData());
							ThreadLogger.logInfoArgs(logTag, "CmdAuthenticateSessionPin data length: {}", data.length);
							wakeLock.acquire();
							try {
								SmartCredential smartCred = getCurrentIdentity2();
								// The processed data, as hex, is checked against the current
								// identity. On success the credential is marked authenticated and
								// SW_OK is sent; a failed check sends SW_COMM_FAILED.
								if (smartCred != null && smartCred.verifySessionPin(bytesToHex(data))) {
									ThreadLogger.logInfo(logTag, "Bluetooth Service : CmdAuthenticateSessionPin :  SessionPin verification is successful and setPivAppletAuthenticated calling to set the PivApplet Authenticated");
									softwareCredential.setAuthenticatedPin(true, "default");
									encodedResponse = SW_OK;
								} else {
									ThreadLogger.logInfo(logTag, "Bluetooth Service: CmdAuthenticateSessionPin is failed and returning SW_COMM_FAILED.");
									encodedResponse = SW_COMM_FAILED;
								}
							} catch (Exception e) {
								ThreadLogger.logWarnArgs(logTag, "Bluetooth Service: Exception occured while verifying session PIN for command CmdAuthenticateSessionPin {}", e.toString());
								encodedResponse = SW_ERROR;
								// Display R-APDU in raw form and hex coded
								ThreadLogger.logInfoArgs(logTag, "R-APDU (exception) {}", bytesToHex(HexFormatter.responseForLog(encodedResponse)));
							} finally {
								wakeLock.release();
							}
							data = btSessionCrypto.encryptAesCtr(encodedResponse);
							replyMsg = new BTMessage(BTMessage.computerToPhone, 11, data);
							break;
						case 12:
							ThreadLogger.logInfoArgs(logTag, "CmdColdReset : CmdColdReset {}", bytesToHex(recdMsg.getHeader()));
							replyMsg = new BTMessage(BTMessage.computerToPhone, 12, null);
							break;
						default:
							ThreadLogger.logWarnArgs(logTag, "Bad command: {}", bytesToHex(recdMsg.getHeader()));
							// An unknown command code is answered with a code 9 reply and logged;
							// the loop goes on.
							replyMsg = new BTMessage(BTMessage.computerToPhone, 9, null);
					}
					
					// Log response, unless it is an "Alive" message
					if (cmdCode != 7) {
						ThreadLogger.logInfoArgs(logTag, "RSP {}", bytesToHex(replyMsg.getHeader()));
					}
					// Write response back to the PC
					os.write(replyMsg.getMessageBytes());
					// The reply is written and flushed before listeners are told, so slow listener
					// callbacks do not delay the computer.
					os.flush();
					
					// Notify registered event listeners
					if (cmdCode == 10 && !(Arrays.equals(sessionPinResponseBytes, SW_COMM_FAILED)
							|| Arrays.equals(sessionPinResponseBytes, SW_ERROR))) {
						// Command is successful; notify the event listeners
						notifyServiceEvent(BluetoothConnectionStatus.CONNECTED,
								BluetoothConnectionDetail.GENERATE_SESSION_PIN_SUCCESS, dev);
					} else if (cmdCode != 9) {
						notifyServiceEvent(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.REFRESH_STATUS, null);
					} else {
						// Disconnect requested by the PC
						status = BluetoothConnectionStatus.DISCONNECTED;
						detail = BluetoothConnectionDetail.DEVICE_CONNECTION_LOST;
						bRoutine = false;
					}
					// Loop until a disconnect is received or an exception is
					// thrown
				} catch (IOException e) {
					ThreadLogger.logWarnArgs(logTag, "IO Exception while communicating with the driver: {}",
							e.getMessage());
					// getAndSet also clears the flag for the next session. A deliberate cancel
					// leaves detail null, so the final check skips the closing event, because the
					// code that cancelled has already reported it.
					if (cancelConnection.getAndSet(false) == false) {
						status = BluetoothConnectionStatus.DISCONNECTED;
						detail = BluetoothConnectionDetail.DEVICE_OUT_OF_RANGE;
					} else {
						status = BluetoothConnectionStatus.DISCONNECTED;
					}
					bRoutine = false;
				} catch (IllegalArgumentException iaex) {
					ThreadLogger.logWarnArgs(logTag, "Bluetooth Reader Protocol: {}", iaex.getMessage());
					status = BluetoothConnectionStatus.DISCONNECTED;
					detail = BluetoothConnectionDetail.BLUETOOTH_COMMAND_ERROR;
					bRoutine = false;
				} catch (EntBTSessionException entsessionexc) {
					ThreadLogger.logWarnArgs(logTag, "Bluetooth Service: Session Exception: {}", entsessionexc.getMessage());
					status = BluetoothConnectionStatus.DISCONNECTED;
					detail = BluetoothConnectionDetail.BLUETOOTH_SESSION_EXPIRED;
					bRoutine = false;
				}
			} while (bRoutine);
			// Streams and the shared socket are closed before the monitor is stopped and the
			// connection is cleared.
			closeStreams(is, os);

			ThreadLogger.logInfo(logTag, "Cancelling RSSI monitor in the driver communication");
			rssiMonitor.get().stopMonitoring();
			if (getConnectedDevice2() != null) {
				connectedDevice.set(null);
			}
			if (status == null && detail == null) {
				ThreadLogger.logInfo(logTag, "The connected device is no more; need to update connections on screen");
				status = BluetoothConnectionStatus.DISCONNECTED;
				detail = BluetoothConnectionDetail.DEVICE_NOT_REACHABLE;
			}
			if (status != null && detail != null) {
				// If the last command handled was the session PIN command, the failure is reported
				// as a session PIN failure instead of the plain detail.
				if (cmdCode == 10)
				{
					detail = BluetoothConnectionDetail.GENERATE_SESSION_PIN_FAILURE;
				}
				notifyServiceEvent(status, detail, dev);
			}
		}
	}

	/**
	 * close the incoming and outgoing data streams and set the socket to null
	 * 
	 * @note this function assumes that the object member "socket" is already armed with a reference to the bluetooth socket
	 * 
	 * @param is
	 *            the inputStream member of the bluetooth comms
	 * @param os
	 *            the outputStream member of the bluetooth comms
	 */
	private void closeStreams(InputStream is, OutputStream os) {
		// Remove the async notification from the system tray
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification with id 42 when the session ends.
		nm.cancel(42);

		// Close streams if necessary
		try {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
			// The shared socket is closed and cleared even though closing the streams normally
			// ends its use, so abort and later sessions never see a stale socket.
			if (socket.get() != null) {
				try {
					socket.get().close();
				} catch (IOException ex) {
					ThreadLogger.logInfoArgs(logTag, "Problem closing Bluetooth socket: {}", ex.getMessage());
				}
				socket.set(null);

			}
		} catch (IOException ex) {
			ThreadLogger.logWarnArgs(logTag, "Exception while trying to close the input or output stream: {}", ex.getMessage());
		}
	}

	/**
	 * Convenience method to translate a hex encoded String to byte array.
	 * 
	 * @param s
	 *            String to convert
	 * @return byte array containing the result of the conversion
	 */
	private byte[] hexToBytes(String s) {
		// Expects an even number of hex digits; each pair becomes one byte, for example "A1" gives
		// 10*16+1 = 161, stored as the byte 0xA1.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Sets the cancel flag first, so the failing session read counts as deliberate. It then picks
	 * the connected device, or else the bound one. A classic device cancels its own connection,
	 * and any other type disconnects through the BLE service. Finally the connected reference is
	 * cleared, or the binding when no reference exists.
	 */
	private void disconnect() {

		// Disconnect
		cancelConnection.set(true);
		NamedBluetoothDevice dev = null;
		if (getConnectedDevice2() != null) {
			dev = getConnectedDevice2();
		} else {
			dev = boundDevice;
		}

		if (dev != null) {
			// Request to disconnect for either auto-connect or binding
			// monitors
			if (isClassicDevice(dev)) {
				dev.cancelConnection();
			} else {
				btleService.disconnect(dev.getAddress());
			}
			if (connectedDevice != null) {
				connectedDevice.set(null);
			} else {
				boundDevice = null;
			}
		}
	}

	/**
	 * Pads values below 0x10 with a leading zero, so each byte gives exactly two characters; for
	 * example 0x0A becomes "0A" and -1 becomes 255, which becomes "FF".
	 */
	private String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			int bits = bytes[i] & 0xff;
			if (bits < 0x10)
				result.append('0');
			result.append(Integer.toHexString(bits));
		}
		return result.toString().toUpperCase();
	}

	/**
	 * Runs on an AsyncTask thread. Other threads only see the new credential after this
	 * assignment, and until then they see the previous one or null.
	 */
	private void setSoftwareCredential(SmartCredential softwareCredential) {

		ThreadLogger.logInfoArgs(logTag, "Set Software SC: {}", softwareCredential.getName());
		this.softwareCredential = softwareCredential.getJavaScriptSmartCredential(this);

	}

	/**
	 * Read the input stream until a full command was read or an exception occurs.
	 * 
	 * @param in
	 *            the inputStream from the bluetooth communications
	 * @return byte[] array of the command including its length header
	 * @throws IOException
	 *             if we are unable to read because reading the input caused an IO Exception
	 */
	private byte[] readCommand(InputStream in) throws IOException {
		final int SIZE_LEN = 2;
		int dataRead = 0;
		byte[] tmpBytes = new byte[SIZE_LEN];
		while (true) {
			// Read complete length of header
			int readBytes = in.read(tmpBytes, dataRead, SIZE_LEN - dataRead);
			if (readBytes < 0) {
				// End of the input stream has been reached
				throw new EOFException("End of file detected reading command length.");
			}
			dataRead += readBytes;
			if (dataRead == SIZE_LEN) {
				// Got complete length of command header; Need to read data
				int cmdLen = ((tmpBytes[0] << 8) & 0xff00) + (tmpBytes[1] & 0xff);
				int dataExpected = cmdLen + SIZE_LEN;
				byte[] cmdBytes = new byte[dataExpected + 7];
				while (true) {
					// Body reads start at offset dataRead, so they land after the two header
					// slots. Each request asks for at most the bytes still missing, so no read can
					// run past the command. Example: cmdLen 5 requests at most 5 bytes at
					// offset 2, ending at index 6 of 14.
					int count = dataExpected - dataRead;
					readBytes = in.read(cmdBytes, dataRead, count);
					if (readBytes < 0) {
						// End of the input stream has been reached
						throw new EOFException("End of file detected on BlueTooth input.");
					}
					// We have read some data
					dataRead += readBytes;
					if (dataRead == dataExpected) {
						break;
					}
					if (dataRead > dataExpected) {
						// We got more than expected
						// Tolerate this
						ThreadLogger.logInfoArgs(logTag, "getCmdBytes received extra: {} > {} bytes", dataRead - SIZE_LEN, cmdLen);
						break;
					}
					// Not enough bytes yet; loop and read again
					ThreadLogger.logInfoArgs(logTag, "cmdBytes partially received at: {}", dataRead);
				}
				// Copy length header into result array
				System.arraycopy(tmpBytes, 0, cmdBytes, 0, SIZE_LEN);
				// Create new resized array containing only new command
				byte[] resultBytes = new byte[dataExpected];
				// The returned array holds the two length bytes followed by exactly cmdLen body
				// bytes, without the spare space of the read buffer.
				System.arraycopy(cmdBytes, 0, resultBytes, 0, resultBytes.length);
				return resultBytes;
			}
			// Length not fully received; go back to reading
			ThreadLogger.logInfoArgs(logTag, "cmdLen partially received at: {}", dataRead);
		}
	}

	/**
	 * A scanned device qualifies when its name is non-empty, its major class is computer or
	 * uncategorized, and its type is known.
	 */
	private boolean isSupportedDevice(BluetoothDevice device) {
		return (device.getName() != null && !device.getName().equals(""))
				&& (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER
						|| device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)
				&& device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN;
	}

	/**
	 * Unsupported devices are dropped silently. Duplicates are found with contains, so two scan
	 * hits count as the same device exactly when NamedBluetoothDevice equality says so.
	 */
	private void reportScannedDevice(BluetoothDevice device) {
		if (!isSupportedDevice(device)) {
			return;
		}
		ThreadLogger.logErrorArgs(logTag, "The device will be reported. name: {}, address: {}", device.getName(),
				device.getAddress().substring(0, 11));
		final NamedBluetoothDevice namedDevice = new NamedBluetoothDevice(device, device.getName(), device.getAddress(),
				device.getType());
		// If not in list, add & report it
		if (!mScannedPeripherals.contains(namedDevice)) {
			mScannedPeripherals.add(namedDevice);
			notifyScannedPeripheral(namedDevice, BluetoothConnectionDetail.PERIPHERAL_SCANNED);
		}
	}

	/**
	 * Only DEVICE_TYPE_CLASSIC counts as classic; dual-mode and unknown devices take the BLE paths
	 * in createServiceFinder and disconnect.
	 */
	private boolean isClassicDevice(NamedBluetoothDevice dev) {
		return dev.getDeviceType() == BluetoothDevice.DEVICE_TYPE_CLASSIC;
	}

	/**
	 * Keeps bonded devices that have a non-null name and a computer or uncategorized major class.
	 * Unlike scan filtering, an empty name or an unknown type is allowed, and without an adapter
	 * the list is empty.
	 */
	private List<NamedBluetoothDevice> getBondedPairedDevices() {
		List<NamedBluetoothDevice> bondedPairedDevice = new ArrayList<NamedBluetoothDevice>();

		if (bluetoothAdapter != null) {
			// Get current paired devices
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			if (pairedDevices != null) {

				ThreadLogger.logInfoArgs(logTag, "Found {} paired devices", pairedDevices.size());
				// If there are paired devices, add each one to the array
				for (BluetoothDevice device : pairedDevices) {
					ThreadLogger.logInfoArgs(logTag, "Paired device: {} ({}) Type: {} Class: {}", device.getName(),
							device.getAddress().substring(0, 11), device.getType(),
							device.getBluetoothClass().getMajorDeviceClass());
					String deviceName = device.getName();
					if (deviceName != null) {
						if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER
								|| device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) {
							NamedBluetoothDevice namedDevice = new NamedBluetoothDevice(device, deviceName,
									device.getAddress(), device.getType());
							bondedPairedDevice.add(namedDevice);
						}
					}
				}
			}
		}
		return bondedPairedDevice;
	}

	/**
	 * Returns null when the store is not initialized or no auto-connect device is stored, and such
	 * a null never equals a device address.
	 */
	private String getAutoConnectDevice2() {
		String autoConnect = null;
		// Retrieve the current value of AutoConnect
		try {
			// Retrieve the options store
			OptionsStore options = DataStore.getOptionsStore();
			autoConnect = options.getAutoConnectDevice();
		} catch (InitializationException e) {
			// No auto connect device available
		}
		return autoConnect;
	}

	/**
	 * Starts a new listener only when nothing is connected, auto-connect is not disabled for this
	 * session, the stored auto-connect setting is on, and no listener is running. The current
	 * identity must also be allowed on this device; otherwise an auto-connect error is reported.
	 */
	private void enableAutoConnectIfRequired() {
		OptionsStore options = null;
		try {
			options = DataStore.getOptionsStore();
		} catch (InitializationException e) {
			ThreadLogger.logWarnArgs(logTag, "enableAutoConnectIfRequired:  {}", e);
			notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR,
					BluetoothConnectionDetail.ERROR_STARTING_AUTO_CONNECT, null);
		}
		if (getConnectedDevice2() == null && !autoConnectDisabledForSession.get() && options.isAutoConnect()
				&& (autoConnectListener == null || autoConnectListener.isRunning() == false)) {
			// The identity must be usable on this device
			SmartCredential credential = getCurrentIdentity2();
			if (!SmartCredentialSDK.isActivationOrUsageAllowed(credential.getAllowUnsecured())) {
				cancelAutoConnectListener();
				ThreadLogger.logError(logTag,
						"Auto connect to identity not initiated since it cannot be used on an unsecured device");
				notifyServiceEvent(BluetoothConnectionStatus.AUTO_CONNECT_ERROR,
						BluetoothConnectionDetail.ERROR_SDK_USAGE_INSECURE_DEVICE_DISABLED, null);
			} else {
				autoConnectListener = new AutoConnectListener();
				ThreadLogger.logInfo(logTag, "Auto connect Listener start requested!");
				autoConnectListener.start();
			}
		} else {
			ThreadLogger.logErrorArgs(logTag,
					"enableAutoConnectIfRequired: Auto connect Listener won't be created because: device {}, autoConneectionDisabledSeesion {}, isAutoConnect {}, autoConnectListener {}, ",
					getConnectedDevice2(), autoConnectDisabledForSession, options.isAutoConnect(),
					autoConnectListener);
		}
	}

	/**
	 * Returns true when no listener is running, and otherwise the result of asking the running one
	 * to stop.
	 */
	private boolean cancelAutoConnectListener() {
		if (autoConnectListener != null && autoConnectListener.isRunning() == true) {
			ThreadLogger.logInfo(logTag, "AutoConnect Listener cancel requested!");
			return autoConnectListener.stopAutoConnectListener();
		}
		return true;
	}

	private NamedBluetoothDevice getConnectedDevice2() {
		return connectedDevice != null ? connectedDevice.get() : null;
	}

	/**
	 * When auto-connect is on and an auto-connect identity is stored, that identity is used;
	 * otherwise the current credential serial number is used. The result is whatever the
	 * credential store returns for that serial, and null if DataStore is not initialized.
	 */
	private SmartCredential getCurrentIdentity2() {
		String sNumber = null;

		try {
			// Retrieve the options store
			OptionsStore options = DataStore.getOptionsStore();

			// Account for AutoConnect
			if (options.isAutoConnect() == true && (options.getAutoConnectIdentity() != null)) {
				sNumber = options.getAutoConnectIdentity();
			}

			// Otherwise use the current serial number
			else {
				sNumber = options.getCurrentSmartCredentialSerialNumber();
			}
		} catch (InitializationException e) {
			// This should normally never happen
			ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			return null;
		}

		ThreadLogger.logErrorArgs(logTag, "getCurrentIdentity({})", sNumber);
		// Retrieve the associated SmartCredential from the SmartCredential
		// store
		SmartCredentialStore smartCredentialStore = SmartCredentialStore.getInstance(getApplicationContext());
		return smartCredentialStore.getSmartCredentialWithSerialNumber(sNumber);
	}

	/**
	 * Reads the persisted auto-connect setting on every call, so a change by any client takes
	 * effect at once. An uninitialized store counts as off.
	 */
	private boolean isAutoConnectEnabled2() {
		boolean bRet = false;
		try {
			OptionsStore options = DataStore.getOptionsStore();
			ThreadLogger.logErrorArgs(logTag, "isAutoConnect value is {}", options.isAutoConnect());
			bRet = options.isAutoConnect();
		} catch (InitializationException e) {
			bRet = false;
		}
		return bRet;
	}
}
