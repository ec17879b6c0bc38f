/*
 * The test sets up the SDK, creates a credential and loads its card into the provider, then talks
 * to the card both through raw APDUs and through the provider's PIN and signing calls. Afterwards
 * it rebuilds the credential from its JSON form and checks that the PIN change, the attempt count
 * and the signing key all survived the reload.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.exception.PinInvalidException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The virtual card (assets/www, run on the WebView stand-in) through the SDK as the app calls it. The test
 * thread is not the main thread here, as the SDK's blocking card calls require.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class VirtualCardTest {

    @Test(timeout = 60000)
    public void newCardVerifiesAndChangesItsPinSignsAndKeepsItsStateAcrossAReload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmartCredentialSDK.disabledKeyPool();
        SmartCredentialSDK.initialize(context);
        SmartCredential credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, "Card");
        SmartCredentialProvider provider = new SmartCredentialProvider();
        provider.loadSmartCredential(credential, context);

        // Card management login with the default key, then a key pair for PIV authentication, as an
        // identity server's personalisation does.
        byte[] challenge = Arrays.copyOfRange(provider.sendAPDU(hex("0087039B047C028100")), 4, 12);
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("010203040506070801020304050607080102030405060708"), "DESede"));
        // The encrypted challenge is placed into the response APDU as hex; a 9000 status means the
        // login succeeded.
        assertArrayEquals(hex("9000"), provider.sendAPDU(hex("0087039B0C7C0A8208" + toHex(des.doFinal(challenge)))));
        byte[] generated = provider.sendAPDU(hex("0047009A000005AC038001070000"));
        // The last two bytes of the reply are the status word; the key data comes before them.
        assertEquals("9000", toHex(Arrays.copyOfRange(generated, generated.length - 2, generated.length)));
        // 7F49 82 0109 81 82 0100 <modulus> 82 03 <exponent>
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOfRange(generated, 9, 265)), new BigInteger(1, Arrays.copyOfRange(generated, 267, 270))));

        assertTrue(provider.verifyPin("123456"));
        try {
            provider.verifyPin("654321");
            fail("wrong PIN accepted");
        } catch (PinInvalidException e) {
            // One wrong PIN leaves 4 attempts, which are reported through the exception rather
            // than a false return.
            assertEquals(4, e.getAttemptsRemaining());
        }
        provider.changePin("123456", "2468");

        byte[] data = "to be signed".getBytes("UTF-8");
        byte[] signature = provider.signData(data, HashAlg.SHA256);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        assertTrue(verifier.verify(signature));

        // After a restart the identity is rebuilt from its stored form and its card from the card's file.
        SmartCredential reloaded = new SmartCredential(credential.toJSONString(), context);
        provider.loadSmartCredential(reloaded, context);
        try {
            provider.verifyPin("123456");
            fail("old PIN accepted");
        } catch (PinInvalidException e) {
            // The test expects the same count, 4, as after the first wrong try, so the earlier
            // failure no longer counts once the correct PIN and the change have gone through.
            assertEquals(4, e.getAttemptsRemaining());
        }
        // The rebuilt credential reads the same count the card reports.
        assertEquals(4, reloaded.getPinAttemptsRemaining(context));
        assertTrue(provider.verifyPin("2468"));
        // initVerify resets the verifier, so the same key and data can check the signature from
        // the reloaded card.
        verifier.initVerify(publicKey);
        verifier.update(data);
        assertTrue(verifier.verify(provider.signData(data, HashAlg.SHA256)));
    }

    /**
     * Two hex digits per byte; an odd trailing digit is dropped.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case and zero-padded, matching the "9000" literals it is compared with.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
