/*
 * Holds the RSA and AES state for one Bluetooth session. A constructor either generates a 2048-bit
 * RSA key pair or imports a peer's modulus, and in every path it creates a random 256-bit AES key
 * and a 128-bit IV. wrapSessionKey encrypts IV plus key with the current RSA public key so the
 * peer can recover them. encryptAesCtr then encrypts payloads in counter mode, built from
 * single-block AES-ECB calls on m_iv. The counter advances in place, so the IV that wrapSessionKey
 * sends depends on how many blocks were encrypted before it. The fingerprint methods return the
 * first 4 bytes of a SHA-1 digest.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

/**
 * Class for managing Bluetooth session cryptography.
 */
public class BtSessionCrypto {
	// Logging configuration
	private static final String logTag = "b";
    public static boolean enabledFlag = true;

    /**
     * These are big-endian exponent bytes, read by BigInteger as a positive value because the top
     * bit of the first byte is clear.
     */
    private static byte[] publicExponent = new byte[]{ 0x01, 0x00, 0x01 };
    /**
     * This is the RSA modulus size in bits and is used only when generating a new key pair.
     */
    private static final int KEY_SIZE = 2048;

    private RSAPrivateKey m_privateKey = null;
    private RSAPublicKey m_publicKey = null;
    private SecretKeySpec m_secretKeySpec = null;
    /**
     * This is the 16-byte counter block, changed in place by incrementIv after every encrypted
     * block.
     */
    private byte[] m_iv = null;

    // Debugging items
    private boolean m_debugPrintKeys = false;
    /**
     * When true, generateSessionKeys uses the fixed DEBUG_ fields instead of random bytes.
     */
    private boolean m_debugStaticSessionKeys = false;

    // Static AES Key and IV for debugging
    private byte[] DEBUG_AES_KEY_BYTES = HexFormatter.parseHex("c4 d5 bf 62 56 72 e6 d1 ff a4 07 5b 12 c2 95 21 " + "b1 48 46 10 03 03 83 28 80 83 26 66 09 b2 46 82");
    private byte[] DEBUG_IV_BYTES = HexFormatter.parseHex("b4 74 7c 62 82 92 4c 3a 0e 74 54 6c 3b 96 57 42");

    // Constructors
    public BtSessionCrypto(boolean forceNew) throws EntBTSessionException {
        // With forceNew, only the AES key and IV are created and both RSA keys stay null.
        // getPublicKeyModulus then returns null, so wrapSessionKey must be given a modulus.
        if(forceNew) {
            generateSessionKeys();
        } else {
            if(m_privateKey != null)
                return;

            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // The generator is configured with KEY_SIZE bits and the exponent built from
                // publicExponent.
                generator.initialize(new RSAKeyGenParameterSpec(KEY_SIZE, new BigInteger(publicExponent)));
                KeyPair keypair = generator.generateKeyPair();
                m_publicKey = (RSAPublicKey)keypair.getPublic();
                m_privateKey = (RSAPrivateKey)keypair.getPrivate();
                // The session keys are created inside the try block, so a failure here is also
                // reported as EntBTSessionException.
                generateSessionKeys();

                if (m_debugPrintKeys) {
                    ThreadLogger.logInfo(logTag, "Creating new KeyPair." );

                    // Print original KeyPair
                    byte[] modulusBytes = m_publicKey.getModulus().toByteArray();
                    byte[] exponentBytes = m_privateKey.getPrivateExponent().toByteArray();
                    ThreadLogger.logInfoArgs(logTag, "Public: {}", HexFormatter.toHexString(modulusBytes));
                    ThreadLogger.logInfoArgs(logTag, "Private: {}", HexFormatter.toHexString(exponentBytes));

                    // Public key -- should be ready for use
                    RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(modulusBytes), RSAKeyGenParameterSpec.F4);
                    RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);

                    // Re-create private key
                    RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(new BigInteger(modulusBytes), new BigInteger(exponentBytes));
                    RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(privateKeySpec);

                    // Print the re-created private key
                    ThreadLogger.logInfo(logTag, "Newly-created KeyPair Reconstituted:");
                    modulusBytes = publicKey.getModulus().toByteArray();
                    exponentBytes = privateKey.getPrivateExponent().toByteArray();
                    ThreadLogger.logInfoArgs(logTag, "Public: {}", HexFormatter.toHexString(modulusBytes));
                    ThreadLogger.logInfoArgs(logTag, "Private: {}", HexFormatter.toHexString(exponentBytes));
                }
            } catch (Exception e) {
                ThreadLogger.logErrorArgs(logTag, "EntBTSession() exception: {}", e.toString());
                // The cause is only logged, and the caller receives a fixed message.
                throw new EntBTSessionException("Could not create keypair");
            }
        }
    }

    public BtSessionCrypto(byte[] publicKeyMod) throws EntBTSessionException {
        if (m_debugPrintKeys) {
            ThreadLogger.logInfo(logTag, "Phone: Reusing public key passed into constructor:");
            ThreadLogger.logInfoArgs(logTag, "Public: {}", HexFormatter.toHexString(publicKeyMod));
        }

        // If MSB is 1
        if((publicKeyMod[0] & 0x80) == 0x80) {
            byte[] remappedKey = new byte[publicKeyMod.length+1];
            System.arraycopy(publicKeyMod, 0, remappedKey, 1, publicKeyMod.length);
            remappedKey[0] = 0x00;
            publicKeyMod = remappedKey;
        }

        // Public key should be fully usable here
        try {
            // The exponent is fixed to F4, because only the modulus is received.
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(publicKeyMod), RSAKeyGenParameterSpec.F4);
            m_publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
            // m_privateKey stays null in this constructor, so this object can only encrypt to the
            // supplied key.
            generateSessionKeys();

            if (m_debugPrintKeys) {
                ThreadLogger.logInfo(logTag, "Phone: Reusing public key (reconstituted):");
                ThreadLogger.logInfoArgs(logTag, "Public: {}", HexFormatter.toHexString(m_publicKey.getModulus().toByteArray()));
            }
        } catch (Exception ex) {
            ThreadLogger.logErrorArgs(logTag, "EntBTSession() exception: {}", ex.toString());
            throw new EntBTSessionException(ex.toString());
        }
    }
    /**
     * XOR each byte in source array with one indexed in target array, starting at off.
     * @param source
     * @param target
     * @param off to start xor with target.
     * @param len length of result.
     * @return new array containing XORed bytes.
     */
    private byte[] xorBlock(byte[] source, byte[] target, int off, int len) {
        // The caller must keep len no greater than source.length and off + len no greater than
        // target.length. encryptAesCtr passes a 16-byte keystream block and len of at most 16.
        byte[] res = new byte[len];
        for ( int i = 0; i < len; ++i ) {
            res[i] = (byte) ( source[i] ^ target[i + off] );
        }
        return res;
    }

    private void generateSessionKeys() {
        byte[] keyBytes;
        byte[] ivBytes;

        if(m_debugStaticSessionKeys) {
            keyBytes = DEBUG_AES_KEY_BYTES;
            ivBytes  = DEBUG_IV_BYTES;
        } else {
            // Create the key and IV for AES
            SecureRandom rng = new SecureRandom();
            // This makes a 32-byte AES-256 key and a 16-byte IV, the AES block size that
            // incrementIv and encryptAesCtr rely on.
            keyBytes = new byte[256/8];
            ivBytes = new byte[128/8];
            rng.nextBytes(keyBytes);
            rng.nextBytes(ivBytes);
        }

        m_secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        m_iv = ivBytes;

        if(m_debugPrintKeys) {
            ThreadLogger.logInfoArgs(logTag, "AES key: {}", HexFormatter.toHexString(keyBytes));
            ThreadLogger.logInfoArgs(logTag, "IV: {}", HexFormatter.toHexString(m_iv));
        }
    }

    /**
     * This replaces m_publicKey but keeps the existing AES key and IV, so the same session key can
     * be wrapped for a new peer.
     */
    private void importPublicKey(byte[] keyMod) throws EntBTSessionException {
        // If MSB is 1
        if((keyMod[0] & 0x80) == 0x80) {
            byte[] remappedKey = new byte[keyMod.length+1];
            System.arraycopy(keyMod, 0, remappedKey, 1, keyMod.length);
            remappedKey[0] = 0x00;
            keyMod = remappedKey;
        }

        try {
            // The sign handling above is what lets a modulus with its top bit set become a
            // positive BigInteger.
            BigInteger modulus = new BigInteger(keyMod);
            BigInteger exponent = new BigInteger(publicExponent);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
            m_publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);


        } catch (InvalidKeySpecException ex) {
            ThreadLogger.logErrorArgs(logTag, "Supplied public key bytes were invalid: {}", ex.getMessage());
            throw new EntBTSessionException(ex.toString());
        }catch (NoSuchAlgorithmException ex) {
            ThreadLogger.logErrorArgs(logTag, "Unable to import RSA public key: {}", ex.getMessage());
            throw new EntBTSessionException(ex.toString());
        }
    }

    /**
     * Encrypts AES key and IV using current public key.
     * @return ciphertext
     * @throws EntBTSessionException on any failure
     */
    private byte[] encryptSessionKey() throws EntBTSessionException {
        try {
            // Encrypt the key and IV with the RSA public key
            byte[] keyBlock = m_secretKeySpec.getEncoded();
            // The block is laid out as IV first, then key: 16 + 32 = 48 bytes, well under the
            // 245-byte PKCS#1 v1.5 limit for a 2048-bit key.
            byte[] clear = new byte[m_iv.length + keyBlock.length];
            System.arraycopy(m_iv, 0, clear, 0, m_iv.length);
            System.arraycopy(keyBlock, 0, clear, m_iv.length, keyBlock.length);

            if (m_debugPrintKeys) {
                ThreadLogger.logInfoArgs(logTag, "AES Key + IV: {}", HexFormatter.toHexString(clear));
            }

            // PKCS#1 v1.5 padding makes the output as long as the modulus in bytes, for example
            // 256, and differs on each call.
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            rsaCipher.init(Cipher.ENCRYPT_MODE, m_publicKey);
            byte[] cipherKeyBlock = rsaCipher.doFinal(clear);

            return cipherKeyBlock;
        } catch (Exception ex) {
            ThreadLogger.logErrorArgs(logTag, "encryptSessionKey exception: {}", ex.toString());
            throw new EntBTSessionException(ex.toString());
        }
    }
    /**
     * Increments a 16-byte unsigned counter in place.
     */
    private void incrementIv() {
        // The counter is big-endian, so byte 15 is the least significant. For example, ...0x00
        // 0xFF becomes ...0x01 0x00, and sixteen 0xFF bytes wrap to all zeros, ending the loop at
        // index -1.
        int index = 15;
        while (index > -1) {
            // Pre-increment on a byte wraps 0xFF to 0, which is the signal to carry into the next
            // higher byte.
            if (++m_iv[index] == 0) {
                --index;
                continue;
            }
            break;
        }
    }
    /*
     * Strips leading and trailing zeros from a given byte array. E.g. {0x00,
     * 0xFF, 0xEE, 0x00} becomes {0xFF, 0xEE}
     */
    private static byte[] stripLeadingZeros(byte[] a) {
        // The first loop finds the last leading zero, and the ++ turns it into the start index.
        // For {0x00,0xFF,0xEE,0x00}, start = 1 and end = 2, giving {0xFF,0xEE}. An all-zero input
        // such as {0,0} gives start 2 and end 1, so it returns an empty array.
        int lastZero = -1;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == 0)
                lastZero = i;
            else
                break;
        }
        lastZero++;
        int firstZero = a.length;
        for (int i = a.length - 1; i > lastZero; i--) {
            if (a[i] == 0)
                firstZero = i;
            else
                break;
        }
        firstZero--;
        // When nothing needs stripping, the same array object is returned rather than a copy.
        if (lastZero == 0 && firstZero == a.length - 1)
            return a;
        byte[] result = new byte[firstZero - lastZero + 1];
        System.arraycopy(a, lastZero, result, 0, firstZero - lastZero + 1);
        return result;
    }

    // Getters
    public byte[] getPublicKeyModulus() throws EntBTSessionException {
        if (m_publicKey == null)
            return null;
        // toByteArray adds a 0x00 sign byte when the top bit is set, so a 2048-bit modulus usually
        // yields 257 bytes.
        byte[] modulusBytes = m_publicKey.getModulus().toByteArray();
        return modulusBytes;
    }

    /*
     * This method will encrypt data using AES-CTR with the CEK+IV as per the
     * header.
     *
     * @param bytes -- plain text bytes.
     * @return cipher text, null if bytes is null, or bytes itself if empty.
     */
    public byte[] encrypt(byte[] bytes) throws EntBTSessionException {
        // This delegates unchanged, so it also advances m_iv.
        return encryptAesCtr(bytes);
    }

    /**
     * Computes the SHA-1 hash of the public key modulus, with leading and
     * trailing zero bytes stripped, and returns its first 4 bytes.
     *
     * @return 4 byte RSA fingerprint value, or an empty array if no key set.
     */
    public byte[] getKeyFingerprint() throws EntBTSessionException {
        try {
            if (m_publicKey == null)
                return new byte[0];
            byte[] fingerprint = null;
            byte[] modulusBytes = m_publicKey.getModulus().toByteArray();
            // Stripping removes the sign byte so only the magnitude is hashed. An RSA modulus is
            // odd, so no trailing byte is removed.
            modulusBytes = stripLeadingZeros(modulusBytes);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(modulusBytes);
            fingerprint = new byte[4];
            // The fingerprint keeps only the first 4 of the 20 SHA-1 digest bytes.
            System.arraycopy(digest, 0, fingerprint, 0, 4);
            return fingerprint;
        } catch (NoSuchAlgorithmException e) {
            ThreadLogger.logErrorArgs(logTag, "Unable to create SHA-1 hash of public key: {}", e.toString());
            /*
             * Indicates a public key that is not usable.
             */
            m_publicKey = null;
            throw new EntBTSessionException(e.toString());
        }
    }

    /**
     * This method will encrypt data using AES-CTR with the CEK+IV as per the
     * header.
     *
     * @param bytes -- plain text bytes.
     * @return cipher text, null if bytes is null, or bytes itself if its
     *         length is 0.
     */
    public byte[] encryptAesCtr(byte[] bytes) throws EntBTSessionException {
        if (bytes == null) {
            return null;
        } else if (bytes.length == 0) {
            return bytes;
        } else {
            byte[] cipherTextBytes = new byte[bytes.length];
            Cipher aes;
            // This is the ceiling of length / 16. For example, 40 bytes gives 2 full blocks plus 1
            // partial block, and the last block uses 8 bytes.
            int numBlocks = bytes.length / 16;
            if (bytes.length % 16 != 0)
                numBlocks++;
            try {
                // ECB without padding, applied to the 16-byte counter, produces one keystream
                // block per call. This is how counter mode is built here.
                aes = Cipher.getInstance("AES/ECB/NOPADDING");
                aes.init(Cipher.ENCRYPT_MODE, m_secretKeySpec);
            } catch (Exception ex) {
                throw new EntBTSessionException(ex.getMessage());
            }
            int remaining = bytes.length;
            for (int i = 0; i < numBlocks; i++) {
                try {
                    // m_iv must be exactly 16 bytes, or the no-padding cipher throws.
                    byte[] keyBytes = aes.doFinal(m_iv);
                    byte[] nextBlock;
                    // remaining only goes negative after the final block, where it is no longer
                    // read.
                    int blockSize = (remaining < 16) ? remaining : 16;
                    nextBlock = xorBlock(keyBytes, bytes, i * 16, blockSize);
                    System.arraycopy(nextBlock, 0, cipherTextBytes, i * 16, nextBlock.length);
                    // The counter is advanced after every block, including the last, so the next
                    // encrypt call continues the stream instead of reusing a counter value.
                    incrementIv();
                    remaining -= 16;
                } catch (Exception ex) {
                    ThreadLogger.logErrorArgs(logTag, "Crypto.encrypt exception: {}", ex.toString());
                    throw new EntBTSessionException(ex.getMessage());
                }
            }
            return cipherTextBytes;
        }
    }

    // Public member functions
    public byte[] wrapSessionKey(byte[] keyMod) throws EntBTSessionException {
        byte[] cipherKeyBlock = null;

        // A non-null keyMod replaces the current public key; passing null wraps for the key
        // already held.
        if((getPublicKeyModulus() == null) && (keyMod == null)) {
            throw new EntBTSessionException("No public key available");
        } else if(keyMod != null) {
            importPublicKey(keyMod);
        }

        // Encrypt our key with the one supplied.
        cipherKeyBlock = encryptSessionKey();
        return cipherKeyBlock;
    }

    /**
     * The bytes are hashed exactly as supplied, with no zero stripping, unlike getKeyFingerprint.
     * The result still depends on this object holding a public key, because an empty array is
     * returned when m_publicKey is null.
     */
    public byte[] computeFingerprint(byte[] pubKey) throws EntBTSessionException {
        try {
            if (m_publicKey == null)
                return new byte[0];
            byte[] fingerprint = null;
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(pubKey);
            fingerprint = new byte[4];
            System.arraycopy(digest, 0, fingerprint, 0, 4);
            return fingerprint;
        } catch (NoSuchAlgorithmException e) {
            ThreadLogger.logErrorArgs(logTag, "Unable to create SHA-1 hash of public key: {}", e.toString());
            /*
             * Indicates a public key that is not usable.
             */
            m_publicKey = null;
            throw new EntBTSessionException(e.toString());
        }
    }
}
