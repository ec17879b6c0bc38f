/*
 * Runs as a sticky Android service that owns one Bluetooth RFCOMM session at a time and answers a
 * paired device's framed protocol requests, signing payloads with the current software credential.
 * Clients bind to BluetoothServiceBinder, which claims the single connection through
 * ConnectionMonitor and runs a BluetoothServiceFinder; AutoConnectListener does the same for the
 * saved bonded device. Once a socket connects, a session thread runs driverCommunication, which
 * reads frames with getCmdBytes and answers through a SecureChannel while the service sits in the
 * foreground. Meanwhile MonitorRSSI repeats discovery rounds whose broadcasts feed the receiver,
 * which drops the link when the collector reports it lost.
 */
package com.solrator.identityGuard.mobilesc;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.solrator.identityGuard.mobilesc.btprotocol.DebugConfig;
import com.solrator.identityGuard.mobilesc.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.btprotocol.ProtocolException;
import com.solrator.identityGuard.mobilesc.btprotocol.ProtocolMessage;
import com.solrator.identityGuard.mobilesc.btprotocol.SecureChannel;
import com.solrator.identityGuard.mobilesc.model.BluetoothDeviceEntry;
import com.solrator.identityGuard.mobilesc.model.DeviceRecord;
import com.solrator.identityGuard.mobilesc.model.IdentityStore;
import com.solrator.identityGuard.mobilesc.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.model.PinChangeSession;
import com.solrator.identityGuard.mobilesc.model.RssiCollector;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.util.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Atomic fields below are shared by the main thread, binder calls, the auto-connect thread,
 * the session thread and the broadcast receiver, and wait/notify on this service instance links
 * MonitorRSSI with the receiver's finished handler.
 */
public class BluetoothService extends Service {

    /**
     * Message table read by index throughout this class; each entry is built once at class load by
     * passing a literal through unmask and then decode.
     */
    private static final String[] strings = new String[] {
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask(""))};

    /**
     * Rebuilds text in place by XOR-ing each char with one of five keys picked by its index mod 5,
     * so index 0 uses 21 and index 6 uses 64; the result is interned so equal entries share one
     * instance.
     */
    private static String decode(char[] chars) {
        int i = 0, length = chars.length;
        while(i < length) {
            char c = chars[i];
            switch(i%5){
                case 0: c = (char)(c ^ 21); break;
                case 1: c = (char)(c ^ 64); break;
                case 2: c = (char)(c ^ 4); break;
                case 3: c = (char)(c ^ 127); break;
                default: c = (char)(c ^ 22);
            }
            chars[i] = c;
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Turns the literal into a mutable array for decode; when the array holds a single char, that
     * char first gets one more XOR with 0x16.
     */
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    /**
     * The same binder instance is returned to every bind, so all clients act on one shared service
     * state.
     */
    private IBinder binder = new BluetoothServiceBinder();

    /**
     * Set at the start of each session in driverCommunication; holds the stored session key, which
     * a type 2 request overwrites and an unusable key is cleared from.
     */
    private EntBTSessionOptions m_btSessionOptions;
    /**
     * Replaced by SetSoftwareCredential in the background or by setNewCredential on the caller's
     * thread; type 5 signs through it and type 6 clears it, so it has to be set before a session
     * gets those requests.
     */
    private PinChangeSession softwareCredential;
    /**
     * Created in onStartCommand; displayToast posts through it, so toasts depend on onStartCommand
     * having run.
     */
    private Handler handler;
    /**
     * While true, enableAutoConnectIfRequired and the auto-connect loop do nothing; onDestroy sets
     * it so a session released during shutdown does not start a new listener.
     */
    private AtomicBoolean autoConnectDisabledForSession = new AtomicBoolean();
    /**
     * Holds the one ConnectionMonitor made in onCreate; claims and releases of the link go through
     * it.
     */
    private AtomicReference<ConnectionMonitor> connection;
    private AutoConnectListener autoConnectListener;
    /**
     * Set before a deliberate disconnect so that driverCommunication's IOException handler skips
     * the lost-connection toast; that handler clears it again with getAndSet(false).
     */
    private AtomicBoolean cancelConnection = new AtomicBoolean();
    /**
     * Set by the session thread just before driverCommunication runs and cleared when it returns,
     * so it is non-null while a session is being served.
     */
    private AtomicReference<BluetoothDeviceEntry> connectedDevice = new AtomicReference<BluetoothDeviceEntry>();
    /**
     * Partial wake lock acquired and released around each signing call in case 5.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * True while a MonitorRSSI discovery round is in progress; the receiver's finished handler
     * clears it and notifies this service to wake the waiting monitor.
     */
    private AtomicBoolean performingDiscovery = new AtomicBoolean();
    /**
     * Latest MonitorRSSI; replaced for the auto-connect signal check, for each session and by
     * enableMonitorRSSI, and read by the receiver to learn which device to grade.
     */
    private AtomicReference<MonitorRSSI> rssiMonitor = new AtomicReference<MonitorRSSI>();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothServiceListener bluetoothServiceListener;
    /**
     * Makes disableMonitorRSSI and enableMonitorRSSI one-shot toggles, so a repeated call is
     * ignored until the other one runs.
     */
    private AtomicBoolean disabledMonitoringRSSI = new AtomicBoolean();
    /**
     * Every register and unregister of bluetoothReceiver goes through a compareAndSet on this
     * flag, so the receiver is never registered twice or unregistered while not registered, which
     * Android would reject with an exception.
     */
    private AtomicBoolean bluetoothReceiverRegistered = new AtomicBoolean();

    // Receives the discovery broadcasts used to track the signal of the connected device
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

    // Broadcast action and extra keys plus log text for this receiver, built like the outer table
    // with this class's own keys.
    private static final String[] strings = new String[] {
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask(""))};
    
    private static String decode(char[] chars) {
        int i = 0, length = chars.length;
        while(i < length) {
            char c = chars[i];
            switch(i%5){
                case 0: c = (char)(c ^ 106); break;
                case 1: c = (char)(c ^ 127); break;
                case 2: c = (char)(c ^ 77); break;
                case 3: c = (char)(c ^ 4); break;
                default: c = (char)(c ^ 40); 
            }
            chars[i] = c;
            i++;
        }
        return new String(chars).intern();
    }

    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x28;
        }
        return chars;
    }

	
	// Set when the graded device shows up in the current discovery round; read and reset when the
	// round finishes.
	private boolean discoveredDevice;
	// Set by the finished handler and cleared only by a found broadcast, so a second finished
	// broadcast with no found broadcast in between is ignored.
	private boolean lastActionWasFinished;
	
	public @Override void onReceive(Context context, Intent intent) {
	    boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		String action = intent.getAction();
		// Nothing is done unless a MonitorRSSI exists; its device is the only one whose readings
		// are graded.
		MonitorRSSI monitor = rssiMonitor.get();
		if (monitor != null) {
			BluetoothDeviceEntry graded = monitor.getBluetoothDevice();
			
			// Found broadcast: the reported device is compared with the graded entry's getAddress
			// value, which is the BluetoothDevice the socket was made from.
			if (strings[7].equals(action)) {
				lastActionWasFinished = false;
				BluetoothDevice device = intent.getParcelableExtra(strings[6]);
				if (graded != null) {
					if (graded.getAddress().equals(device)) {
						// Store the RSSI value
						discoveredDevice = true;
						// Short.MIN_VALUE is the fallback when the broadcast carries no RSSI
						// extra, so it marks a missing reading.
						short rssi = (short)intent.getShortExtra(strings[8], Short.MIN_VALUE);

						Logger.debug(strings[5] + (int)rssi);
						
						// Outside debug mode each matching check breaks out of this block, so at
						// most one of the three outcomes runs per reading.
						checkSignal: {
							if (rssi == Short.MIN_VALUE) {
								// Failed to read RSSI signal
								Logger.error(strings[2]);
								// Cancelling wakes the monitor's wait and ends its loop, so no
								// further discovery rounds start.
								monitor.cancel();
								if (!debugFlag) break checkSignal;
							}

							// A reading of 0x7f is not graded by value; the link is dropped only
							// when the collector's no-argument isDisconnect also reports loss.
							if (rssi == 0x7f) {
								if (!monitor.isDisconnect()) break checkSignal;
								Logger.debug(strings[1]);
								Toast.makeText(BluetoothService.this, getString(R.string.bluetooth_connection_status_lost, graded.getName()), Toast.LENGTH_LONG).show();
								// Set before disconnecting so the session's resulting read failure
								// counts as deliberate and no second toast appears.
								cancelConnection.set(true);
								graded.disconnect();
								if (!debugFlag) break checkSignal;
							}
							
							// Otherwise the collector decides from the value itself whether the
							// link counts as lost.
							if (monitor.isDisconnect(rssi)) {
								Logger.debug(strings[4]);
								Toast.makeText(BluetoothService.this, getString(R.string.bluetooth_connection_status_lost, graded.getName()), Toast.LENGTH_LONG).show();
								cancelConnection.set(true);
								graded.disconnect();
							}
						}
						// Once the graded device has been seen nothing more is needed this round,
						// so discovery stops early, which brings the finished broadcast sooner.
						bluetoothAdapter.cancelDiscovery();
						if (debugFlag) bluetoothAdapter.cancelDiscovery();
					}
				} else {
					// With no graded device there is nothing to look for, so the round is cut
					// short.
					bluetoothAdapter.cancelDiscovery();
				}
				// Outside debug mode a found broadcast is fully handled here and never reaches the
				// finished branch.
				if (!debugFlag) return;
			}
			if ((strings[3].equals(action))&&(!lastActionWasFinished)) {
				lastActionWasFinished = true;
				Logger.debug(strings[0]);
				
				// Not seeing the graded device during a whole round counts as lost only if the
				// monitor is still running and its collector reports loss.
				if (!discoveredDevice) { // Means Disappeared
					if (graded != null) {
						if (monitor != null) {
							if (monitor.isRunning()) {
								if (monitor.isDisconnect()) {
									Logger.debug(strings[1]);
									Toast.makeText(BluetoothService.this, getString(R.string.bluetooth_connection_status_lost, graded.getName()), Toast.LENGTH_LONG).show();
									cancelConnection.set(true);
									graded.disconnect();
								}
							}
						}
					}
				}
				// Reset for the next round before the monitor is woken.
				discoveredDevice = false;
				// notify requires holding this service's monitor, the same lock MonitorRSSI waits
				// on, and clearing the flag inside it means the waiter sees the change when it
				// wakes.
				synchronized (BluetoothService.this) {
					performingDiscovery.set(false);
					BluetoothService.this.notify();
				}
			}
		}
	}	
};
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
		Logger.debug(strings[37]);

		// Null on hardware without Bluetooth; AutoConnectListener then starts with running false
		// and does nothing.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Reference the wake lock used to keep the CPU awake while processing
		// a Bluetooth signing request.
		PowerManager powerManager = (PowerManager)getSystemService(strings[38]);
		// A partial wake lock keeps only the CPU awake, which is all a signing call needs.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, strings[39]);

		// Created once per service instance; nothing reassigns it, so every later connection.get()
		// returns this monitor.
		connection = new AtomicReference<ConnectionMonitor>(new ConnectionMonitor());
		
		// Register the receiver used for RSSI monitoring
		if (bluetoothReceiverRegistered.compareAndSet(false, true)) registerBluetoothReceiver();
	}
	
	@Override
	public void onDestroy() {	    
		super.onDestroy();
		Logger.debug(strings[1]);
		
		// Set first so that a release triggered by closing the session below does not start a new
		// auto-connect listener.
		autoConnectDisabledForSession.set(true);
		
		stopConnecting: {
			// Outside debug mode an open session is closed and the listener left alone; a running
			// listener is cancelled only when no session is open.
			if (connection.get().isConnected()) {
				closeConnection();
				if (!SmartCredentialMainActivity.debugFlag) break stopConnecting;
			}
			
			if (autoConnectListener != null) {
				if (autoConnectListener.isRunning()) {
					autoConnectListener.cancel();
				}
			}
		}
		
		// Release the receiver for Bluetooth events.
		if (bluetoothReceiverRegistered.compareAndSet(true, false)) unregisterReceiver(bluetoothReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		Logger.debug(strings[14]);

		// onStartCommand runs on the main thread, so this handler posts there; it is replaced on
		// every start command.
		handler = new Handler();
		
		// Use an ASyncTask to prepare for listening for Bluetooth signing requests.
		IdentityStore list = SmartCredentialApp.getSmartCredentialIdentityStore();
		SmartCredentialIdentity identity = list.getCurrentIdentity();
		// Only a software credential needs a session opened here; it opens in the background and
		// auto-connect is enabled when that finishes, so a hardware-backed identity starts no
		// listener from this path.
		if (!identity.isHardwareBacked()) {
			new SetSoftwareCredential(identity).execute();
		}

		// START_STICKY asks the system to recreate the service after killing it and call
		// onStartCommand again, with a null intent.
		return Service.START_STICKY;
	}
	
	private void registerBluetoothReceiver() {
		// The filter's two actions come from the outer table, while onReceive compares against the
		// receiver's own table.
		IntentFilter filter = new IntentFilter(strings[6]);
		filter.addAction(strings[5]);
		registerReceiver(bluetoothReceiver, filter);
	}
	
	private void closeConnection() {
		// The flag is set before disconnecting so the session's read failure that follows is
		// treated as deliberate and shows no lost-connection toast.
		cancelConnection.set(true);
		BluetoothDeviceEntry device = connectedDevice.get();
		if (device != null)
			device.disconnect();
	}
	
	/**
	 * Returns true when there is no running listener to stop; otherwise returns cancel's result,
	 * which is false when an auto-connect had already claimed the link.
	 */
	private boolean disableAutoConnectIfRequired() {
		if ((autoConnectListener == null) ||
			(!autoConnectListener.isRunning())) {
			return true;
		}
		
		Logger.debug(strings[0]);
		return autoConnectListener.cancel();
	}
	
	private void enableAutoConnectIfRequired() {
		// Starts a listener only when no session is active, auto-connect is allowed for this
		// session, the stored option is on and no listener is already running.
		if ((connectedDevice.get() == null) &&
			(!autoConnectDisabledForSession.get()) &&
			(SmartCredentialApp.getOptionsStore().isFlagNine()) &&
			((autoConnectListener == null) ||
			 (!autoConnectListener.isRunning()))) {
			autoConnectListener = new AutoConnectListener();
			Logger.debug(strings[36]);
			autoConnectListener.start();
		}
	}
	
	private void putServiceInForeground() {

		// Requires a connected device, whose name goes into the notification text.
		String device = connectedDevice.get().getName();

		String title = getString(R.string.bluetooth_connection_status_active_title);
		String text =  getString(R.string.bluetooth_connection_status_text,device);
		
		Intent notificationIntent = new Intent(this, SmartCredentialMainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing main activity instead of stacking a
		// new one on top.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addCategory(strings[2]);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Create a builder for constructing an ongoing notification.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.smartcredential24);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(intent);
		// Ongoing and not auto-cancelled, so the notification stays for as long as the service is
		// in the foreground.
		builder.setOngoing(true);
		builder.setAutoCancel(false);

		// startForeground raises the service's priority so the system is far less likely to kill
		// it while a session runs; each session reuses the same notification id.
		startForeground(42, builder.build());
        Logger.debug(strings[3]);
	}

	private void removeServiceFromForeground() {
		// Passing true also removes the notification that putServiceInForeground posted.
		stopForeground(true);
		Logger.debug(strings[4]);
	}

    private void setSoftwareCredential(SmartCredentialIdentity identity) {
		softwareCredential = identity.openSession(this);
    }
    
	/**
	 * Opens the credential session in doInBackground and enables auto-connect in onPostExecute on
	 * the main thread, so this path starts the listener only after the credential is set.
	 */
	private class SetSoftwareCredential extends AsyncTask<Void, Void, Void> {
		private SmartCredentialIdentity mIdentity;
		
		public SetSoftwareCredential(SmartCredentialIdentity identity) {
			mIdentity = identity;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			setSoftwareCredential(mIdentity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			enableAutoConnectIfRequired();
		}
	}
	
	/**
	 * Tracks which named node holds the single Bluetooth connection; every method locks this
	 * object, so claims from the binder, the finder and the auto-connect thread are serialised.
	 */
	private class ConnectionMonitor {
	
	    /**
	     * Log text for this class, built like the outer table with its own keys.
	     */
	    private static final String[] strings = new String[] {
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask(""))};
	    
        private static String decode(char[] chars) {
            int i = 0, length = chars.length;
            while(i < length) {
                char c = chars[i];
                switch(i%5){
                    case 0:	c = (char)(c ^ 48);	break;
                    case 1:	c = (char)(c ^ 68);	break;
                    case 2:	c = (char)(c ^ 98);	break;
                    case 3:	c = (char)(c ^ 75);	break;
                    default:c = (char)(c ^ 57); 
                }
                chars[i] = c;
                i++;
            }
            return new String(chars).intern();
        }

        private static char[] unmask(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x39;
            }
            return chars;
        }
		
		/**
		 * Name of the node that holds the connection, or null when the link is free.
		 */
		private String currentNode = null;
		/**
		 * Node displaced by swap; its later release is expected and is cleared without a warning.
		 */
		private String previousNode = null;
		
		public synchronized boolean isConnected() {
			return currentNode != null;
		}
		
		/**
		 * Releasing the holder frees the link and may restart auto-connect; releasing the node
		 * swapped out is accepted quietly; any other name only logs a warning. After swap from A
		 * to B, release(A) just clears previousNode and release(B) frees the link.
		 */
		public synchronized void release(String nodeName) {
			if (currentNode != null) {
				if (currentNode.equals(nodeName)) {
					currentNode = null;
					Logger.debug(strings[4] + nodeName);
					enableAutoConnectIfRequired();
					if (!SmartCredentialMainActivity.debugFlag) {
						previousNode = null;
						return;
					}
				}
			}
			if (nodeName.equals(previousNode)) {
				previousNode = null;
				return;
			}
			previousNode = null;
			Logger.warn(strings[3] + nodeName + strings[5]);
		}

		/**
		 * Succeeds only when the link is free; a second request from the current holder, or from
		 * any other node, returns false.
		 */
		public synchronized boolean request(String nodeName) {
			if (currentNode == null) {
				currentNode = nodeName;
				Logger.debug(strings[1] + nodeName);
				return true;
			} else if (currentNode.equals(nodeName)) {
				Logger.warn(strings[7] + nodeName + strings[8]);
				if (!SmartCredentialMainActivity.debugFlag) return false;
			}
			Logger.warn(strings[7] + nodeName  + strings[6] + currentNode);
			return false;
		}
		
		
		/**
		 * A manual connection first stops a running auto-connect. If cancelling succeeds while the
		 * auto-connect already holds the link, the manual node takes it over through swap; if
		 * cancelling fails the request is refused; in the other cases it falls back to request.
		 */
		public synchronized boolean manualRequest(String server) {
			// See if an AutoConnect listener is connecting
			if (autoConnectListener != null) {
				if (autoConnectListener.isRunning()) {
					if (autoConnectListener.cancel()) {
						if (isConnected()) {
							swap(server);
							return true;
						}
					} else {
						return false;
					}
				}
			}
			return request(server);
		}
		
		/**
		 * Hands the link to nodeName; when it was already held, the old holder is kept in
		 * previousNode so its later release is not taken for a stray one.
		 */
		public synchronized void swap(String nodeName) {
			if (currentNode == null) {
				currentNode = nodeName;
				Logger.debug(strings[1] + nodeName);
				if (!SmartCredentialMainActivity.debugFlag) return;
			}
			previousNode = currentNode;
			currentNode = nodeName;
			Logger.debug(strings[0] + previousNode + strings[2] + currentNode);
		}
	}
	
	/**
	 * Connects to the service record on one device and, once connected, starts the session thread.
	 * A manual attempt reports failures to the listener and frees its claim, while an auto-connect
	 * attempt throws IllegalStateException so AutoConnectListener can retry.
	 */
	private class BluetoothServiceFinder implements Runnable {
		/**
		 * Read from entry 2 of this class's own table, which is filled at class load before any
		 * instance exists.
		 */
		private final UUID SERVICE_UUID = UUID.fromString(strings[2]);
		private final BluetoothDeviceEntry device;
		/**
		 * Shared by run, closeSocket and the session thread; null means creation failed or the
		 * socket was closed.
		 */
		private final AtomicReference<BluetoothSocket> socket = new AtomicReference<BluetoothSocket>();
		private final boolean autoconnect;
		/**
		 * One-shot flag contested by abortAutoConnect and the claim step in run: whichever flips
		 * it first wins, so an auto-connect is either cancelled or claims the link, never both.
		 */
		private AtomicBoolean autoConnectAborted = new AtomicBoolean();
	
		private static final String[] strings = new String[] {
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask("")),
		    decode(unmask(""))};

        private static String decode(char[] chars) {
            int i = 0, length = chars.length;
            while(i < length) {
                char c = chars[i];
                switch(i%5){
                    case 0:	c = (char)(c ^ 125);	break;
                    case 1:	c = (char)(c ^ 69);	break;
                    case 2:	c = (char)(c ^ 83);	break;
                    case 3:	c = (char)(c ^ 47);	break;
                    default:c = (char)(c ^ 120); 
                }
                chars[i] = c;
                i++;
            }
            return new String(chars).intern();
        }

        private static char[] unmask(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x78;
            }
            return chars;
        }
		
		public BluetoothServiceFinder(BluetoothDeviceEntry device, boolean autoconnect) {
			this.device = device;
			this.autoconnect = autoconnect;
			// On failure the socket stays null and run does nothing; only a manual attempt frees
			// its claim and alerts, because an auto-connect has not claimed anything at this
			// point.
			BluetoothSocket rfServerSocket = null;
			try {
				rfServerSocket = device.getAddress().createRfcommSocketToServiceRecord(SERVICE_UUID);
			} catch (IOException e) {
				Logger.error(strings[1] + device.getName() + strings[0] + e.getMessage());
				if (!autoconnect) {
					connection.get().release(device.getName());
					bluetoothServiceListener.displayAlert(R.string.bluetooth_register_failure);
				}
			}
			socket.set(rfServerSocket);
		}
		
		/**
		 * Synchronised so an abort and the session thread cannot close the same socket twice; a
		 * close error is only logged and the reference is cleared either way.
		 */
		private synchronized void closeSocket() {
			BluetoothSocket tempSocket = socket.get();
			if (tempSocket != null) {
				try {
					tempSocket.close();
				} catch (IOException e) {
					Logger.debug(strings[3] + e.getMessage());
				}
				tempSocket = null;
				socket.set(tempSocket);
			}
		}
		
		/**
		 * Returns true only for the first caller to flip the flag; that caller closes the socket,
		 * which makes a pending connect on another thread fail, and stops any RSSI monitor.
		 */
		public synchronized boolean abortAutoConnect() {
			if (autoConnectAborted.compareAndSet(false, true)) {
				closeSocket();
				MonitorRSSI monitor = rssiMonitor.get();
				if (monitor != null) monitor.cancel();
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public void run() {
			boolean debugFlag = SmartCredentialMainActivity.debugFlag;
			
			// Only continue with the connection if a socket was created
			if (socket.get() != null) {
				// An auto-connect cancelled before it got here closes its socket and stops.
				if (autoconnect) {
					if (autoConnectAborted.get()) {
						closeSocket();
						Logger.debug(strings[12]);
						return;
					}
				}
				// Stop device discovery before connecting
				bluetoothAdapter.cancelDiscovery();

				Logger.debug(strings[14] + device.getName());

				// Attempt a connection over Bluetooth
				try {
					socket.get().connect();
				} catch (IOException e) {
					Logger.debug(strings[9] + e.getMessage());
					closeSocket();
					// An auto-connect failure is thrown so the listener's catch waits 2 seconds
					// and tries again; a manual failure frees the claim and alerts the user
					// instead.
					if (autoconnect) {
						throw new IllegalStateException(strings[4] + device.getName() + strings[16]);
					} else {
						BluetoothService.this.connection.get().release(device.getName());
						bluetoothServiceListener.displayAlert(R.string.bluetooth_open_port_failure);
					}
					return;
				}

				Logger.debug(strings[6] + device.getName());

				// See if we are automatically connecting
				if (autoconnect) {
					// The monitor runs only if the stored device entries hold a record whose
					// address matches this device's name; without one the signal check below is
					// skipped.
					rssiMonitor.set(new MonitorRSSI(device));
					if (rssiMonitor.get().isRunning()) {
						Logger.debug(strings[10]);

						// The connection is established, so collect an RSSI value
						rssiMonitor.get().start();
						
						// Integer.MAX_VALUE marks that no reading has been taken.
						int signalStrength = Integer.MAX_VALUE;
						int attempts = 0;
						// The first successful reading cancels the monitor, which ends the loop;
						// interrupted and failed reads still count as attempts, so there are at
						// most five 2-second waits.
						while ((rssiMonitor.get().isRunning()) && (attempts < 5)) {
							try {
								Thread.sleep(2000); // Allow time for a reading
								signalStrength = rssiMonitor.get().getLastValue();
								rssiMonitor.get().cancel();
							} catch (IllegalStateException e) {
								Logger.debug(strings[8]);
							} catch (InterruptedException e) {
								Logger.debug(strings[7]);
							}
							attempts++;
							if (debugFlag) break;
						}
						if (signalStrength < Integer.MAX_VALUE) {
							Logger.debug(strings[5] + signalStrength);
							
							int threshold = rssiMonitor.get().getThreshold();
							// A reading below the configured threshold aborts this attempt: with a
							// threshold of -70, a reading of -80 aborts while -60 goes on.
							boolean signalToClose = (signalStrength < threshold) ? true : false;
							
							if (signalToClose) {
								abortAutoConnect();
								throw new IllegalStateException(strings[11]);	
							}
						} else {
							// No reading within the attempts also aborts, and the listener retries
							// after its pause.
							abortAutoConnect();
							throw new IllegalStateException(strings[13]);
						}

					}

                    // Claim the connection for this device
                    if (autoConnectAborted.compareAndSet(false, true)) {
                        // Winning the flag shuts out any later abortAutoConnect, but the
                        // connection claim itself can still fail if another node already holds the
                        // link.
                        if (!connection.get().request(device.getName())) {
                            Logger.debug(strings[12]);
                            return;
                        }

						IdentityStore list = SmartCredentialApp.getSmartCredentialIdentityStore();
						OptionsStore options = SmartCredentialApp.getOptionsStore();
						String identityName = list.getCurrentIdentity().getName();
						String optionsLabel = options.getLabel();
						
						// The auto-connected session uses the identity named by the stored label;
						// when a different identity is current it is selected and its credential
						// reopened in the background.
						if (!identityName.equalsIgnoreCase(optionsLabel)) {
							Logger.debug(strings[15]);
							list.selectIdentity(optionsLabel);
							new SetSoftwareCredential(list.getCurrentIdentity()).execute();
						}
					} else {
						Logger.debug(strings[12]);
						return;
					}
                    
					if (debugFlag) {
						Logger.debug(strings[12]);
						return;
					}
				}

		        (new Thread() {

		            // Prefix for the stack trace logged when the session fails with an
		            // IOException.
		            private static final String prefix = decode(unmask(""));
		            
		            private static String decode(char[] chars) {
		                int i = 0, length = chars.length;
		                while(i < length) {
		                    char c = chars[i];
		                    switch(i%5){
		                        case 0:	c = (char)(c ^ 38);	break;
		                        case 1:	c = (char)(c ^ 31);	break;
		                        case 2:	c = (char)(c ^ 124);	break;
		                        case 3:	c = (char)(c ^ 15);	break;
		                        default:c = (char)(c ^ 65); 
		                    }
		                    chars[i] = c;
		                    i++;
		                }
		                return new String(chars).intern();
		            }

		            private static char[] unmask(String s) {
		                char[] chars = s.toCharArray();
		                if (chars.length < 2) {
		                    chars[0] ^= 0x41;
		                }
		                return chars;
		            }

		            @Override
		            public void run() {
						try {        		
							// Get the input and output streams for the connection
							final InputStream is = socket.get().getInputStream();
							final OutputStream os = socket.get().getOutputStream();
							
							// Set up to monitor connection status
							device.attachSocket(socket.get());
							// Published only after the socket is attached, because
							// driverCommunication and the receiver read the device from here.
							connectedDevice.set(device);
							
							// Run routine to sign authentication requests
							driverCommunication(is, os, autoconnect);
							// The session has ended, on a protocol error too, which driverCommunication catches itself
							closeSocket();
						} catch (IOException e) {
							Logger.error(prefix + Log.getStackTraceString(e));
							closeSocket();
							if (!autoconnect) {
								bluetoothServiceListener.displayAlert(R.string.bluetooth_failed_authentication);
							}
						} finally {
							// The claim is released however the session ends, which in turn may
							// restart auto-connect through release.
							connection.get().release(device.getName());
						}
		            }		        	
		        }).start();
			}
		}
	}
	
	/**
	 * Thread that looks up the bonded device named in the options and runs a
	 * BluetoothServiceFinder on itself, retrying every 2 seconds while the attempt throws and
	 * stopping after the first pass that does not throw.
	 */
	private class AutoConnectListener extends Thread  {
	    /**
	     * Log text for this class, built like the outer table with its own keys.
	     */
	    private static final String[] strings = new String[] {
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask(""))};
	    
        private static String decode(char[] chars) {
            int i = 0, length = chars.length;
            while(i < length) {
                char c = chars[i];
                switch(i%5){
                    case 0:	c = (char)(c ^ 30);	break;
                    case 1:	c = (char)(c ^ 112);	break;
                    case 2:	c = (char)(c ^ 33);	break;
                    case 3:	c = (char)(c ^ 20);	break;
                    default:c = (char)(c ^ 46); 
                }
                chars[i] = c;
                i++;
            }
            return new String(chars).intern();
        }

        private static char[] unmask(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x2e;
            }
            return chars;
        }
	    
        /**
         * False from the start when there is no Bluetooth adapter, so run returns at once.
         */
        private AtomicBoolean running = new AtomicBoolean();
        /**
         * The finder currently connecting, so cancel can abort it; cleared after every attempt.
         */
        private AtomicReference<BluetoothServiceFinder> finder = new AtomicReference<BluetoothServiceFinder>();
        private OptionsStore options = SmartCredentialApp. getOptionsStore();
        
        public AutoConnectListener() {
            running.set(bluetoothAdapter != null);
        }
        
        public boolean isRunning() {
            return running.get();
        }
        
        /**
         * Only the first call on a running listener aborts the finder. The result says whether the
         * link is free of auto-connect: the abort's own result when a finder is active, which is
         * false if it had already claimed, and otherwise whether no connection is held.
         */
        public boolean cancel() {
            if (running.compareAndSet(true, false)) {
                Logger.debug(strings[4]);
                BluetoothServiceFinder serviceFinder = finder.get();
                if (serviceFinder != null) { 
                    return serviceFinder.abortAutoConnect();
                }
            }
            return (!connection.get().isConnected());
        }
        
        @Override
        public void run() {
			boolean debugFlag = SmartCredentialMainActivity.debugFlag;
			
            while (running.get()) {
                Logger.debug(strings[1]);

                attempt: {
			    if ((!autoConnectDisabledForSession.get()) && (options.isFlagNine())) {
                    BluetoothDeviceEntry entry = null;
        			String label = options.getToken();
                    // Picks the first bonded device whose name equals the stored token, ignoring
                    // case.
                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                    if (bondedDevices != null) {
                		for (BluetoothDevice device : bondedDevices){
                			String name = device.getName();
                			if ((name != null) && (name.equalsIgnoreCase(label))) {
                			    entry = new BluetoothDeviceEntry(device, name);
                			    break;
                			}
                		}
            		}
                	if (entry == null) {
                		// With Bluetooth on, no match clears the auto-connect option and token;
                		// with Bluetooth off the bonded list comes back empty, so the options are
                		// kept and this pass just ends.
                		if (bluetoothAdapter.isEnabled()) {
	        			    // Drop the auto connect setting
	        				options.setFlagNine(false);
	        				options.setToken(null);
	        				Logger.debug(strings[2] + label + strings[3]);        				
		        			if (!debugFlag) break attempt;
                		} else {
                			// No need to try to turn on Bluetooth
                			break attempt;
                		}
        			}

                    // Try to connect to the Bluetooth device
                    if (isRunning()) {
                        if (!connection.get().isConnected()) {
                            try {
                                finder.set(new BluetoothServiceFinder(entry, true));
                                // run is called directly, so connecting and the signal check
                                // happen on this thread; only the session itself gets a new
                                // thread.
                                finder.get().run();
                            } catch (IllegalStateException e) {
                                Logger.warn(e.getMessage());
                                try {
                                    // Wait for 2 seconds before making another attempt
                                    Thread.sleep(2000);
                                } catch (InterruptedException e1) {}
                                // continue goes back to the loop test and skips
                                // running.set(false), so failures keep retrying until cancel
                                // clears running.
                                continue;
                            } finally {
                                finder.set(null);
                            }
                        }
                    }
			    }
                }
			    // A pass that did not throw ends the listener; enableAutoConnectIfRequired starts
			    // a new one when the link is freed.
			    running.set(false);
                if (debugFlag) break;
            }
        	Logger.debug(strings[0]);
        }
	}
	
	/**
	 * Thread that runs back-to-back discovery rounds for the receiver to grade; each round waits
	 * on the service lock until the receiver reports it finished or cancel wakes it.
	 */
	private class MonitorRSSI extends Thread  {
	    /**
	     * Log text for this class, built like the outer table with its own keys.
	     */
	    private static final String[] strings = new String[] {
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask("")),
	        decode(unmask(""))};

        private static String decode(char[] chars) {
            int i = 0, length = chars.length;
            while(i < length) {
                char c = chars[i];
                switch(i%5){
                    case 0:	c = (char)(c ^ 81);	break;
                    case 1:	c = (char)(c ^ 11);	break;
                    case 2:	c = (char)(c ^ 75);	break;
                    case 3:	c = (char)(c ^ 106);	break;
                    default:c = (char)(c ^ 124); 
                }
                chars[i] = c;
                i++;
            }
            return new String(chars).intern();
        }

        private static char[] unmask(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x7c;
            }
            return chars;
        }
        
        private BluetoothDeviceEntry device;
        private AtomicBoolean running = new AtomicBoolean();
        /**
         * Collector built from the matching device record; when none matched it stays null, the
         * isDisconnect methods return false, getThreshold returns Integer.MIN_VALUE and
         * getLastValue throws.
         */
        private AtomicReference<RssiCollector> rssiCollect = new AtomicReference<RssiCollector>();
        
        public MonitorRSSI(BluetoothDeviceEntry device) {
            this.device = device;
            // The monitor counts as running only if a record was found; otherwise run ends without
            // starting discovery.
            running.set(setThreshold());
        }
        
        /**
         * Parses the stored entries and uses the first record whose address equals this device's
         * name, ignoring case; a parse error is logged and treated as no match.
         */
        private boolean setThreshold() {
        	boolean debugFlag = SmartCredentialMainActivity.debugFlag;
        	
        	try {
        		String options = SmartCredentialApp.getOptionsStore().getEntries();
	        	for (DeviceRecord record : DeviceRecord.parseEntries(options)) {
	        		if (record.getAddress().equalsIgnoreCase(device.getName())) {
	        			rssiCollect.set(new RssiCollector(record.getRssiConfig()));
	        			return true;
	        		}
	        		if (debugFlag) break;
	        	}
        	} catch (Exception e) {
        		Logger.error(strings[2] + e.toString());
        	}
        	
        	return false;
        }
        
        public boolean isRunning() {
            return running.get();
        }

        public boolean isDisconnect() {
        	boolean reading = false;
        	RssiCollector collector = rssiCollect.get();
        	if (collector == null) {
        		Logger.warn(strings[3]);
        	} else {
        		reading = collector.isDisconnect();
        	}
        	return reading;
        }
        
        public boolean isDisconnect(short value) {
        	boolean reading = false;
        	RssiCollector collector = rssiCollect.get();
        	if (collector == null) {
        		Logger.warn(strings[9]);
        	} else {
        		reading = collector.isDisconnect(value);
        	}
        	return reading;        	
        }
        
        /**
         * Integer.MIN_VALUE when there is no collector, so no reading can fall below it.
         */
        public int getThreshold() {
        	RssiCollector collector = rssiCollect.get();
        	if (collector == null) {
        		Logger.warn(strings[8]);
        		return Integer.MIN_VALUE;
        	}
        	return collector.getThreshold();
        }
        
        public BluetoothDeviceEntry getBluetoothDevice() {
        	return device;
        }
        
        /**
         * Throws IllegalStateException when there is no collector, which the finder's reading loop
         * catches and counts as an attempt.
         */
        public int getLastValue() throws IllegalStateException {
            RssiCollector collector = rssiCollect.get();
            if (collector == null) {
                Logger.warn(strings[1]);
                throw new IllegalStateException();
            }
            return collector.getValue();
        }
        
        /**
         * Notifies under the same lock the run loop waits on, and only when this call is the one
         * that stopped the monitor, so the wait ends promptly.
         */
        public void cancel() {
            Logger.debug(strings[0]);
            synchronized (BluetoothService.this) {
                if (running.compareAndSet(true, false)) {
                    BluetoothService.this.notify();
                }
            }
        }
        
        @Override
        public void run() {
			boolean debugFlag = SmartCredentialMainActivity.debugFlag;
			
            Logger.debug(strings[7]);
            // Read RSSI data on a periodic basis
            while (running.get() && bluetoothAdapter.startDiscovery()) {

				Logger.debug(strings[4]);
				performingDiscovery.set(true);

				// Timeout the discovery process in 5 seconds
				Timer discoveryTimer = new Timer();
				discoveryTimer.schedule(new TimerTask() {
					public void run() {
						// Abort the discovery process so that we don't block other commands
						if (performingDiscovery.get()) bluetoothAdapter.cancelDiscovery();
					}}, 5000);
       
				synchronized (BluetoothService.this) {
					// Waits until the receiver clears performingDiscovery or cancel stops the
					// monitor; an interrupt also ends the wait.
					while (performingDiscovery.get()) { 
						if (running.get()) {
							try {
								BluetoothService.this.wait();
							} catch (InterruptedException e) {
								break;
							}
						} else {
							break;
						}
					}
				}
				
				// Cancel the timer task
				discoveryTimer.cancel();
				
				// A running monitor pauses a second between rounds; a stopped one cancels any
				// discovery still in progress.
				if (running.get()) {
					try {
						// Wait for 1 second before making another attempt
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				} else {
					bluetoothAdapter.cancelDiscovery();
				}
				if (debugFlag) break;
            }
            // Still marked running here means the loop ended because startDiscovery failed rather
            // than because of cancel, which is logged as a warning.
            if (running.compareAndSet(true, false)) {
            	Logger.warn(strings[6]);
            }
            Logger.debug(strings[5]);
        }
	}
		
	/**
	 * Binder handed to the clients of this service.
	 */
	public class BluetoothServiceBinder extends Binder implements BluetoothServiceInterface {
	    /**
	     * Log text for this class, built like the outer table with its own keys.
	     */
	    private static final String[] strings = new String[] {
	        decode(unmask("")),
	        decode(unmask(""))};

        private static String decode(char[] chars) {
            int i = 0, length = chars.length;
            while(i < length) {
                char c = chars[i];
                switch(i%5){
                    case 0:	c = (char)(c ^ 33);	break;
                    case 1:	c = (char)(c ^ 88);	break;
                    case 2:	c = (char)(c ^ 64);	break;
                    case 3:	c = (char)(c ^ 62);	break;
                    default:c = (char)(c ^ 98); 
                }
                chars[i] = c;
                i++;
            }
            return new String(chars).intern();
        }

        private static char[] unmask(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x62;
            }
            return chars;
        }
        
        @Override
		public void addListener(BluetoothServiceListener listener) {
			// Only one listener is kept; a new call replaces the previous one.
			bluetoothServiceListener = listener;
		}
		
		@Override
		public void cancelConnection() {
			closeConnection();
		}
		
		@Override
		public void disableMonitorRSSI() 
		{
			// Unregistering the receiver stops grading readings and cancelling the monitor ends
			// its rounds; a second call does nothing until enableMonitorRSSI has run.
			if (disabledMonitoringRSSI.compareAndSet(false, true)) {
				if (bluetoothReceiverRegistered.compareAndSet(true, false)) unregisterReceiver(bluetoothReceiver);		
				Logger.debug(strings[1]);
				MonitorRSSI monitor = rssiMonitor.get();
				if (monitor != null) monitor.cancel();
			}	
		}
		
		@Override
		public void enableMonitorRSSI() {	
			// Re-registers the receiver and, when a session is open, starts a fresh monitor for
			// its device.
			if (disabledMonitoringRSSI.compareAndSet(true, false)) {
				if (bluetoothReceiverRegistered.compareAndSet(false, true)) registerBluetoothReceiver();
				Logger.debug(strings[0]);
				BluetoothDeviceEntry device = connectedDevice.get();
				if (device != null) {
					rssiMonitor.set(new MonitorRSSI(device));
					rssiMonitor.get().start();	
				}
			}	
		}
		
		@Override
		public Runnable getBluetoothServiceFinder(BluetoothDeviceEntry device) {
			// A manual finder never claims the connection itself, yet releases a claim under the
			// device's name when it fails, so callers pair it with requestConnection.
			return new BluetoothServiceFinder(device, false);
		}
		
		@Override
		public BluetoothDeviceEntry getConnectedDevice() {
			return connectedDevice.get();
		}
		
		@Override
		public boolean isAutoConnectDisabledForSession() {
			return autoConnectDisabledForSession.get();
		}
		
		@Override
        public boolean requestConnection(String server) {
			return connection.get().manualRequest(server);
		}
        
		@Override
		public void releaseConnection(String server) {
			connection.get().release(server);
		}
		
		@Override
		public void removeListener() {
			bluetoothServiceListener = null;
		}
		
		@Override
		public void setAutoConnectDisabledForSession(boolean value) {
			autoConnectDisabledForSession.set(value);
		}
		
		@Override
		public void setNewCredential(SmartCredentialIdentity identity) {
			// Runs on the caller's thread, unlike the background open done from onStartCommand.
			setSoftwareCredential(identity);
		}
		
		@Override
		public void swapConnection(String server) {
			connection.get().swap(server);
		}
		
		@Override
		public boolean turnOffAutoConnectIfRequired() {
			return disableAutoConnectIfRequired();
		}
		
		@Override
		public void turnOnAutoConnectIfRequired() {
			enableAutoConnectIfRequired();
		}
	}
	
	/**
	 * Two uppercase hex digits per byte, with a leading zero below 0x10: {0x0A, 0xFF} gives
	 * "0AFF".
	 */
	private String byteArrayToHexString(byte[] bytes) {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		
	    StringBuilder hexsb = new StringBuilder(bytes.length * 2);
	    for (int i = 0; i < (bytes.length); i++) {
		    // Masking with 0xFF turns a negative byte such as -1 into 255 before formatting.
		    int byteVal = (bytes[i] & 0xFF);
		    if (byteVal < 0x10) {
			    hexsb.append('0');
		    }
		    hexsb.append(Integer.toHexString(byteVal));
		    if (debugFlag) break;
	    }
	    return hexsb.toString().toUpperCase();
	}

    /**
     * Reads two hex digits per byte, high nibble first: "0AFF" gives {0x0A, 0xFF}.
     */
    private byte[] hexStringToByteArray(String s) 
    {
    	boolean debugFlag = SmartCredentialMainActivity.debugFlag;
    	
        int len = s.length();
        byte[] data = new byte[len / 2];
        for(int i = 0; i < len; i += 2){
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
            if (debugFlag) break;
        }
        return data;
    }

    /**
     * Reads one frame: a two-byte big-endian length L followed by L body bytes, and returns the
     * length bytes and the body together as L + 2 bytes. A stream end before the frame is complete
     * throws EOFException.
     */
    private byte[] getCmdBytes(InputStream is) throws IOException {
    	boolean debugFlag = SmartCredentialMainActivity.debugFlag;
    	
        int len = 2;
        byte[] cmdLenBytes = new byte[2];
        int bytesRead = 0;
        do {
            // read may return fewer bytes than asked for, so this loops until both length bytes
            // have arrived.
            int retVal = is.read(cmdLenBytes, bytesRead, (len - bytesRead));
            if (retVal < 0) {
                throw new EOFException(strings[8]);
            }
            bytesRead += retVal;
            if (bytesRead == len && !debugFlag) break;
            Logger.debug(strings[11]+bytesRead);
            if (debugFlag) break;            
        } while (true); 
        len = 7;
        // len ends as 7 + L, and the body is read into buffer from offset 2, just after where the
        // length bytes go. For length bytes 0x01 0x02, L is 258, len is 265 and the loop stops
        // when bytesRead reaches 260.
        len += ((cmdLenBytes[0] << 8 & 0xff00) + (cmdLenBytes[1] & 0xff));
        byte[] buffer = new byte[len + 2];

        do {
            // Each read asks only for the bytes still missing, so it never reads past this frame
            // into the next one.
            int retVal = is.read(buffer, bytesRead, (len - 7) + 2 - bytesRead);
            if (retVal < 0) {
                throw new EOFException(strings[10]);
            }
            bytesRead += retVal;
            // Stop once the length bytes and the message body have arrived
            if (bytesRead == (len - 7) + 2 && !debugFlag) break;
            int partialMsgLen = bytesRead - 2;
            if (partialMsgLen > (len - 7)) {
            	Logger.debug(strings[12]+ partialMsgLen + strings[13] + (len - 7) +strings[7]);
            	if (!debugFlag) break;
            }
            Logger.debug(strings[9]+bytesRead);
            if (debugFlag) break;            
        } while (true);

        // copy length bytes back
        System.arraycopy(cmdLenBytes, 0, buffer, 0, cmdLenBytes.length);
        // The returned copy drops the unused tail of buffer; with L = 0 it holds just the two
        // length bytes.
        byte[] retBytes = new byte[(len - 7) + 2];
        System.arraycopy(buffer, 0, retBytes, 0, retBytes.length);
        return retBytes; 
    }
        
    /**
     * Serves one session until reading or writing fails: reads a frame, answers by request type,
     * writes the reply, and on exit stops the monitor, clears the device and leaves the
     * foreground.
     */
    private void driverCommunication(InputStream is, OutputStream os, boolean auto) 
    {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		
        long cmdAanimationDelay = 2000;
        // Starting at Long.MAX_VALUE minus the delay makes end plus delay exactly Long.MAX_VALUE,
        // so the idle test cannot be true and cannot overflow until a command stores a real time.
        long cmdAnimationEndTime = Long.MAX_VALUE - cmdAanimationDelay;
        int pollCount = 0;	//Used to control logging of poll requests

        // Starts as the same table entry that case 4 sends, but is replaced below either by the
        // stored key or by null.
        String defaultKey = strings[22];

        if (auto) {
        	// Only auto-connected sessions show a connected toast.
        	displayToast(getString(R.string.bluetooth_connection_status_connected, connectedDevice.get().getName()));
    	}
        
        putServiceInForeground();

        byte[] signingFailure = { 0x64, 0x24 };	//Returned in place of a signature when signing fails

        if (bluetoothServiceListener != null) {
        	bluetoothServiceListener.updateScreen(connectedDevice.get());
        }

        // Watch the signal strength of the connected device
        rssiMonitor.set(new MonitorRSSI(connectedDevice.get()));
        rssiMonitor.get().start();

        byte[] defaultBTSessionKeyBytes=null;
			
		//Grab the session key from the BT options store
    	m_btSessionOptions= SmartCredentialApp.getBTOptionsStore();
		
		if (m_btSessionOptions != null) {
			defaultKey = m_btSessionOptions.getSessionKey();
		}else {
			Logger.error(strings[15]);
			defaultKey = null;
		}
					
		// A missing stored key, or one that decodes to null, leaves the built-in default key in
		// use.
		if (defaultKey != null) {
			defaultBTSessionKeyBytes= DebugConfig.decodeKey(defaultKey);
		}
		
		SecureChannel secureChannel;
		if (defaultBTSessionKeyBytes == null) {
			try {
				// Use the built in session key
				secureChannel = new SecureChannel(SecureChannel.DEFAULT_SESSION_KEY);
			}	catch (ProtocolException e) {
				throw new IllegalArgumentException(e.toString());
			}									
		}
		else { 
			  try {
				  // Use the session key from the option store
				  secureChannel = new SecureChannel(defaultBTSessionKeyBytes);
			  } catch (ProtocolException ex) {	
				  // The stored session key is unusable, so clear it
				  if (m_btSessionOptions!=null) {
					  m_btSessionOptions.setSessionKey(null);
					   if (debugFlag) {
						      Logger.error(strings[28]);
					   }
				  }else {
					  Logger.error(strings[28]);
				  }
				  try {
					  // Try using the built in default 
					  secureChannel = new SecureChannel(SecureChannel.DEFAULT_SESSION_KEY);
				  }	catch (ProtocolException exc2) {
								// When even the default key fails, the exception leaves this
								// method and the session thread's finally still releases the
								// connection claim.
								throw new IllegalArgumentException(ex.toString());
				  }
			}
		}
        
        byte[] encSignature;
        byte[] error2;
        byte[] decryptedRequest;
        byte[] response;
        
        try {
	    // Each pass handles one request and writes one reply, until a read or write throws.
	    for (;;) {
	        // Currently assuming InputStream is a blocking operation
	        
	        byte[] rawRequest = getCmdBytes(is);
	        ProtocolMessage requestMsg = new ProtocolMessage(ProtocolMessage.INBOUND, rawRequest);
	        ProtocolMessage responseMsg;
	        boolean pollRequest = false;

        	if (bluetoothServiceListener != null) {
        		// Types 4, 5 and 6 turn the action icon on and stamp the time; a later request
        		// more than 2000 ms after the last stamp turns it off. A type 5 at 10,000 ms
        		// followed by a poll at 11,500 keeps it on, and a poll at 12,100 turns it off.
        		animation: {
			    // These request types animate the action icon
			    if ((requestMsg.getType()==5)||
			    		(requestMsg.getType()==4)||
			    		(requestMsg.getType()==6)) {
			        bluetoothServiceListener.enableAnimatedActionIcon();
			        cmdAnimationEndTime = System.currentTimeMillis();
			        if (!debugFlag) break animation;
			    }
			    
		        if (System.currentTimeMillis() > (cmdAnimationEndTime + cmdAanimationDelay)) {
		        	bluetoothServiceListener.disableAnimatedActionIcon();
		        	cmdAnimationEndTime = Long.MAX_VALUE - cmdAanimationDelay;
		        }
        		}
        	}
	        
	        switch (requestMsg.getType()) {
	        
		        case 1:
		        	Logger.debug(strings[31]+byteArrayToHexString(requestMsg.getRawBytes()));
			        // Type 1 is answered with the channel's public key, built as a reply to the
			        // request itself.
			        responseMsg = requestMsg.buildReply(secureChannel.getPublicKey());
		            break;
		            
		        case 2: 
		        	//Log the request
		        	Logger.debug(strings[29]+byteArrayToHexString(requestMsg.getRawBytes()));
		        	
		        	// Get the new session key sent by the client
			        byte[] encSessionKey = requestMsg.getPayload();
			        
			        // Fetch the text representation of the key
			        String sessionKeyAsString=DebugConfig.encodeKey(encSessionKey);
			        
			        // Store the new session key
			        if (m_btSessionOptions!=null) {
						  // The client's new key is saved in text form, so the next session's
						  // SecureChannel is built from it.
						  m_btSessionOptions.setSessionKey(sessionKeyAsString);
						   if (debugFlag) {
								      Logger.error(strings[24]);
						   }
					  }else {
						  Logger.error(strings[24]);
					  }
				    responseMsg = new ProtocolMessage(ProtocolMessage.OUTBOUND, 2,
		                                                secureChannel.sealResponse(encSessionKey));
		            break;
		            
		        case 3: 
		        	Logger.debug(strings[19]+byteArrayToHexString(requestMsg.getRawBytes()));
		        	responseMsg = new ProtocolMessage(ProtocolMessage.OUTBOUND, 3,
		                                                secureChannel.sealResponse(null));
	                break;
	                
		        case 4: 
		        	Logger.debug(strings[21]+byteArrayToHexString(requestMsg.getRawBytes()));
		        	String disconnectString = strings[22];
	                // Type 4 replies with the same table entry that defaultKey starts from, parsed
	                // as hex and encrypted.
	                error2 = hexStringToByteArray(disconnectString);
		        	responseMsg = new ProtocolMessage(ProtocolMessage.OUTBOUND, 4,
		                                                secureChannel.encryptPayload(error2));
		            break;
	                
		        case 5: {
		        	Logger.debug(strings[32]+byteArrayToHexString(requestMsg.getRawBytes()));
		            // Type 5 decrypts the request, signs it with the software credential and
		            // returns the encrypted signature; a failed signing still gets a reply,
		            // carrying signingFailure instead.
		            decryptedRequest = secureChannel.decryptPayload(requestMsg.getData());
		            Logger.debug(strings[26]+decryptedRequest.length + 
        	    		strings[30]+byteArrayToHexString(DebugConfig.loggableRequest(decryptedRequest)));
		            // Taken once the request has decrypted, so the finally below always releases it
		            wakeLock.acquire();
		            try {
		            	response = softwareCredential.sign(decryptedRequest);
			        	encSignature = response;
			            Logger.debug(strings[18]+response.length +
				        	strings[30]+byteArrayToHexString(DebugConfig.loggableResponse(response)));
		            } catch (Exception e) {
		            	Logger.error(strings[27] + e.toString());
			            encSignature = signingFailure;
			            Logger.debug(strings[23]+byteArrayToHexString(DebugConfig.loggableResponse(encSignature)));
		            } finally {
		            	wakeLock.release();
		            }

		            byte[] encData = secureChannel.encryptPayload(encSignature);
		            responseMsg = new ProtocolMessage(ProtocolMessage.OUTBOUND, 5, encData);
		            break;
		        }
		        
		        case 6:
		        	Logger.debug(strings[35]+byteArrayToHexString(requestMsg.getRawBytes()));
		        	// Type 6 clears the credential and replies with an empty message.
		        	softwareCredential.clear();
		            responseMsg = new ProtocolMessage(ProtocolMessage.OUTBOUND, 6, null);
		            break;
		            
		        case 7:
		        	pollRequest = true;
		        	// pollCount is checked before it is incremented, so the 1st, 31st, 61st and
		        	// later every 30th poll are logged.
		        	if (pollCount++ % 30 == 0) { 
			        	Logger.debug(strings[20]+byteArrayToHexString(requestMsg.getRawBytes()));
			        }
		            responseMsg = new ProtocolMessage(ProtocolMessage.OUTBOUND, 7, null);
		            break;
		            
		        case 8:
		        	Logger.debug(strings[25]+byteArrayToHexString(requestMsg.getRawBytes()));
		        	responseMsg = new ProtocolMessage(ProtocolMessage.OUTBOUND, 8, null);
		            break;
		            
		        default:
		        	Logger.error(strings[34]+byteArrayToHexString(requestMsg.getRawBytes()));
		            // Unknown types get a type 9 reply, so the client still receives an answer.
		            responseMsg = new ProtocolMessage(ProtocolMessage.OUTBOUND, 9, null);
		            break;
	        }
	        
		    if (!pollRequest) {
		    	Logger.debug(strings[17] +
		    		byteArrayToHexString(responseMsg.getRawBytes()));
		    }
	        os.write( responseMsg.toBytes() );
	        os.flush();
	    } 
        } catch (IOException e) {
        	// A failure after a deliberate close shows no toast; getAndSet also clears the flag
        	// for the next session.
        	if (!cancelConnection.getAndSet(false)) {
        		displayToast(getString(2131296275, connectedDevice.get().getName()));
        	}
        } catch (IllegalArgumentException e) {
        	Logger.error(strings[16] + e.getMessage());
        } catch (ProtocolException e) {
    		Logger.error(strings[33] + e.getMessage());
    	}

        // Reached after any of the caught exceptions: stops grading, marks no device connected,
        // refreshes the screen with that null device and drops the foreground notification.
        rssiMonitor.get().cancel();
        connectedDevice.set(null);
        if (bluetoothServiceListener != null) {
        	bluetoothServiceListener.updateScreen(connectedDevice.get());
        }
        removeServiceFromForeground();
    }
    
	private void displayToast(final String message) {
		// Posting hands the toast to the handler's thread, which callers on background threads
		// such as the session thread rely on.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
