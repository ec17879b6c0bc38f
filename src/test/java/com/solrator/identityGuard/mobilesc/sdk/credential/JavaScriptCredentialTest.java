/*
 * Checks that a new JavaScriptCredential answers GET_ATR, GET_PROTOCOL and CONNECT by itself in
 * colon-separated text, with the ATR in lowercase hex, and returns null for ABORT_ENCODING.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The card side of the encode exchange for the commands the page is not asked about. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JavaScriptCredentialTest {

    @Test
    public void answersEncodeCommandsInHex() throws Exception {
        ThreadLogger.setTag("test");
        JavaScriptCredential card = new JavaScriptCredential();

        assertEquals("GET_ATR_RSP:3bff1300008131fe4580f9a0000003080000100053454e5429:", card.processCommand("GET_ATR:"));
        // Sent without a trailing colon, the command is still answered.
        assertEquals("GET_PROTOCOL_RSP:2a:", card.processCommand("GET_PROTOCOL"));
        assertEquals("OK::", card.processCommand("CONNECT::"));
        // Null means no reply is produced for this command.
        assertNull(card.processCommand("ABORT_ENCODING:"));
    }
}
