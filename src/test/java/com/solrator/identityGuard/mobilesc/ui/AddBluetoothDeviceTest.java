/*
 * Tests the computer screens against a shadow Bluetooth stack: scanning and adding a computer,
 * opening system Bluetooth settings, connecting and disconnecting from the Smart Card tab, and
 * saving a proximity threshold. In instrumentation looper mode the test body runs off the main
 * thread, hands UI work to it with runOnMainSync and polls with short sleeps; the test timeouts
 * bound those loops. startBluetooth grants the Bluetooth permissions, enables the adapter, creates
 * and starts the Bluetooth service, and makes a new "Work" identity current. computer() returns
 * the shadow device "PC", and peer() wraps the shadow socket so the test can play the computer's
 * side. Tests end links from that side and undo settings that outlive the app.
 */
package com.solrator.identityGuard.mobilesc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.AutoConnectStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.UuidNames;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexFormatter;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.stubs.bluetooth.BluetoothReaderPeer;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.SmartCardTabFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The computer jobs as a user does them from the app's screens: finding and adding a computer (the scan lists
 * it, a tap connects to it and the connected computer is stored), connecting to a stored computer and
 * disconnecting from the Smart Card tab, and setting the proximity threshold. The test thread is not the main thread, as the
 * card's blocking calls require.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AddBluetoothDeviceTest {

    /**
     * Used to run work on the main thread and to wait until it is idle.
     */
    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    /**
     * A field, not a local, because it is assigned inside runOnMainSync lambdas.
     */
    private ActivityController<AddBluetoothDevice> controller;

    @Test(timeout = 60000)
    public void listsAScannedComputerConnectsToItOnATapAndStoresIt() throws Exception {
        SmartCredentialApp app = (SmartCredentialApp) RuntimeEnvironment.getApplication();
        BluetoothManager bluetooth = startBluetooth();
        instrumentation.runOnMainSync(() -> controller = Robolectric.buildActivity(AddBluetoothDevice.class).setup());
        BluetoothDevice computer = computer();
        // Discovery results reach the screen as ACTION_FOUND broadcasts that carry the device as
        // an extra.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, computer));
        ListView computers = controller.get().findViewById(R.id.scan_ble_devices_list);
        // The list fills asynchronously; polling stops once the scanned computer has a row.
        while (computers.getAdapter().getCount() == 0) {
            Thread.sleep(10);
        }

        // Taps row 0, the only row, on the main thread.
        instrumentation.runOnMainSync(() -> computers.performItemClick(null, 0, 0));
        // The connection's progress comes back to the screen as callback intents.
        List<Object> statuses = new ArrayList<>();
        // Runs until "PC" is stored or 20 seconds have passed. Each started intent that carries a
        // Bluetooth status is recorded and given to the screen as a new intent; started intents
        // without that extra are dropped.
        for (long end = System.currentTimeMillis() + 20000; !bluetooth.isDeviceInStore("PC") && System.currentTimeMillis() < end;) {
            Intent callback = shadowOf(controller.get()).getNextStartedActivity();
            if (callback == null) {
                Thread.sleep(10);
            } else if (callback.hasExtra(ActivityManager.BLUETOOTH_STATUS_EXTRA)) {
                statuses.add(callback.getSerializableExtra(ActivityManager.BLUETOOTH_STATUS_EXTRA));
                instrumentation.runOnMainSync(() -> controller.newIntent(callback));
            }
        }
        // The collected statuses become the failure message, showing how far the connection got.
        assertTrue(statuses.toString(), bluetooth.isDeviceInStore("PC"));
        // The computer's side ends the link, as the session is ended in the later tests.
        peer(computer, null).disconnect();
    }

    @Test(timeout = 60000)
    public void listsANamelessScannedComputerAndTheNextOne() throws Exception {
        SmartCredentialApp app = (SmartCredentialApp) RuntimeEnvironment.getApplication();
        startBluetooth();
        // A Mac advertising the reader's service (its 128-bit UUID, little-endian) but no name.
        UUID service = UUID.fromString(UuidNames.SERVICE_UUID);
        // 18 bytes: the length byte 17 covers the type byte plus the 16 UUID bytes. After the two
        // single header bytes, the buffer switches to little-endian and writes the least
        // significant half first, so the UUID's bytes appear reversed.
        ByteBuffer advertising = ByteBuffer.allocate(18).put((byte) 17).put((byte) 0x07).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // The nameless device has its own address, differs from computer() and reports RSSI -50;
        // it is added before the screen is built so it is already there when the screen scans.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:14"),
                ScanRecord.parseFromBytes(advertising.array()), -50, 0));
        instrumentation.runOnMainSync(() -> controller = Robolectric.buildActivity(AddBluetoothDevice.class).setup());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, computer()));
        // Waits until both results have reached the list before rows are read.
        instrumentation.waitForIdleSync();

        List<String> rows = new ArrayList<>();
        instrumentation.runOnMainSync(() -> {
            ListView computers = controller.get().findViewById(R.id.scan_ble_devices_list);
            for (int i = 0; i < computers.getAdapter().getCount(); i++) {
                // Each row's view is built from the adapter on the main thread, and its computer
                // text is read.
                rows.add(((TextView) computers.getAdapter().getView(i, null, computers).findViewById(R.id.computer))
                        .getText().toString());
            }
        });
        // The nameless result is listed under the unknown_device string, ahead of "PC".
        assertEquals(Arrays.asList(controller.get().getString(R.string.unknown_device), "PC"), rows);
    }

    @Test
    public void pairingsMenuOpensTheSystemBluetoothSettings() {
        instrumentation.runOnMainSync(() -> {
            controller = Robolectric.buildActivity(AddBluetoothDevice.class).setup();
            shadowOf(controller.get()).clickMenuItem(R.id.bluetooth_pairings_item);
        });
        // The settings screen is started from the activity, but its start is recorded on the
        // application's shadow.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
    }

    @Test(timeout = 60000)
    public void smartCardTabConnectsToAStoredComputerWhichEndsTheSession() throws Exception {
        BluetoothManager bluetooth = startBluetooth();
        BluetoothDevice computer = computer();
        connectFromSmartCardTab(bluetooth, computer);

        // A fresh key pair for the computer side. The presence check answers false before the key
        // exchange; the ATR comes after the exchange.
        BluetoothReaderPeer peer = peer(computer, BluetoothReaderPeer.newKey());
        assertFalse(peer.presence());
        peer.exchangeKey();
        peer.atr();
        assertEquals("00020006", HexFormatter.toHex(peer.call(6, null))); // reset
        assertEquals("00020007", HexFormatter.toHex(peer.call(7, null))); // keep-alive
        // A SELECT command sent through the link; the card's answer must start with 61 and end
        // with status 9000.
        String selected = HexFormatter.toHex(peer.transmit(HexFormatter.parseHex("00 A4 04 00 09 A0 00 00 03 08 00 00 10 00")));
        assertTrue(selected, selected.startsWith("61") && selected.endsWith("9000"));
        peer.disconnect();
        // The manager clears its connected device once the computer has ended the link.
        while (bluetooth.getConnectedDevice() != null) {
            Thread.sleep(10);
        }
    }

    @Test(timeout = 60000)
    public void disconnectingTheAutoConnectComputerFromTheTabStopsAutoConnectForTheSession() throws Exception {
        SmartCredentialApp app = (SmartCredentialApp) RuntimeEnvironment.getApplication();
        BluetoothManager bluetooth = startBluetooth();
        BluetoothDevice computer = computer();
        // Paired by the phone, which may then remove the pairing.
        shadowOf(computer).setCreatedBond(true);
        shadowOf(computer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(computer));
        bluetooth.addDeviceToStore(new NamedBluetoothDevice(computer, "PC", computer.getAddress(),
                BluetoothDevice.DEVICE_TYPE_CLASSIC));
        SmartCredential identity = app.getSmartCredentialManager().getCurrentSmartCredential();
        // The auto-connect name matches the name the computer is stored under, "PC".
        app.getSettingsManager().setAutoConnectDeviceName("PC");
        bluetooth.setAutoConnectSmartCredential(identity);
        app.getSettingsManager().setAutoConnectEnabled(true);
        bluetooth.startAutoConnect();
        // Waits until auto-connect has linked the computer.
        while (bluetooth.getConnectedDevice() == null) {
            Thread.sleep(10);
        }
        // A session PIN is set so that clearing it can be observed.
        identity.setSessionPin("123456");

        SmartCardTabFragment tab = startSmartCardTab();
        instrumentation.runOnMainSync(() -> {
            // Taps the connected computer in the tab and confirms the disconnect in the dialog
            // that follows.
            tab.getPairedDeviceList().performItemClick(null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        while (bluetooth.getConnectedDevice() != null) {
            Thread.sleep(10);
        }
        // Three effects of the tab's disconnect: auto-connect is off until the app restarts, the
        // bond is gone, and the session PINs are empty.
        assertEquals(AutoConnectStatus.DISABLED_UNTIL_APP_RESTART, bluetooth.getAutoConnectStatus());
        assertEquals(BluetoothDevice.BOND_NONE, computer.getBondState());
        assertTrue(identity.getSessionPins().isEmpty());
        // Robolectric's socket stays readable after close(), so the computer ends the session itself.
        peer(computer, null).disconnect();
        // The service's options outlive this test's application (DataStore is static).
        bluetooth.setAutoConnectEnabled(false);
    }

    @Test(timeout = 60000)
    public void proximityScreenSavesTheThresholdSetAgainstTheLiveSignal() throws Exception {
        SmartCredentialApp app = (SmartCredentialApp) RuntimeEnvironment.getApplication();
        BluetoothManager bluetooth = startBluetooth();
        BluetoothDevice computer = computer();
        connectFromSmartCardTab(bluetooth, computer);

        // A list carries the screen out of the lambda, where a local could not be assigned.
        List<ProximityDisconnectActivity> screen = new ArrayList<>();
        instrumentation.runOnMainSync(() -> {
            screen.add(Robolectric.buildActivity(ProximityDisconnectActivity.class).setup().get());
            // Ticking the box turns proximity disconnect on, which makes the screen follow the
            // live signal.
            screen.get(0).findViewById(R.id.enable_proximity_disconnect).performClick();
        });
        // A discovery broadcast reporting RSSI -60 for the connected computer.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, computer)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        ProgressBar signal = screen.get(0).findViewById(R.id.bt_signal_strength);
        // The bar reads 40 for an RSSI of -60, and the slider's 30 is saved as -70; both fit a
        // value of progress minus 100.
        while (signal.getProgress() != 40) {
            Thread.sleep(10);
        }
        instrumentation.runOnMainSync(() -> {
            SeekBar slider = screen.get(0).findViewById(R.id.proximity_disconnect);
            // Calls the slider's listener directly, with fromUser true, as a drag by the user
            // would.
            shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
            // Leaving through the exit menu item is what saves the threshold.
            shadowOf(screen.get(0)).clickMenuItem(R.id.exit_proximity);
        });

        // The threshold is kept in two places: by the manager for the connected device and in
        // settings under the stored name "PC".
        assertEquals(-70, bluetooth.getProximityDisconnect(bluetooth.getConnectedDevice()));
        assertEquals(Integer.valueOf(-70), app.getSettingsManager().getAllStoreRSSIValues().get("PC"));
        peer(computer, null).disconnect();
        // The service's options outlive this test's application (DataStore is static).
        bluetooth.removeProximityDisconnect("PC");
    }

    @Test(timeout = 60000)
    public void proximityScreenStoresNothingOnceTheBoxIsUntickedAgain() throws Exception {
        SmartCredentialApp app = (SmartCredentialApp) RuntimeEnvironment.getApplication();
        BluetoothManager bluetooth = startBluetooth();
        BluetoothDevice computer = computer();
        connectFromSmartCardTab(bluetooth, computer);

        instrumentation.runOnMainSync(() -> {
            ProximityDisconnectActivity screen = Robolectric.buildActivity(ProximityDisconnectActivity.class).setup().get();
            screen.findViewById(R.id.enable_proximity_disconnect).performClick();
            SeekBar slider = screen.findViewById(R.id.proximity_disconnect);
            shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
            // The second click unticks the box after the slider has been set, so leaving must
            // store no threshold.
            screen.findViewById(R.id.enable_proximity_disconnect).performClick();
            shadowOf(screen).clickMenuItem(R.id.exit_proximity);
        });

        Map<String, Integer> stored = app.getSettingsManager().getAllStoreRSSIValues();
        // The stored map becomes the failure message.
        assertFalse(stored.toString(), stored.containsKey("PC"));
        peer(computer, null).disconnect();
    }

    /** The computer, stored as "PC", connected by a tap on it in the Smart Card tab. */
    private void connectFromSmartCardTab(BluetoothManager bluetooth, BluetoothDevice computer) throws InterruptedException {
        // The computer is stored before the tab is built, so it is the tab's only paired row, row
        // 0.
        bluetooth.addDeviceToStore(new NamedBluetoothDevice(computer, "PC", computer.getAddress(),
                BluetoothDevice.DEVICE_TYPE_CLASSIC));
        SmartCardTabFragment tab = startSmartCardTab();
        instrumentation.runOnMainSync(() -> tab.getPairedDeviceList().performItemClick(null, 0, 0));
        // The tap only starts the connection; this waits until the manager reports a connected
        // device.
        while (bluetooth.getConnectedDevice() == null) {
            Thread.sleep(10);
        }
    }

    private SmartCardTabFragment startSmartCardTab() {
        // The main screen is built on the main thread; a list carries it out of the lambda.
        List<SmartCredentialAppMainActivity> main = new ArrayList<>();
        instrumentation.runOnMainSync(() -> main.add(Robolectric.buildActivity(SmartCredentialAppMainActivity.class).setup().get()));
        // The Smart Card tab is the fragment shown in main_tab_content.
        return (SmartCardTabFragment) main.get(0).getSupportFragmentManager().findFragmentById(R.id.main_tab_content);
    }

    /**
     * Starts the Bluetooth service as the app does and makes a new identity, "Work", the current one.
     */
    private BluetoothManager startBluetooth() throws Exception {
        SmartCredentialApp app = (SmartCredentialApp) RuntimeEnvironment.getApplication();
        // Connecting and scanning need these runtime permissions; the adapter is then switched on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothManager bluetooth = app.getBluetoothManager();
        // On a device startForegroundService creates the service that the manager then binds to without
        // BIND_AUTO_CREATE; Robolectric creates a service only for a binding that asks for it.
        app.bindService(new Intent(app, BluetoothService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Starts the services on the main thread, as the app does; a non-null paired-device list
        // shows that they are running.
        instrumentation.runOnMainSync(() -> bluetooth.startServices(app));
        while (bluetooth.getPairedDevices() == null) {
            Thread.sleep(10);
        }
        // A phone that is not rooted, which the SDK requires of a new identity's use (the build host's root
        // checks would say otherwise).
        SmartCredentialSDK.setDeviceRooted(false);
        // A new identity named "Work" becomes current for both the app and the Bluetooth manager.
        SmartCredential identity = app.getSmartCredentialManager().createSmartCredential("Work", null);
        app.getSmartCredentialManager().setCurrentSmartCredential(identity);
        bluetooth.setSmartCredential(identity);
        // The service loads the identity's card on the serial AsyncTask executor.
        CountDownLatch loaded = new CountDownLatch(1);
        // This task is queued behind whatever is already on the serial executor, so its countdown
        // means the card load has run; the wait is capped at 30 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await(30, TimeUnit.SECONDS);
        return bluetooth;
    }

    private static BluetoothDevice computer() {
        // A fixed address with the name "PC", classic type and the computer major class.
        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(computer).setName("PC");
        shadowOf(computer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(computer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.COMPUTER));
        return computer;
    }

    /**
     * The computer's side of the link the service opened to it (the shadow hands out one socket).
     */
    private static BluetoothReaderPeer peer(BluetoothDevice computer, KeyPair key) throws Exception {
        // The shadow hands out one socket, so the one created here is the socket the service
        // opened. Its sink holds what the service wrote and its feeder supplies what the service
        // reads; the key may be null when the test only disconnects.
        ShadowBluetoothSocket link = Shadow.extract(computer.createRfcommSocketToServiceRecord(null));
        return new BluetoothReaderPeer(link.getOutputStreamSink(), link.getInputStreamFeeder(), key);
    }

    @After
    public void forgetRootCheckAnswer() {
        // Clears the rooted answer forced in startBluetooth, so later tests see no forced answer.
        SmartCredentialSDK.setDeviceRooted(null);
    }
}
