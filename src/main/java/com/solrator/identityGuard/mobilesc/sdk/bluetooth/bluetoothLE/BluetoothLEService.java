/*
 * Scans for, connects to and serves one BLE computer at a time for the Bluetooth reader session.
 * startScanning reports each advertising peripheral once to the listener. connect builds a Link,
 * which is both the GATT callback and the session Runnable, waits for it to become ready and then
 * starts its thread. The GATT callbacks feed notification pieces into the Link's command queue;
 * the session thread takes each command, answers it through the JavaScriptCredential and
 * BtSessionCrypto, and writes the reply back. The link field, guarded by the service's monitor,
 * holds the current Link, and replacing or closing a Link ends its session without an event.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BTMessage;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.BtSessionCrypto;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionException;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexFormatter;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The BLE link to a computer (a Mac running the reader), used by BluetoothService for every device
 * that is not classic. The phone is the GATT client of the computer's SERVICE_UUID service. The
 * computer sends each session command as notifications of one characteristic, and the phone writes
 * its reply to the same characteristic. Both carry the BTMessage framing and BtSessionCrypto
 * session of the RFCOMM path, cut into pieces that fit one ATT packet. The AUTH characteristic is
 * used on a bonded (encrypted) link and OPEN otherwise. One link exists at a time.
 */
public class BluetoothLEService {

	private static final String logTag = BluetoothLEService.class.getSimpleName();

	private static final UUID SERVICE = UUID.fromString(UuidNames.SERVICE_UUID);
	private static final UUID AUTH_CHARACTERISTIC = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	private static final UUID OPEN_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString(UuidNames.CLIENT_CONFIG_UUID);
	/**
	 * SCAN_PERIOD_MS bounds a scan; CONNECT_TIMEOUT_MS bounds the wait for a Link to become ready,
	 * which covers the connection, service discovery and the subscription write.
	 */
	private static final long SCAN_PERIOD_MS = 10000;
	private static final long CONNECT_TIMEOUT_MS = 15000;
	/**
	 * Applies per piece: write waits at most this long for each acknowledgement, so a 45-byte
	 * reply can wait up to three times this.
	 */
	private static final long WRITE_TIMEOUT_MS = 5000;
	// The default ATT MTU of 23 less the 3-byte write header.
	private static final int CHUNK_SIZE = 20;
	/**
	 * Sent to the computer, encrypted, as the reply to command 4.
	 */
	private static final String ATR = "3BFF1300008131FE4580F9A0000003080000100053454E5429";
	/**
	 * Status words returned to the computer: SW_ERROR when a card exchange throws, SW_COMM_FAILED
	 * when the session PIN does not match, and SW_OK when it does.
	 */
	private static final byte[] SW_OK = { (byte) 0x90, 0x00 };
	private static final byte[] SW_ERROR = { (byte) 0x64, 0x24 };
	private static final byte[] SW_COMM_FAILED = { (byte) 0x69, (byte) 0x82 };
	// Queued to wake the session thread when the link goes down.
	private static final byte[] END = new byte[0];

	private static BluetoothLEService instance;

	private final Context context;
	private final BluetoothAdapter bluetoothAdapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Addresses reported during the current scan; startScanning clears it so each scan reports a
	 * peripheral only once.
	 */
	private final Set<String> scannedAddresses = new HashSet<String>();
	/**
	 * Read without locking from the scan callback and the session thread; setListener replaces it
	 * for all later events.
	 */
	private PeripheralScanListener listener;
	private BluetoothLeScanner scanner;
	/**
	 * The current Link, or null; it is read and replaced only inside blocks synchronized on this
	 * service.
	 */
	private Link link;

	private BluetoothLEService(Context context) {
		this.context = context;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Created on the first call with that call's context; contexts passed in later calls are
	 * ignored.
	 */
	public static synchronized BluetoothLEService getInstance(Context context) {
		if (instance == null) {
			instance = new BluetoothLEService(context);
		}
		return instance;
	}

	public void setListener(PeripheralScanListener listener) {
		this.listener = listener;
	}

	public boolean isBLESupported() {
		return bluetoothAdapter != null
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Scans for computers that advertise the service for SCAN_PERIOD_MS. Each one is reported once
	 * as BLE_PERIPHERAL_SCANNED. When the scan ends by itself or fails, scannedPeripheral is called
	 * with no detail and no device, which tells the listener that scanning is over.
	 */
	public synchronized void startScanning() {
		// Stopping first cancels any scan and timeout still pending from an earlier call, so only
		// the newest scan's timeout reports the end.
		stopScanning();
		scannedAddresses.clear();
		scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
		if (scanner == null) {
			ThreadLogger.logWarn(logTag, "BLE scanner not available");
			reportScanEnd();
			return;
		}
		ThreadLogger.logInfo(logTag, "BLE scanning started");
		List<ScanFilter> filters = Collections.singletonList(
				new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build());
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		scanner.startScan(filters, settings, scanCallback);
		handler.postDelayed(scanTimeout, SCAN_PERIOD_MS);
	}

	public synchronized void stopScanning() {
		handler.removeCallbacks(scanTimeout);
		if (scanner != null) {
			ThreadLogger.logInfo(logTag, "BLE scanning stopped");
			scanner.stopScan(scanCallback);
			scanner = null;
		}
	}

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScanning();
			reportScanEnd();
		}
	};

	private void reportScanEnd() {
		if (listener != null) {
			listener.scannedPeripheral(null, null);
		}
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// The check and the add happen under the service lock, because startScanning clears
			// the set under the same lock; the listener is called outside the lock.
			synchronized (BluetoothLEService.this) {
				if (!scannedAddresses.add(device.getAddress())) {
					return;
				}
			}
			ScanRecord record = result.getScanRecord();
			String name = device.getName();
			// When the device has no cached name, the name from the advertisement is used; both
			// can be null.
			if (name == null && record != null) {
				name = record.getDeviceName();
			}
			NamedBluetoothDevice peripheral = new NamedBluetoothDevice(device, name, device.getAddress(), device.getType());
			if (record != null && record.getServiceUuids() != null) {
				peripheral.setServiceUUID(record.getServiceUuids());
			}
			ThreadLogger.logInfoArgs(logTag, "Scanned BLE peripheral: {}", name);
			if (listener != null) {
				listener.scannedPeripheral(BluetoothConnectionDetail.BLE_PERIPHERAL_SCANNED, peripheral);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			ThreadLogger.logWarnArgs(logTag, "BLE scan failed: {}", errorCode);
			synchronized (BluetoothLEService.this) {
				handler.removeCallbacks(scanTimeout);
				// scanner is cleared so that a later stopScanning does not call stopScan for this
				// failed scan.
				scanner = null;
			}
			reportScanEnd();
		}
	};

	/**
	 * Connects, finds the service and subscribes to its characteristic, then runs the session on
	 * its own thread and returns CONNECTED. Otherwise it returns DISCONNECTED with
	 * DEVICE_NOT_REACHABLE, which the listener also hears unless this is an auto-connect attempt
	 * (that one is retried). Returns null for an address the adapter cannot reach at all.
	 */
	public ConnectionResult connect(String address, JavaScriptCredential credential, boolean autoConnect) {
		// checkBluetoothAddress accepts only the upper-case, colon-separated form, such as
		// 00:11:22:AA:BB:CC; any other address returns null before the link is changed.
		if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return null;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		Link newLink = new Link(new NamedBluetoothDevice(device, device.getName(), address, BluetoothDevice.DEVICE_TYPE_LE),
				credential);
		Link oldLink;
		// The new link is installed before the old one is closed; close clears the field only if
		// it still holds that Link, so closing the old Link cannot remove the new one.
		synchronized (this) {
			oldLink = link;
			link = newLink;
		}
		if (oldLink != null) {
			// Closing sets the old Link's closing flag, so its session thread ends without a
			// DISCONNECTED event.
			oldLink.close();
		}
		ThreadLogger.logInfoArgs(logTag, "Connecting GATT to {}", device.getName());
		// Makes a direct connection (autoConnect false) with the Link as the callback; gatt is
		// stored so that close can disconnect it.
		newLink.gatt = device.connectGatt(context, false, newLink, BluetoothDevice.TRANSPORT_LE);
		ConnectionResult.Builder result = new ConnectionResult.Builder().setDevice(newLink.device);
		// Blocks the calling thread for up to CONNECT_TIMEOUT_MS; commands that arrive before the
		// session thread starts wait in the queue.
		if (newLink.awaitReady()) {
			new Thread(newLink, "BLE session").start();
			result.setStatus(BluetoothConnectionStatus.CONNECTED).setDetail(autoConnect
					? BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED
					: BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED);
		} else {
			// A failed attempt is closed, so its GATT client is released and the link field is
			// cleared.
			newLink.close();
			result.setStatus(BluetoothConnectionStatus.DISCONNECTED).setDetail(BluetoothConnectionDetail.DEVICE_NOT_REACHABLE);
		}
		// gattStatus holds the status of the last connection state change, which lets the listener
		// see why a connection failed.
		ConnectionResult connectionResult = result.setGattStatus(newLink.gattStatus).build();
		// Example: an auto-connect attempt that fails is returned but not announced, while a
		// manual failure and any success are announced.
		if (connectionResult.getStatus() == BluetoothConnectionStatus.CONNECTED || !autoConnect) {
			notifyConnection(connectionResult);
		}
		return connectionResult;
	}

	/**
	 * A local disconnect ends the session without an event, as on the RFCOMM path.
	 */
	public void disconnect(String address) {
		Link current;
		synchronized (this) {
			current = link;
		}
		// Only the current link is closed, and only when its address matches ignoring case; any
		// other address is ignored.
		if (current != null && current.device.getAddress().equalsIgnoreCase(address)) {
			current.close();
		}
	}

	/**
	 * Stops any scan and closes the current link; the closed session raises no event.
	 */
	public void releaseResources() {
		stopScanning();
		Link current;
		synchronized (this) {
			current = link;
		}
		if (current != null) {
			current.close();
		}
	}

	private void notifyConnection(ConnectionResult result) {
		if (listener != null) {
			listener.onConnectionStateChanged(result);
		}
	}

	/**
	 * With auto-connect on, the identity stored for it; otherwise the current one.
	 */
	private SmartCredential getCurrentIdentity() throws InitializationException {
		OptionsStore options = DataStore.getOptionsStore();
		// Throws InitializationException when DataStore.init has not run; case 11 catches it and
		// replies with SW_ERROR.
		String serial = options.isAutoConnect() && options.getAutoConnectIdentity() != null
				? options.getAutoConnectIdentity() : options.getCurrentSmartCredentialSerialNumber();
		return SmartCredentialStore.getInstance(context).getSmartCredentialWithSerialNumber(serial);
	}

	/**
	 * One GATT connection and the session served over it.
	 */
	private class Link extends BluetoothGattCallback implements Runnable {
		private final NamedBluetoothDevice device;
		private final JavaScriptCredential credential;
		/**
		 * Counted down once on success, on a failed service lookup, or when the link goes down;
		 * awaitReady then reads ready to tell these cases apart.
		 */
		private final CountDownLatch readyLatch = new CountDownLatch(1);
		/**
		 * Released by each write acknowledgement and also by linkDown, which wakes a writer that
		 * is waiting on a dead link.
		 */
		private final Semaphore written = new Semaphore(0);
		/**
		 * Holds complete messages from the computer, each with its 2-byte length prefix, plus END
		 * when the link goes down.
		 */
		private final LinkedBlockingQueue<byte[]> commands = new LinkedBlockingQueue<byte[]>();
		/**
		 * Bytes of a message that is not yet complete; received locks on it.
		 */
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		private volatile BluetoothGatt gatt;
		private volatile BluetoothGattCharacteristic channel;
		private volatile boolean ready = false;
		private volatile boolean down = false;
		private volatile boolean closing = false;
		private volatile int gattStatus;
		private volatile int writeStatus;
		private EntBTSessionOptions options;
		/**
		 * The card's reply to the last command 10, kept so that run can choose the success or
		 * failure event after the write.
		 */
		private byte[] sessionPinResponse;

		private Link(NamedBluetoothDevice device, JavaScriptCredential credential) {
			this.device = device;
			this.credential = credential;
		}

		private boolean awaitReady() {
			try {
				readyLatch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				ThreadLogger.logInfo(logTag, "Interrupted while connecting");
			}
			// On timeout ready is still false, so a slow connection counts as a failure; a link
			// that went down after becoming ready also fails.
			return ready && !down;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			gattStatus = status;
			ThreadLogger.logInfoArgs(logTag, "GATT state {} status {}", newState, status);
			// A connected state with a failing status neither starts discovery nor closes;
			// awaitReady then times out.
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Any disconnect ends the link and releases this GATT client.
				linkDown();
				gatt.close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE);
			BluetoothGattCharacteristic characteristic = null;
			if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
				// The bond state picks the preferred characteristic; if that one is absent, the
				// other is used.
				boolean bonded = gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
				characteristic = service.getCharacteristic(bonded ? AUTH_CHARACTERISTIC : OPEN_CHARACTERISTIC);
				if (characteristic == null) {
					characteristic = service.getCharacteristic(bonded ? OPEN_CHARACTERISTIC : AUTH_CHARACTERISTIC);
				}
			}
			BluetoothGattDescriptor config = characteristic != null ? characteristic.getDescriptor(CLIENT_CONFIG) : null;
			// Without the notification descriptor the link cannot receive commands, so the latch
			// is released with ready false and connect fails.
			if (config == null) {
				ThreadLogger.logWarnArgs(logTag, "Reader service not found on {} (status {})", device.getName(), status);
				readyLatch.countDown();
				return;
			}
			channel = characteristic;
			gatt.setCharacteristicNotification(characteristic, true);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// ready is true only if the notification subscription was written successfully.
			ready = status == BluetoothGatt.GATT_SUCCESS;
			readyLatch.countDown();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			received(value);
		}

		/**
		 * The platform calls either this older overload or the value overload above, depending on
		 * its API level; both feed received.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			received(characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// writeStatus is set before the release, so the writer sees the status of the piece it
			// waited for.
			writeStatus = status;
			written.release();
		}

		/**
		 * Joins the pieces and queues each complete [length][code][data] message.
		 */
		private void received(byte[] piece) {
			synchronized (pending) {
				pending.write(piece, 0, piece.length);
				byte[] buf = pending.toByteArray();
				int off = 0;
				while (buf.length - off >= 2) {
					// The big-endian length counts the code and data bytes, so a message takes len
					// + 2 bytes. Example: a 20-byte piece starting 00 03 queues a 5-byte message
					// and keeps 15 bytes pending; if those 15 bytes start 00 1E, they wait for 17
					// more.
					int len = ((buf[off] & 0xff) << 8) + (buf[off + 1] & 0xff);
					if (buf.length - off < len + 2) {
						break;
					}
					commands.offer(Arrays.copyOfRange(buf, off, off + len + 2));
					off += len + 2;
				}
				// Leftover bytes of an incomplete message are kept for the next notification.
				pending.reset();
				pending.write(buf, off, buf.length - off);
			}
		}

		/**
		 * Writes one message piece by piece, each after the previous one was acknowledged.
		 */
		private void write(byte[] message) throws IOException {
			// Example: a 45-byte reply goes out as pieces of 20, 20 and 5 bytes.
			for (int off = 0; off < message.length; off += CHUNK_SIZE) {
				channel.setValue(Arrays.copyOfRange(message, off, Math.min(message.length, off + CHUNK_SIZE)));
				channel.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				try {
					// down is checked again after the wait because linkDown also releases the
					// semaphore; a piece that fails or is not acknowledged ends the session with
					// an IOException.
					if (down || !gatt.writeCharacteristic(channel)
							|| !written.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS) || down
							|| writeStatus != BluetoothGatt.GATT_SUCCESS) {
						throw new IOException("GATT write failed");
					}
				} catch (InterruptedException e) {
					throw new IOException("GATT write interrupted");
				}
			}
		}

		private void linkDown() {
			// Each wake-up is needed: END for the session thread, a permit for a waiting writer,
			// and the latch for a waiting connect.
			down = true;
			commands.offer(END);
			written.release();
			readyLatch.countDown();
		}

		private void close() {
			// closing is set first, so the session thread knows when it ends that the close was
			// local and reports nothing.
			closing = true;
			linkDown();
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
			}
			synchronized (BluetoothLEService.this) {
				if (link == this) {
					link = null;
				}
			}
		}

		/**
		 * The session: one reply for each command until CmdDisconnect, a protocol or session
		 * error, or the end of the link.
		 */
		@Override
		public void run() {
			BluetoothConnectionDetail detail;
			try {
				BtSessionCrypto crypto = createCrypto();
				int code;
				do {
					// Blocks until a command or END arrives; END is compared by identity, so only
					// the sentinel ends the loop this way.
					byte[] cmd = commands.take();
					if (cmd == END) {
						throw new IOException("GATT link closed");
					}
					BTMessage command = new BTMessage(BTMessage.computerToPhone, cmd);
					code = command.getCode();
					BTMessage reply = answer(command, crypto);
					write(reply.getMessageBytes());
					// Command 10 reports whether the session PIN was made, command 9 is answered
					// and then ends the loop, and every other command asks the listener to
					// refresh.
					if (code == 10) {
						notifyConnection(new ConnectionResult.Builder().setStatus(BluetoothConnectionStatus.CONNECTED)
								.setDetail(Arrays.equals(sessionPinResponse, SW_ERROR) || Arrays.equals(sessionPinResponse, SW_COMM_FAILED)
										? BluetoothConnectionDetail.GENERATE_SESSION_PIN_FAILURE
										: BluetoothConnectionDetail.GENERATE_SESSION_PIN_SUCCESS)
								.setDevice(device).build());
					} else if (code != 9) {
						notifyConnection(new ConnectionResult.Builder().setStatus(BluetoothConnectionStatus.CONNECTED)
								.setDetail(BluetoothConnectionDetail.REFRESH_STATUS).build());
					}
				} while (code != 9);
				detail = BluetoothConnectionDetail.DEVICE_CONNECTION_LOST;
			} catch (IOException | InterruptedException e) {
				ThreadLogger.logWarnArgs(logTag, "BLE session ended: {}", e.getMessage());
				// A local close ends with no event; a lost link or a failed write reports
				// DEVICE_CONNECTION_LOST.
				detail = closing ? null : BluetoothConnectionDetail.DEVICE_CONNECTION_LOST;
			} catch (IllegalArgumentException e) {
				ThreadLogger.logWarnArgs(logTag, "Bluetooth Reader Protocol: {}", e.getMessage());
				detail = BluetoothConnectionDetail.BLUETOOTH_COMMAND_ERROR;
			} catch (EntBTSessionException e) {
				ThreadLogger.logWarnArgs(logTag, "Bluetooth Service: Session Exception: {}", e.getMessage());
				detail = BluetoothConnectionDetail.BLUETOOTH_SESSION_EXPIRED;
			}
			// Read before close, which sets closing itself; if it were read afterwards, every
			// ending would look local and no event would ever be sent.
			boolean reported = !closing;
			close();
			if (detail != null && reported) {
				notifyConnection(new ConnectionResult.Builder().setStatus(BluetoothConnectionStatus.DISCONNECTED)
						.setDetail(detail).setGattStatus(gattStatus).setDevice(device).build());
			}
		}

		/**
		 * Starts from the computer's key stored by an earlier BLE session, if it is usable.
		 */
		private BtSessionCrypto createCrypto() throws EntBTSessionException {
			try {
				options = DataStore.getBTOptionsStore();
			} catch (InitializationException e) {
				ThreadLogger.logErrorWithThrowable(e, logTag, "SDK Initialization Exception");
			}
			// options stays null when DataStore is not initialized, and then no key is loaded or
			// stored.
			String stored = options != null ? options.getBLEPublicKeyModulus() : null;
			if (stored != null) {
				try {
					return new BtSessionCrypto(HexFormatter.toBytes(stored));
				} catch (EntBTSessionException e) {
					// A stored key that cannot be used is erased, and the session starts without
					// one.
					options.setBLEPublicKeyModulus(null);
				}
			}
			return new BtSessionCrypto(BtSessionCrypto.enabledFlag);
		}

		private BTMessage answer(BTMessage command, BtSessionCrypto crypto) throws EntBTSessionException {
			int code = command.getCode();
			byte[] data = null;
			switch (code) {
				case 1:
					return command.createHashMatchResponse(crypto.getKeyFingerprint());
				case 2:
					// The computer's key is saved in hex before wrapping, so the next session's
					// createCrypto starts from it.
					byte[] modulus = command.getPublicKeyModulus(true);
					if (options != null) {
						options.setBLEPublicKeyModulus(HexFormatter.toHex(modulus));
					}
					data = crypto.wrapSessionKey(modulus);
					break;
				case 3:
					data = crypto.wrapSessionKey(null);
					break;
				case 4:
					data = crypto.encryptAesCtr(HexFormatter.toBytes(ATR));
					break;
				case 5:
					byte[] response;
					try {
						// Any failure of the card exchange becomes SW_ERROR, so the computer still
						// gets a reply.
						response = credential.transceive(crypto.encrypt(command.getData()));
					} catch (Exception e) {
						ThreadLogger.logWarnArgs(logTag, "Transceive Exception = {}", e.toString());
						response = SW_ERROR;
					}
					data = crypto.encryptAesCtr(response);
					break;
				case 6:
					credential.resetCard();
					break;
				case 7:
				case 8:
				case 9:
				// These commands get a reply with no data.
				case 12:
					break;
				case 10:
					byte[] atLogin = crypto.encrypt(command.getData());
					try {
						// true only when the data after crypto.encrypt is exactly one byte equal
						// to 1.
						sessionPinResponse = credential.sendResponse(atLogin.length == 1 && atLogin[0] == 1);
					} catch (Exception e) {
						ThreadLogger.logWarnArgs(logTag, "Exception in CmdGenerateSessionPin = {}", e.toString());
						sessionPinResponse = SW_ERROR;
					}
					data = crypto.encryptAesCtr(sessionPinResponse);
					break;
				case 11:
					byte[] pin = crypto.encrypt(command.getData());
					byte[] sw;
					try {
						SmartCredential identity = getCurrentIdentity();
						// The PIN goes to verifySessionPin as hex; a match marks the credential's
						// PIN as authenticated, while a mismatch or a missing identity gives
						// SW_COMM_FAILED.
						if (identity != null && identity.verifySessionPin(HexFormatter.toHex(pin))) {
							credential.setAuthenticatedPin(true, "default");
							sw = SW_OK;
						} else {
							sw = SW_COMM_FAILED;
						}
					} catch (Exception e) {
						ThreadLogger.logWarnArgs(logTag, "Exception verifying session PIN: {}", e.toString());
						sw = SW_ERROR;
					}
					data = crypto.encryptAesCtr(sw);
					break;
				default:
					ThreadLogger.logWarnArgs(logTag, "Bad command: {}", code);
					// An unknown command gets a reply with code 9 and no data.
					code = 9;
			}
			return new BTMessage(BTMessage.computerToPhone, code, data);
		}
	}
}
