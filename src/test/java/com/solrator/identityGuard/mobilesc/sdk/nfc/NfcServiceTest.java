package com.solrator.identityGuard.mobilesc.sdk.nfc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A reader's APDU reaches a new identity's virtual card through host card emulation, as the system's NFC
 * service delivers it. The test thread is not the main thread, as the card's blocking calls require.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class NfcServiceTest {

    static final byte[] SELECT_PIV = HexFormatter.parseHex("00 A4 04 00 09 A0 00 00 03 08 00 00 10 00");

    private final List<Service> services = new ArrayList<>();
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

    @After
    public void stopService() {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> services.get(0).onDestroy());
    }

    @Test(timeout = 60000)
    public void readerApduIsAnsweredByTheCard() throws Exception {
        // The card's PIV application answers with its property template.
        String answer = HexFormatter.toHex(answersTo(true).poll(30, TimeUnit.SECONDS));
        assertTrue(answer, answer.startsWith("61") && answer.endsWith("9000"));
    }

    @Test(timeout = 60000)
    public void theFirstApduToAStoppedServiceStartsItAndIsAnswered() throws Exception {
        answersTo(true).poll(30, TimeUnit.SECONDS);
        Application app = RuntimeEnvironment.getApplication();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> app.stopService(new Intent(app, NfcService.class)));
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        String answer = HexFormatter.toHex(send().poll(30, TimeUnit.SECONDS));
        assertTrue(answer, answer.startsWith("61") && answer.endsWith("9000"));
    }

    @Test(timeout = 60000)
    public void withTheSettingOffNothingIsAnswered() throws Exception {
        assertNull(answersTo(false).poll(3, TimeUnit.SECONDS));
    }

    /**
     * Sends SELECT to the phone as the system's NFC service does, with the NFC setting on or off.
     */
    private BlockingQueue<byte[]> answersTo(boolean enabled) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.disabledKeyPool();
        SmartCredentialSDK.initialize(app);
        SmartCredential identity = SmartCredentialStore.getInstance(app).createSmartCredential(app, "Card");
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            services.add(Robolectric.buildService(NfcService.class).create().get());
            services.add(Robolectric.buildService(HostApduServiceImpl.class).create().get());
        });
        NfcServiceApi api = (NfcServiceApi) services.get(0).onBind(null);
        api.setCurrentIdentity(identity);
        api.setEnabled(enabled);
        return send();
    }

    /** SELECT, as the system's NFC service hands it to the phone's card emulation service. */
    private BlockingQueue<byte[]> send() throws Exception {
        Messenger toPhone = new Messenger(services.get(1).onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        Message command = Message.obtain(null, 0); // MSG_COMMAND_APDU
        Bundle data = new Bundle();
        data.putByteArray("data", SELECT_PIV);
        command.setData(data);
        // The system's NFC service, which takes the answer (in its own process, so the message is not re-queued).
        command.replyTo = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message msg) {
                if (msg.what == 1) { // MSG_RESPONSE_APDU
                    answers.add(msg.getData().getByteArray("data"));
                }
            }
        }.asBinder());
        toPhone.send(command);
        return answers;
    }
}
