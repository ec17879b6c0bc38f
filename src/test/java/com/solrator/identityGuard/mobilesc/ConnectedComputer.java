package com.solrator.identityGuard.mobilesc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.stubs.bluetooth.BluetoothReaderPeer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * A computer ("PC" unless named otherwise) the app connected to over Bluetooth, its reader program (the stand-in) in a
 * session with the current identity's card (key exchanged, ATR read, PIV application selected).
 * Its calls run one after another on its own thread, as the link's pipes need their writer alive.
 */
public class ConnectedComputer implements AutoCloseable {

    public final BluetoothReaderPeer reader;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    /**
     * Bluetooth on and allowed, before the app's screens start it.
     */
    public static void enableBluetooth() {
        shadowOf(SmartCredentialApp.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The app connects to the computer from the screen, as a tap on a stored computer does.
     */
    public ConnectedComputer(Activity screen) throws Exception {
        this(screen, "PC");
    }

    /**
     * The same, with the computer stored under the given name.
     */
    public ConnectedComputer(Activity screen, String name) throws Exception {
        SmartCredentialApp app = SmartCredentialApp.getInstance();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        app.getBluetoothManager().connectToDevice(screen, new NamedBluetoothDevice(device, name, device.getAddress(),
                BluetoothDevice.DEVICE_TYPE_CLASSIC), false);
        await(() -> app.getBluetoothManager().getConnectedDevice() != null);
        // The shadow hands out one socket, the one the phone connected.
        ShadowBluetoothSocket link = Shadow.extract(device.createRfcommSocketToServiceRecord(null));
        reader = new BluetoothReaderPeer(link.getOutputStreamSink(), link.getInputStreamFeeder(), BluetoothReaderPeer.newKey());
        await(call(() -> {
            reader.presence();
            reader.exchangeKey();
            reader.atr();
            return reader.transmit(hex("00A4040009A00000030800001000"));
        }));
    }

    public <T> Future<T> call(Callable<T> call) {
        return thread.submit(call);
    }

    /**
     * Runs the main looper until the call has its answer.
     */
    public static <T> T await(Future<T> call) throws Exception {
        await(call::isDone);
        return call.get();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Override
    public void close() {
        thread.shutdownNow();
    }
}
