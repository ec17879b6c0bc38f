/*
 * Derives a key of dkLen bytes from a password and salt with PBKDF2 over HMAC-SHA256 through the
 * platform SecretKeyFactory, after bounding the length and rejecting null inputs; any failure
 * during derivation is logged and turns into a null result.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

import java.security.InvalidParameterException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

public class Pbkdf2KeyDerivation {

	private HmacBase m_prf;

    public Pbkdf2KeyDerivation() {
    	m_prf = new PrfHmac();
	}

    public byte[] deriveKey(final byte[] password, final byte[] salt, int c, final int dkLen) {
        final int BITS_IN_BYTE = 8;

        // Checked before the null checks, so an oversized request throws RuntimeException even
        // when the password or salt is also null.
        if(dkLen > 10000) {
            throw new RuntimeException("Too much data requested from KDF");
        }

        if(null == password) {
            throw new InvalidParameterException("Password is null");
        }

        if(null == salt) {
            throw new InvalidParameterException("Salt is null");
        }

        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // PBEKeySpec takes characters, so the password bytes are decoded as UTF-8 first.
            String pwdString = new String(password, "UTF-8");
            char[] pwd = pwdString.toCharArray();
            // The spec wants the key length in bits, e.g. dkLen 32 gives 256.
            KeySpec spec = new PBEKeySpec(pwd, salt, c, dkLen * BITS_IN_BYTE);

            return factory.generateSecret(spec).getEncoded();
        } catch(Exception ex) {
            ThreadLogger.logErrorWithThrowable(ex, getClass().getName(), "error calculating kdf");
        }

        // Reached only after a logged failure, so callers must handle null.
        return null;
    }
}
