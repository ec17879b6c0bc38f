/*
 * Constants of the virtual card and the byte helpers its scripts share. Byte strings are arrays of
 * numbers 0-255, as the Java side sends and reads them.
 */
var SCConstants = {
    // Connection types the Java side sets (SmartCredentialSDK.getConnectionType).
    CONNECTION_BLUETOOTH: 1,
    CONNECTION_NFC: 2,

    // Toolkit reply status (SmartcardToolkit -> Android.sendToolkitResponse).
    STATUS_OK: 0,
    STATUS_FAILED: 1,
    STATUS_PIN_INVALID: 2,
    STATUS_NOT_FOUND: 3,
    STATUS_PIN_BLOCKED: 4,

    // PIV applet (NIST SP 800-73) and its answer to SELECT (application property template).
    PIV_AID: [0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00],
    PIV_APT: [0x61, 0x11, 0x4F, 0x06, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00, 0x79, 0x07, 0x4F, 0x05, 0xA0, 0x00, 0x00, 0x03, 0x08],

    // Key references: application PIN, card management key, PIN unblock key.
    PIN_REF: 0x80,
    ADMIN_KEY_REF: 0x9B,
    UNBLOCK_KEY_REF: 0x00,

    // Algorithm ids (SP 800-78): 3DES, AES-128/192/256, RSA 1024/2048.
    ALG_3DES: 0x03, ALG_AES128: 0x08, ALG_AES192: 0x0A, ALG_AES256: 0x0C, ALG_RSA1024: 0x06, ALG_RSA2048: 0x07,

    // Key container type and state, as VirtualSmartCard reads them ("t", "s").
    KEY_ASYMMETRIC: 1,
    KEY_SYMMETRIC: 2,
    KEY_GENERATED: 1,
    KEY_ACTIVE: 3,

    // The card management key and PIN of a new card (the PIV defaults), the key version of that key.
    DEFAULT_ADMIN_KEY: [1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8],
    DEFAULT_KEY_VERSION: 3,
    DEFAULT_PIN: "123456",
    PIN_RETRIES: 5,
    DEFAULT_PIN_POLICY: {dp: 1, pu: true, lap: 1, ml: 4, scp: 1, uap: 1},

    // Proprietary data objects written by PUT DATA after card management authentication.
    TAG_PIN_POLICY: 0x5FFF01,
    TAG_PIN: 0x5FFF02,

    // Certificate data objects and the key each belongs to.
    CERT_KEYS: {0x5FC105: 0x9A, 0x5FC10A: 0x9C, 0x5FC10B: 0x9D, 0x5FC101: 0x9E},

    // DER DigestInfo prefixes for PKCS#1 v1.5 signatures, by hash name without "-".
    DIGEST_INFO: {
        MD5: "3020300c06082a864886f70d020505000410",
        SHA1: "3021300906052b0e03021a05000414",
        SHA224: "302d300d06096086480165030402040500041c",
        SHA256: "3031300d060960864801650304020105000420",
        SHA384: "3041300d060960864801650304020205000430",
        SHA512: "3051300d060960864801650304020305000440"
    }
};

// Retired key references 82-95 hold the certificates 5FC10D-5FC120.
for (var retired = 0; retired < 20; retired++) {
    SCConstants.CERT_KEYS[0x5FC10D + retired] = 0x82 + retired;
}

var Bytes = {
    fromHex: function (hex) {
        var out = [];
        for (var i = 0; i + 1 < hex.length; i += 2) {
            out.push(parseInt(hex.substr(i, 2), 16));
        }
        return out;
    },

    toHex: function (bytes) {
        var s = "";
        for (var i = 0; i < bytes.length; i++) {
            s += (bytes[i] < 16 ? "0" : "") + bytes[i].toString(16);
        }
        return s.toUpperCase();
    },

    utf8: function (text) {
        var encoded = unescape(encodeURIComponent(text));
        var out = [];
        for (var i = 0; i < encoded.length; i++) {
            out.push(encoded.charCodeAt(i));
        }
        return out;
    },

    // UTF-8 bytes to text.
    text: function (bytes) {
        return decodeURIComponent(escape(String.fromCharCode.apply(null, bytes)));
    },

    equal: function (a, b) {
        if (!a || !b || a.length != b.length) {
            return false;
        }
        for (var i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    },

    // PIN bytes padded with FF to 8 bytes; null when longer than 8.
    pin: function (text) {
        var bytes = Bytes.utf8(text);
        if (bytes.length > 8) {
            return null;
        }
        while (bytes.length < 8) {
            bytes.push(0xFF);
        }
        return bytes;
    },

    // Tag (a number, 1-3 bytes) to bytes.
    tagBytes: function (tag) {
        return tag > 0xFFFF ? [tag >> 16, (tag >> 8) & 0xFF, tag & 0xFF] : tag > 0xFF ? [tag >> 8, tag & 0xFF] : [tag];
    },

    tlv: function (tag, value) {
        var n = value.length;
        var len = n < 0x80 ? [n] : n < 0x100 ? [0x81, n] : [0x82, n >> 8, n & 0xFF];
        return Bytes.tagBytes(tag).concat(len, value);
    },

    // BER-TLV list to a map tag -> value (the first of each tag).
    parseTlv: function (bytes) {
        var map = {};
        var i = 0;
        while (i < bytes.length) {
            var tag = bytes[i++];
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = tag * 256 + bytes[i];
                } while (bytes[i++] & 0x80);
            }
            var len = bytes[i++];
            if (len == 0x81) {
                len = bytes[i++];
            } else if (len == 0x82) {
                len = bytes[i] * 256 + bytes[i + 1];
                i += 2;
            }
            if (!(tag in map)) {
                map[tag] = bytes.slice(i, i + len);
            }
            i += len;
        }
        return map;
    },

    // Leading zero bytes dropped (Java's BigInteger sign byte).
    unsigned: function (bytes) {
        var i = 0;
        while (i < bytes.length - 1 && bytes[i] == 0) {
            i++;
        }
        return bytes.slice(i);
    }
};
