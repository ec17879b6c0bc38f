package com.solrator.identityGuard.mobilesc.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothService;
import com.solrator.identityGuard.mobilesc.stubs.bluetooth.BluetoothReaderPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finding and adding a computer, as a user does it from the add-computer screen: the scan lists the computer,
 * a tap connects to it and the connected computer is stored. The test thread is not the main thread, as the
 * card's blocking calls require.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AddBluetoothDeviceTest {

    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    private ActivityController<AddBluetoothDevice> controller;

    @Test(timeout = 60000)
    public void listsAScannedComputerConnectsToItOnATapAndStoresIt() throws Exception {
        SmartCredentialApp app = (SmartCredentialApp) RuntimeEnvironment.getApplication();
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
        instrumentation.runOnMainSync(() -> bluetooth.startServices(app));
        while (bluetooth.getPairedDevices() == null) {
            Thread.sleep(10);
        }
        // A phone that is not rooted, which the SDK requires of a new identity's use (the build host's root
        // checks would say otherwise).
        SmartCredentialSDK.setDeviceRooted(false);
        SmartCredential identity = app.getSmartCredentialManager().createSmartCredential("Work", null);
        app.getSmartCredentialManager().setCurrentSmartCredential(identity);
        bluetooth.setSmartCredential(identity);
        // The service loads the identity's card on the serial AsyncTask executor.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await(30, TimeUnit.SECONDS);

        instrumentation.runOnMainSync(() -> controller = Robolectric.buildActivity(AddBluetoothDevice.class).setup());
        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(computer).setName("PC");
        shadowOf(computer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(computer).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.COMPUTER));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, computer));
        ListView computers = controller.get().findViewById(R.id.scan_ble_devices_list);
        while (computers.getAdapter().getCount() == 0) {
            Thread.sleep(10);
        }

        instrumentation.runOnMainSync(() -> computers.performItemClick(null, 0, 0));
        // The connection's progress comes back to the screen as callback intents.
        List<Object> statuses = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20000; !bluetooth.isDeviceInStore("PC") && System.currentTimeMillis() < end;) {
            Intent callback = shadowOf(controller.get()).getNextStartedActivity();
            if (callback == null) {
                Thread.sleep(10);
            } else if (callback.hasExtra(ActivityManager.BLUETOOTH_STATUS_EXTRA)) {
                statuses.add(callback.getSerializableExtra(ActivityManager.BLUETOOTH_STATUS_EXTRA));
                instrumentation.runOnMainSync(() -> controller.newIntent(callback));
            }
        }
        assertTrue(statuses.toString(), bluetooth.isDeviceInStore("PC"));
        ShadowBluetoothSocket link = Shadow.extract(computer.createRfcommSocketToServiceRecord(null));
        new BluetoothReaderPeer(link.getOutputStreamSink(), link.getInputStreamFeeder(), null).disconnect();
    }

    @After
    public void forgetRootCheckAnswer() {
        SmartCredentialSDK.setDeviceRooted(null);
    }
}
