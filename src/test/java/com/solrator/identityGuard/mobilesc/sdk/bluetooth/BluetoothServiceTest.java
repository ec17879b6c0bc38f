/*
 * Exercises BluetoothService only through its binder, under Robolectric with the test body off the
 * main thread. Before each test the service is built on the main thread, and a listener is
 * registered that queues each connection detail and records each signal report as text.
 * connectComputer injects a card into the service, binds the computer, runs the finder, and
 * returns a BluetoothReaderPeer wired to the shadow RFCOMM socket, so the peer speaks the
 * computer's side. awaitEvent then consumes queued details until the wanted one arrives. The
 * root-check answer that one test sets is cleared after every test.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.sdk.DataStore;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexFormatter;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;
import com.solrator.identityGuard.mobilesc.stubs.bluetooth.BluetoothReaderPeer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * BluetoothService as its clients use it through the binder. The computer's side of an RFCOMM session is
 * played by the reader stand-in over the socket the service opens; the card is a new identity's virtual
 * card. The test thread is not the main thread, as the card's blocking calls require.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BluetoothServiceTest {

    /**
     * Expected answer-to-reset, compared as hex with what the peer receives in the full-session
     * and resume tests.
     */
    static final String ATR = "3BFF1300008131FE4580F9A0000003080000100053454E5429";
    /**
     * A SELECT by application identifier; only the reply's first byte and final status word are
     * checked.
     */
    static final byte[] SELECT_PIV = HexFormatter.parseHex("00 A4 04 00 09 A0 00 00 03 08 00 00 10 00");
    private static KeyPair computerKey;

    private BluetoothService service;
    private BluetoothServiceInterface binder;
    /**
     * Blocking so the test thread can wait for details that listener callbacks add from other
     * threads.
     */
    private final BlockingQueue<BluetoothConnectionDetail> events = new LinkedBlockingQueue<>();
    /**
     * Each entry is "DETAIL rssi", for example "RSSI_DETECTED -60"; the discovery test compares
     * the whole list at once.
     */
    private final List<String> signals = new ArrayList<>();

    @BeforeClass
    public static void makeComputerKey() throws Exception {
        computerKey = BluetoothReaderPeer.newKey();
    }

    @Before
    public void startService() throws Exception {
        ThreadLogger.setTag("test");
        // Granted before the service is built, so Bluetooth calls made from the service's creation
        // onward run with both runtime permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // In INSTRUMENTATION_TEST mode the test thread is not the main thread, so the service is
        // created synchronously on the main thread before the test goes on.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
                () -> service = Robolectric.buildService(BluetoothService.class).create().get());
        // With a null intent, the returned binder is used directly as the service's client
        // interface.
        binder = (BluetoothServiceInterface) service.onBind(null);
        binder.addListener(new BluetoothServiceListener() {
            public void serviceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail,
                    NamedBluetoothDevice device) {
                // Only the detail is kept; the status and the device are dropped, and awaitEvent
                // matches details alone.
                events.add(detail);
            }

            public void signalStrengthEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int rssi) {
                signals.add(detail + " " + rssi);
            }

            public void scannedPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device) {
            }
        });
    }

    /**
     * Opens a session through the public binder path, apart from the card, which goes straight
     * into the private softwareCredential field by reflection; tests that need nothing past
     * presence and ATR pass null. The finder runs synchronously on the test thread, so the
     * service's socket exists before it is fetched below.
     */
    private BluetoothReaderPeer connectComputer(JavaScriptCredential card) throws Exception {
        Field credential = BluetoothService.class.getDeclaredField("softwareCredential");
        credential.setAccessible(true);
        credential.set(service, card);
        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        // The second argument is false here; autoConnectReachesTheStoredComputerOnceItIsPaired
        // passes true.
        binder.bind(new NamedBluetoothDevice(computer, "PC", computer.getAddress(), BluetoothDevice.DEVICE_TYPE_CLASSIC),
                false);
        binder.getBluetoothServiceFinder().run();
        // The shadow hands out one socket, the one the service connected.
        BluetoothSocket socket = computer.createRfcommSocketToServiceRecord(null);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        // The peer reads what the service writes from the output sink and writes its commands into
        // the input feeder, which the service reads.
        return new BluetoothReaderPeer(link.getOutputStreamSink(), link.getInputStreamFeeder(), computerKey);
    }

    /**
     * Polls up to 5 seconds per detail and discards any other detail. For example, with
     * REFRESH_STATUS then DEVICE_CONNECTION_ESTABLISHED queued, awaiting the second drops the
     * first. Discarded details are gone, so a later wait sees only newer events. A 5-second gap
     * ends the loop with null, and the assertion fails.
     */
    private void awaitEvent(BluetoothConnectionDetail expected) throws InterruptedException {
        BluetoothConnectionDetail detail;
        do {
            detail = events.poll(5, TimeUnit.SECONDS);
        } while (detail != null && detail != expected);
        assertEquals(expected, detail);
    }

    @Test(timeout = 60000)
    public void sessionAnswersPresenceKeyExchangeAtrApduAndDisconnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The key pool is disabled before initialize, and the identity is created only after
        // initialize.
        SmartCredentialSDK.disabledKeyPool();
        SmartCredentialSDK.initialize(app);
        SmartCredential identity = SmartCredentialStore.getInstance(app).createSmartCredential(app, "Card");
        BluetoothReaderPeer computer = connectComputer(identity.getJavaScriptSmartCredential(app));
        awaitEvent(BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED);

        // No computer key is stored yet, so presence is answered false and the key has to be
        // exchanged; compare the resume test, where a stored key makes presence true.
        assertFalse(computer.presence());
        computer.exchangeKey();
        // The exchange leaves the computer's modulus, as hex, in the Bluetooth options store.
        assertEquals(HexFormatter.toHex(computer.modulus()), DataStore.getBTOptionsStore().getBTPublicKey());
        assertEquals(ATR, HexFormatter.toHex(computer.atr()));
        // The card's PIV application answers with its property template.
        String selected = HexFormatter.toHex(computer.transmit(SELECT_PIV));
        // The full reply is the failure message, so a wrong answer shows up in the test report.
        assertTrue(selected, selected.startsWith("61") && selected.endsWith("9000"));
        // Disconnect is answered before the service reports the connection lost.
        assertEquals("00020009", HexFormatter.toHex(computer.disconnect()));
        awaitEvent(BluetoothConnectionDetail.DEVICE_CONNECTION_LOST);
        assertEquals(null, binder.getConnectedDevice());
    }

    @Test
    public void laterSessionResumesWithTheStoredComputerKey() throws Exception {
        // The peer is built with no streams only to compute its modulus, which is stored before
        // connecting so the service already knows this computer.
        byte[] storedKey = new BluetoothReaderPeer(null, null, computerKey).modulus();
        DataStore.getBTOptionsStore().setBTPublicKey(HexFormatter.toHex(storedKey));
        BluetoothReaderPeer computer = connectComputer(null);

        assertTrue(computer.presence());
        computer.resumeKey();
        assertEquals(ATR, HexFormatter.toHex(computer.atr()));
        // The disconnect reply is not checked here, and no event is awaited.
        computer.disconnect();
    }

    @Test(timeout = 30000)
    public void commandsWrittenBackToBackGetAReplyEach() throws Exception {
        // No peer is used; the test writes raw bytes to the socket so that both commands arrive in
        // a single read.
        connectComputer(null);
        awaitEvent(BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED);
        // The shadow returns the same socket the service connected, so this feeder and sink belong
        // to the live session.
        ShadowBluetoothSocket link = Shadow.extract(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice("00:1A:7D:DA:71:13").createRfcommSocketToServiceRecord(null));
        // Presence with an unknown key's fingerprint, then disconnect, both in one write.
        link.getInputStreamFeeder().write(HexFormatter.parseHex("0008 0001 0000 00000000 0002 0009"));

        awaitEvent(BluetoothConnectionDetail.DEVICE_CONNECTION_LOST);
        // 12 bytes is the 8-byte first reply plus the 4-byte disconnect reply; readFully blocks
        // until both are present.
        byte[] replies = new byte[12];
        new DataInputStream(link.getOutputStreamSink()).readFully(replies);
        assertEquals("0006000100000001" + "00020009", HexFormatter.toHex(replies));
    }

    @Test
    public void proximityDiscoveryReportsTheComputersSignalThenItsAbsence() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        // Named before discovery starts, and sent in ACTION_FOUND with an RSSI of -60.
        shadowOf(computer).setName("PC");
        binder.startDiscovery("pc");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, computer)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        // First round ends with the device found; idling for one second lets main-looper work
        // scheduled in that time run before the next round ends.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This second round ends with no ACTION_FOUND, and the expected list then reports
        // DEVICE_OUT_OF_RANGE with -100.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        binder.stopDiscovery();

        // Exactly two reports, in this order; any extra signal event fails the comparison.
        assertEquals(Arrays.asList("RSSI_DETECTED -60", "DEVICE_OUT_OF_RANGE -100"), signals);
    }

    @Test(timeout = 30000)
    public void weakSignalOfTheConnectedComputerEndsTheSession() throws Exception {
        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(computer).setName("PC");
        // Threshold of -60 for this device, set before the session opens.
        binder.setRssiConnectionThreshold(new NamedBluetoothDevice(computer, "PC", computer.getAddress(),
                BluetoothDevice.DEVICE_TYPE_CLASSIC), -60);
        BluetoothReaderPeer peer = connectComputer(null);
        awaitEvent(BluetoothConnectionDetail.DEVICE_CONNECTION_ESTABLISHED);
        // The service starts the connection's RSSI monitor just after it reports the connection.
        Field monitor = BluetoothService.class.getDeclaredField("rssiMonitor");
        monitor.setAccessible(true);
        while (((AtomicReference<?>) monitor.get(service)).get() == null) {
            Thread.sleep(10);
        }

        // Three readings of -75, each below the -60 threshold.
        for (int round = 0; round < 3; round++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, computer).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -75));
        }
        awaitEvent(BluetoothConnectionDetail.RSSI_BELOW_THRESHOLD);
        // Disconnecting happens after the RSSI_BELOW_THRESHOLD event, so the test waits until no
        // device is connected; the 30-second test timeout bounds the wait.
        while (binder.getConnectedDevice() != null) {
            Thread.sleep(10);
        }
        // Robolectric's socket stays readable after close(), so the computer ends the session itself.
        peer.disconnect();
    }

    @Test(timeout = 60000)
    public void autoConnectReachesTheStoredComputerOnceItIsPaired() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.disabledKeyPool();
        SmartCredentialSDK.initialize(app);
        // A phone that is not rooted, which auto-connect requires of the identity (the build host's root
        // checks would say otherwise).
        SmartCredentialSDK.setDeviceRooted(false);
        // The identity is given to the service rather than injected, so the service loads the card
        // itself.
        binder.setCurrentIdentity(SmartCredentialStore.getInstance(app).createSmartCredential(app, "Card"));
        // The service loads the identity's card on the serial AsyncTask executor.
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this countdown runs
        // only after the load queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await(30, TimeUnit.SECONDS);
        // Enabled only after the card has loaded.
        binder.setAutoConnectEnabled(true);

        BluetoothDevice computer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(computer).setName("PC");
        shadowOf(computer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Bound with the flag true while the device is not yet bonded.
        binder.bind(new NamedBluetoothDevice(computer, "PC", computer.getAddress(), BluetoothDevice.DEVICE_TYPE_CLASSIC),
                true);
        // Bonding is reported after binding; the test then waits for
        // DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(computer));
        awaitEvent(BluetoothConnectionDetail.DEVICE_AUTO_CONNECT_CONNECTION_ESTABLISHED);

        // The socket is fetched only after the event, when the service has already connected it.
        ShadowBluetoothSocket link = Shadow.extract(computer.createRfcommSocketToServiceRecord(null));
        BluetoothReaderPeer peer = new BluetoothReaderPeer(link.getOutputStreamSink(), link.getInputStreamFeeder(),
                computerKey);
        // No computer key was stored in this test, so presence is false.
        assertFalse(peer.presence());
        peer.disconnect();
    }

    @After
    public void forgetRootCheckAnswer() {
        // Null clears the answer that autoConnectReachesTheStoredComputerOnceItIsPaired sets, so
        // later tests are not affected by it.
        SmartCredentialSDK.setDeviceRooted(null);
    }
}
