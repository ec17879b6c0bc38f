package com.solrator.identityGuard.mobilesc.sdk.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.btprotocol.HexFormatter;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A reader's APDU reaches the card through host card emulation, as the system's NFC service delivers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NfcServiceTest {

    static final byte[] SELECT = HexFormatter.parseHex("00 A4 04 00 05 A0 00 00 03 08");
    static final byte[] SELECTED = HexFormatter.parseHex("61 03 4F 01 01 90 00");

    /** Stands for the card, which runs in a WebView page: answers the toolkit's SELECT. */
    static class Card extends JavaScriptCredential {
        @Override
        public byte[] transceiveToolkit(byte[] apdu) {
            return java.util.Arrays.equals(apdu, SELECT) ? SELECTED : new byte[] { 0x6D, 0x00 };
        }
    }

    static class Credential extends SmartCredential {
        Credential(Context context) throws Exception {
            super(context, "NFC");
        }

        @Override
        public JavaScriptCredential getJavaScriptSmartCredential(Context context) {
            return new Card();
        }
    }

    @Test
    public void readerApduIsAnsweredByTheCard() throws Exception {
        ThreadLogger.setTag("test");
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<NfcService> nfc = Robolectric.buildService(NfcService.class).create();
        NfcServiceApi api = (NfcServiceApi) nfc.get().onBind(null);
        api.setCurrentIdentity(new Credential(app));
        api.setEnabled(true);

        HostApduServiceImpl hce = Robolectric.buildService(HostApduServiceImpl.class).create().get();
        Messenger toPhone = new Messenger(hce.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        Message command = Message.obtain(null, 0); // MSG_COMMAND_APDU
        Bundle data = new Bundle();
        data.putByteArray("data", SELECT);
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

        byte[] answer = null;
        for (int i = 0; i < 500 && answer == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = answers.poll(10, TimeUnit.MILLISECONDS);
        }
        nfc.destroy();
        assertArrayEquals(SELECTED, answer);
    }
}
