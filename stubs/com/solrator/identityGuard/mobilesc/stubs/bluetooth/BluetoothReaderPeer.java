// Stand-in for the computer's Bluetooth reader program, the peer of the phone's Bluetooth session: it plays the
// computer's side of the session protocol as sdk/bluetooth/BluetoothService and sdk/btprotocol define it
// (notes/bt.md section 4) over the two streams of a link (an RFCOMM socket, or a GATT link carried as streams),
// with its own RSA-2048 key. It sends one command at a time and reads its reply. Driven by the tests that need
// a computer.
package com.solrator.identityGuard.mobilesc.stubs.bluetooth;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BluetoothReaderPeer {

    private static final BigInteger COUNTER_MOD = BigInteger.ONE.shiftLeft(128);

    private final DataInputStream fromPhone;
    private final OutputStream toPhone;
    private final KeyPair rsa;
    private byte[] sessionKey;
    private BigInteger counter;

    public BluetoothReaderPeer(InputStream fromPhone, OutputStream toPhone, KeyPair rsa) {
        this.fromPhone = new DataInputStream(fromPhone);
        this.toPhone = toPhone;
        this.rsa = rsa;
    }

    public static KeyPair newKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
        return generator.generateKeyPair();
    }

    /**
     * Sends [length][code][data] and returns the whole reply, length field included.
     */
    public byte[] call(int code, byte[] data) throws IOException {
        byte[] body = data == null ? new byte[0] : data;
        toPhone.write(ByteBuffer.allocate(4 + body.length).putShort((short) (body.length + 2)).putShort((short) code)
                .put(body).array());
        toPhone.flush();
        int length = fromPhone.readUnsignedShort();
        byte[] reply = new byte[2 + length];
        reply[0] = (byte) (length >> 8);
        reply[1] = (byte) length;
        fromPhone.readFully(reply, 2, length);
        return reply;
    }

    /**
     * Presence (1) with protocol version 0 and this key's fingerprint; true when the phone holds the key.
     */
    public boolean presence() throws IOException, GeneralSecurityException {
        byte[] data = new byte[6];
        System.arraycopy(fingerprint(), 0, data, 2, 4);
        return data(call(1, data))[3] == 2;
    }

    /**
     * Session key request with this key (2): the phone stores the key and answers with the session key.
     */
    public void exchangeKey() throws IOException, GeneralSecurityException {
        unwrap(data(call(2, modulus())));
    }

    /**
     * Session key request without a key (3), for a phone that stored this key in an earlier session.
     */
    public void resumeKey() throws IOException, GeneralSecurityException {
        unwrap(data(call(3, null)));
    }

    public byte[] atr() throws IOException, GeneralSecurityException {
        return ctr(data(call(4, null)));
    }

    /**
     * One command APDU (5), encrypted both ways; returns the response APDU.
     */
    public byte[] transmit(byte[] apdu) throws IOException, GeneralSecurityException {
        byte[] command = ctr(apdu);
        return ctr(data(call(5, command)));
    }

    /**
     * Asks for a session PIN to log the computer's user in (10), flag 01 when the computer shows its login
     * screen; returns the answer: the PIN followed by 90 00, or a status.
     */
    public byte[] sessionPin(boolean atLoginScreen) throws IOException, GeneralSecurityException {
        return ctr(data(call(10, ctr(new byte[] {(byte) (atLoginScreen ? 1 : 0)}))));
    }

    /**
     * Logs in with a session PIN (11); returns the status.
     */
    public byte[] authenticate(byte[] sessionPin) throws IOException, GeneralSecurityException {
        return ctr(data(call(11, ctr(sessionPin))));
    }

    public byte[] disconnect() throws IOException {
        return call(9, null);
    }

    /**
     * The modulus as 256 unsigned big-endian bytes.
     */
    public byte[] modulus() {
        byte[] m = ((RSAPublicKey) rsa.getPublic()).getModulus().toByteArray();
        return Arrays.copyOfRange(m, m.length - 256, m.length);
    }

    /**
     * First 4 bytes of SHA-1 over the modulus without its leading and trailing zero bytes.
     */
    public byte[] fingerprint() throws GeneralSecurityException {
        byte[] m = modulus();
        int from = 0;
        int to = m.length;
        while (from < to && m[from] == 0) {
            from++;
        }
        while (to > from && m[to - 1] == 0) {
            to--;
        }
        return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(m, from, to)), 4);
    }

    private static byte[] data(byte[] reply) {
        return Arrays.copyOfRange(reply, 4, reply.length);
    }

    /**
     * The session key block is IV(16) followed by the AES-256 key, RSA PKCS#1 v1.5 encrypted.
     */
    private void unwrap(byte[] wrapped) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] block = cipher.doFinal(wrapped);
        counter = new BigInteger(1, Arrays.copyOf(block, 16));
        sessionKey = Arrays.copyOfRange(block, 16, 48);
    }

    /**
     * AES-CTR with the counter both sides share: each message starts on a fresh counter block.
     */
    private byte[] ctr(byte[] data) throws GeneralSecurityException {
        if (data.length == 0) {
            return data;
        }
        byte[] iv = counter.add(COUNTER_MOD).toByteArray();
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(iv, iv.length - 16, iv.length)));
        counter = counter.add(BigInteger.valueOf((data.length + 15) / 16)).mod(COUNTER_MOD);
        return cipher.doFinal(data);
    }
}
