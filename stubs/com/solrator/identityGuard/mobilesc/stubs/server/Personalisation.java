// Part of the identity server stand-in (IdentityServerStandIn): the card personalisation it runs through
// the app's encode loop. Each step is one command for the card in the form JavaScriptCredential.processCommand
// reads (COMMAND_APDU:<hex>: or COMMAND_APDU_AGGREGATED:<hex>:<hex>:...), answered by the card's
// RESPONSE_APDU... text. Standard PIV (NIST SP 800-73) APDUs: SELECT the PIV application, authenticate with
// the card management key (9B, 3DES challenge-response; a new card has the PIV default key), GENERATE
// ASYMMETRIC KEY PAIR for 9A/9C/9D/9E, PUT DATA of the certificates the server issues for those keys, of the
// PIN policy (5FFF01) and of the PIN (5FFF02), then IMPORT (INS FE) of the PIN unblock key (00) and of a new
// card management key.
package com.solrator.identityGuard.mobilesc.stubs.server;

import com.solrator.identityGuard.mobilesc.stubs.server.IdentityServerStandIn.Identity;
import com.solrator.identityGuard.mobilesc.stubs.server.IdentityServerStandIn.Refusal;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Personalisation {
    private static final byte[] PIV_AID = IdentityServerStandIn.unhex("A000000308000010000100");
    private static final byte[] DEFAULT_ADMIN_KEY = IdentityServerStandIn.unhex("010203040506070801020304050607080102030405060708");
    private static final int ALG_3DES = 0x03, ALG_RSA2048 = 0x07, ADMIN_KEY = 0x9B, UNBLOCK_KEY = 0x00;
    private static final int[] KEYS = {0x9A, 0x9C, 0x9D, 0x9E};
    private static final int[] CERT_TAGS = {0x5FC105, 0x5FC10A, 0x5FC10B, 0x5FC101};
    // Digits allowed, PIN update allowed, lower case allowed, minimum length 6, special characters and upper case allowed.
    private static final byte[] PIN_POLICY = {1, 1, 1, 6, 1, 1};

    private final IdentityServerStandIn server;
    final Identity identity;
    private final String serial;
    private final boolean setPin;
    private final byte[] adminKey, newAdminKey, unblockKey;
    private final Map<Integer, X509Certificate> certs = new HashMap<>();
    private int step;
    String pin;

    Personalisation(IdentityServerStandIn server, Identity identity, String serial, boolean setPin) {
        this.server = server;
        this.identity = identity;
        this.serial = serial;
        this.setPin = setPin;
        this.adminKey = server.adminKeys.getOrDefault(serial, DEFAULT_ADMIN_KEY);
        this.newAdminKey = server.randomBytes(24);
        this.unblockKey = server.randomBytes(24);
    }

    String start() {
        step = 1;
        // SELECT the PIV application; GENERAL AUTHENTICATE 9B: a challenge (witness) from the card
        return command(apdu(0xA4, 0x04, 0x00, PIV_AID, false), apdu(0x87, ALG_3DES, ADMIN_KEY, tlv(0x7C, tlv(0x81, new byte[0])), false));
    }

    boolean finished() {
        return step == 0;
    }

    /** The next command for the card given its answer to the last one; null once the card is personalised. */
    String next(String answer) throws Refusal, GeneralSecurityException {
        int current = step;
        step = 0;
        switch (current) {
            case 1: {
                List<byte[]> responses = responses(answer, 2);
                byte[] witness = parseTlv(parseTlv(responses.get(1)).get(0x7C)).get(0x81);
                if (witness == null || witness.length != 8) {
                    throw new Refusal("ENCODE_FAILURE");
                }
                step = 2;
                // GENERAL AUTHENTICATE 9B: the challenge enciphered with the card management key
                return command(apdu(0x87, ALG_3DES, ADMIN_KEY, tlv(0x7C, tlv(0x82, IdentityServerStandIn.des(adminKey, witness))), false));
            }
            case 2: {
                responses(answer, 1);
                List<byte[]> generate = new ArrayList<>();
                for (int key : KEYS) {
                    // GENERATE ASYMMETRIC KEY PAIR, RSA 2048; extended length so the public key comes whole
                    generate.add(apdu(0x47, 0x00, key, tlv(0xAC, tlv(0x80, new byte[]{ALG_RSA2048})), true));
                }
                step = 3;
                return command(generate.toArray(new byte[0][]));
            }
            case 3: {
                List<byte[]> responses = responses(answer, KEYS.length);
                List<byte[]> commands = new ArrayList<>();
                for (int i = 0; i < KEYS.length; i++) {
                    Map<Integer, byte[]> publicKey = parseTlv(parseTlv(responses.get(i)).get(0x7F49));
                    X509Certificate cert = server.issueCardCertificate(identity, KEYS[i], KeyFactory.getInstance("RSA").generatePublic(
                            new RSAPublicKeySpec(new BigInteger(1, publicKey.get(0x81)), new BigInteger(1, publicKey.get(0x82)))));
                    certs.put(KEYS[i], cert);
                    // PUT DATA of the certificate object: 70 certificate, 71 00 (not compressed), FE (error detection)
                    commands.add(putData(CERT_TAGS[i], concat(tlv(0x70, cert.getEncoded()), tlv(0x71, new byte[]{0}), tlv(0xFE, new byte[0]))));
                }
                commands.add(putData(0x5FFF01, PIN_POLICY));
                if (setPin) {
                    pin = String.format("%06d", server.random.nextInt(1000000));
                    byte[] padded = Arrays.copyOf(pin.getBytes(StandardCharsets.US_ASCII), 8);
                    Arrays.fill(padded, 6, 8, (byte) 0xFF);
                    commands.add(putData(0x5FFF02, padded));
                }
                commands.add(apdu(0xFE, ALG_3DES, UNBLOCK_KEY, unblockKey, false));
                commands.add(apdu(0xFE, ALG_3DES, ADMIN_KEY, newAdminKey, false));
                step = 4;
                return command(commands.toArray(new byte[0][]));
            }
            case 4:
                responses(answer, KEYS.length + (setPin ? 4 : 3));
                identity.certs.clear();
                identity.certs.putAll(certs);
                identity.unblockKey = unblockKey;
                identity.serial = serial;
                server.adminKeys.put(serial, newAdminKey);
                return null;
            default:
                throw new Refusal("ENCODE_FAILURE");
        }
    }

    // The card's answers, each ending 90 00, without their status words.
    private static List<byte[]> responses(String answer, int count) throws Refusal {
        String[] parts = answer.split(":");
        List<byte[]> responses = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            byte[] response = IdentityServerStandIn.unhex(parts[i]);
            int n = response.length;
            if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0) {
                throw new Refusal("ENCODE_FAILURE");
            }
            responses.add(Arrays.copyOf(response, n - 2));
        }
        if (!parts[0].startsWith("RESPONSE_APDU") || responses.size() != count) {
            throw new Refusal("ENCODE_FAILURE");
        }
        return responses;
    }

    private static String command(byte[]... apdus) {
        StringBuilder out = new StringBuilder(apdus.length == 1 ? "COMMAND_APDU:" : "COMMAND_APDU_AGGREGATED:");
        for (byte[] apdu : apdus) {
            out.append(IdentityServerStandIn.hex(apdu)).append(':');
        }
        return out.toString();
    }

    private static byte[] putData(int tag, byte[] value) {
        return apdu(0xDB, 0x3F, 0xFF, concat(tlv(0x5C, tagBytes(tag)), tlv(0x53, value)), false);
    }

    // CLA 00; short Lc up to 255 bytes, otherwise (or when asked) extended length.
    private static byte[] apdu(int ins, int p1, int p2, byte[] data, boolean extended) {
        byte[] header = {0, (byte) ins, (byte) p1, (byte) p2};
        if (!extended && data.length <= 255) {
            return concat(header, new byte[]{(byte) data.length}, data);
        }
        return concat(header, new byte[]{0, (byte) (data.length >> 8), (byte) data.length}, data);
    }

    private static byte[] tagBytes(int tag) {
        return tag > 0xFFFF ? new byte[]{(byte) (tag >> 16), (byte) (tag >> 8), (byte) tag}
                : tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
    }

    private static byte[] tlv(int tag, byte[] value) {
        int n = value.length;
        byte[] length = n < 0x80 ? new byte[]{(byte) n} : n < 0x100 ? new byte[]{(byte) 0x81, (byte) n}
                : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(tagBytes(tag), length, value);
    }

    // BER-TLV list to tag -> value (the first of each tag); an absent or short list gives what it holds.
    private static Map<Integer, byte[]> parseTlv(byte[] data) {
        Map<Integer, byte[]> map = new HashMap<>();
        int i = 0;
        while (data != null && i + 1 < data.length) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            int length = data[i++] & 0xFF;
            if (length == 0x81) {
                length = data[i++] & 0xFF;
            } else if (length == 0x82) {
                length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            }
            map.putIfAbsent(tag, Arrays.copyOfRange(data, i, Math.min(i + length, data.length)));
            i += length;
        }
        return map;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
