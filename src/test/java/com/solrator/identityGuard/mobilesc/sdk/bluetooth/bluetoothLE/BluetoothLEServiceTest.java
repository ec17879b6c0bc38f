/*
 * Drives BluetoothLEService against Robolectric's GATT and LE scanner shadows. The link test
 * starts a blocking connect on its own thread. When the gatt appears, it offers one primary
 * service with a write-and-notify characteristic and reports the connection. It then places a
 * BluetoothReaderPeer between the phone's GATT callback and the computer: computer bytes arrive as
 * notifications in slices of at most 20 bytes, and each phone write is size-checked, piped to the
 * peer, and acknowledged back to the phone. The scan test feeds two results for one device and
 * expects one scanned report, then an end report, with no scan callback left registered.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexFormatter;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;
import com.solrator.identityGuard.mobilesc.stubs.bluetooth.BluetoothReaderPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The BLE link: the reader stand-in plays a Mac's GATT server, its commands arriving as notifications and the
 * phone's replies as writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothLEServiceTest {

    @Test
    public void gattLinkCarriesTheSessionInPacketSizedPieces() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThreadLogger.setTag("test");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Initialised because the test later reads the stored LE key modulus from the options
        // store.
        DataStore.init(app);
        // Blocking so the test thread can drain details added by the service from other threads.
        BlockingQueue<BluetoothConnectionDetail> events = new LinkedBlockingQueue<>();
        BluetoothLEService ble = BluetoothLEService.getInstance(app);
        ble.setListener(new PeripheralScanListener() {
            public void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device) {
            }

            public void onConnectionStateChanged(ConnectionResult result) {
                // Only the detail is recorded; the drain at the end skips refresh and established
                // details.
                events.add(result.getDetail());
            }
        });

        BluetoothDevice mac = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F0:18:98:00:00:01");
        // connect blocks until the gatt reports connected, so it runs on its own thread while this
        // thread builds the services and reports the connection.
        FutureTask<ConnectionResult> connecting = new FutureTask<>(
                () -> ble.connect(mac.getAddress(), new JavaScriptCredential(), false));
        new Thread(connecting).start();
        // Waits for the service's connect to create a gatt on the shadow device; nothing can be
        // attached before that.
        while (shadowOf(mac).getBluetoothGatts().isEmpty()) {
            Thread.sleep(10);
        }
        BluetoothGatt gatt = shadowOf(mac).getBluetoothGatts().get(0);
        ShadowBluetoothGatt server = shadowOf(gatt);
        BluetoothGattCharacteristic open = new BluetoothGattCharacteristic(
                UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The client configuration descriptor is there so the phone can enable notifications on
        // the characteristic.
        open.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(UuidNames.CLIENT_CONFIG_UUID),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService reader = new BluetoothGattService(UUID.fromString(UuidNames.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        reader.addCharacteristic(open);
        // Added before the connection change so that service discovery after connecting finds the
        // reader service.
        server.addDiscoverableService(reader);
        shadowOf(mac).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The connect call must return DEVICE_CONNECTION_ESTABLISHED within 5 seconds of the
        // simulated connection.
        assertEquals(BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED,
                connecting.get(5, TimeUnit.SECONDS).getDetail());

        // Each write of the phone reaches the computer, which acknowledges it.
        BluetoothGattCallback phone = server.getGattCallback();
        // The peer reads the phone's writes from this pipe; each write below goes into it before
        // the phone is acknowledged.
        PipedInputStream fromPhone = new PipedInputStream(1024);
        PipedOutputStream written = new PipedOutputStream(fromPhone);
        // The shadow's callback is replaced by a wrapper that records each write and then forwards
        // it to the phone's original callback as the completed write.
        server.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                try {
                    // Every single write must fit in 20 bytes; larger writes fail here.
                    assertEquals(true, c.getValue().length <= 20);
                    written.write(c.getValue());
                } catch (IOException e) {
                    // The GATT callback cannot throw IOException, so it is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
                phone.onCharacteristicWrite(g, c, status);
            }
        });
        // The computer's messages go out as notifications of at most 20 bytes.
        OutputStream notifications = new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array form, so they also leave as notifications.
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Slices the message into notifications of up to 20 bytes. For example, off 0 and
                // len 45 gives slices at 0, 20 and 40 of 20, 20 and 5 bytes.
                for (int i = off; i < off + len; i += 20) {
                    phone.onCharacteristicChanged(gatt, open, Arrays.copyOfRange(b, i, Math.min(off + len, i + 20)));
                }
            }
        };
        // A fresh key, so the phone knows no computer key and the session starts with a key
        // exchange.
        BluetoothReaderPeer computer = new BluetoothReaderPeer(fromPhone, notifications, BluetoothReaderPeer.newKey());

        computer.exchangeKey();
        // Over BLE the exchanged modulus is stored as the BLE public key modulus.
        assertEquals(HexFormatter.toHex(computer.modulus()), DataStore.getBTOptionsStore().getBLEPublicKeyModulus());
        assertEquals("3BFF1300008131FE4580F9A0000003080000100053454E5429", HexFormatter.toHex(computer.atr()));
        assertEquals("00020009", HexFormatter.toHex(computer.disconnect()));
        // Skips refresh and established details; the next detail must be DEVICE_CONNECTION_LOST,
        // and a 5-second silence gives null and fails.
        BluetoothConnectionDetail detail;
        do {
            detail = events.poll(5, TimeUnit.SECONDS);
        } while (detail == BluetoothConnectionDetail.REFRESH_STATUS
                || detail == BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED);
        assertEquals(BluetoothConnectionDetail.DEVICE_CONNECTION_LOST, detail);
    }

    @Test
    public void scanReportsEachAdvertisingMacOnceAndThenItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThreadLogger.setTag("test");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The adapter is enabled so that scanning can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> reports = new ArrayList<>();
        BluetoothLEService ble = BluetoothLEService.getInstance(app);
        ble.setListener(new PeripheralScanListener() {
            public void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device) {
                // The string concatenation turns a null detail into "null", so the expected final
                // "null" is a report whose detail and device are both null.
                reports.add(detail + (device == null ? "" : " " + device.getName() + " os " + device.getDeviceOS()));
            }

            public void onConnectionStateChanged(ConnectionResult result) {
            }
        });

        // Advertising data: the reader's 128-bit service UUID (little-endian) and the name "Mac".
        ByteBuffer advertising = ByteBuffer.allocate(23).put((byte) 17).put((byte) 0x07);
        UUID service = UUID.fromString(UuidNames.SERVICE_UUID);
        // 23 bytes are two AD structures. The first has length 17, type 0x07 (complete list of
        // 128-bit service UUIDs) and the UUID's 16 bytes, least significant half first in
        // little-endian order. The second has length 4, type 0x09 (complete local name) and the 3
        // name bytes. Single-byte puts ignore byte order.
        advertising.order(ByteOrder.LITTLE_ENDIAN).putLong(service.getLeastSignificantBits())
                .putLong(service.getMostSignificantBits()).put((byte) 4).put((byte) 0x09).put("Mac".getBytes("US-ASCII"));
        BluetoothDevice mac = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The same device is reported twice, with RSSIs -50 and -48, yet only one scanned report
        // is expected.
        scanner.addScanResult(new ScanResult(mac, ScanRecord.parseFromBytes(advertising.array()), -50, 0));
        scanner.addScanResult(new ScanResult(mac, ScanRecord.parseFromBytes(advertising.array()), -48, 1));
        ble.startScanning();
        // Advances the main looper by ten seconds so that scheduled work runs, including the end
        // report checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // DeviceOS.MAC is 2: the advertised service tells a Mac, as the address (not Apple's) does not.
        assertEquals(Arrays.asList("BLE_PERIPHERAL_SCANNED Mac os 2", "null"), reports);
        // Ending the scan leaves no callback registered with the scanner.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
