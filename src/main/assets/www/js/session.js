/*
 * What the Java side calls (sdk.credential.JavaScriptCredential / JavaScriptSmartCard through javascript:
 * URLs): EntrustSC (the card reader: sessions, APDUs, reset, answers of Android.* calls), JSDecryptor (the
 * first card load) and SmartcardToolkit (the SDK's card operations, as APDUs in the "toolkit" session).
 * Every answer goes back through the Android interface.
 */
var EntrustSC = {
    fipsSupported: false,
    connectionType: null,
    card: null,
    sessions: {},

    // A session is one reader's logical connection: its own PIN and card management login.
    getSession: function (name) {
        name = name || "default";
        return EntrustSC.sessions[name] || (EntrustSC.sessions[name] = {name: name, entrustSC: EntrustSC});
    },

    // Inserts the card whose saved state is given (JSON text); earlier sessions end.
    load: function (stateJson) {
        EntrustSC.card = new PivCard(JSON.parse(stateJson));
        EntrustSC.sessions = {};
    },

    transceive: function (apdu, sessionName) {
        var session = EntrustSC.getSession(sessionName);
        var answer = function (response) {
            Android.sendResponse(JSON.stringify(response));
        };
        if (!EntrustSC.card) {
            return answer([0x6A, 0x82]);
        }
        EntrustSC.card.process(session, apdu, answer);
    },

    // A reset ends the session's logins and pending command parts; the card keeps its state.
    resetCard: function (sessionName) {
        delete EntrustSC.sessions[sessionName || "default"];
        Android.resetCardComplete("OK");
    },

    triggerEventCallback: function (event, json) {
        Native.answer(event, json);
    }
};

var JSDecryptor = {
    logLevel: "INFO",

    init: function (key, stateJson, logLevel) {
        JSDecryptor.logLevel = logLevel;
        EntrustSC.load(stateJson);
        Android.notifyComplete();
    }
};

var SmartcardToolkit = {
    send: function (apdu, callback) {
        if (!EntrustSC.card) {
            return SmartcardToolkit.respond(SCConstants.STATUS_FAILED);
        }
        EntrustSC.card.process(EntrustSC.getSession("toolkit"), apdu, function (response) {
            var n = response.length;
            callback(response.slice(0, n - 2), response[n - 2] * 256 + response[n - 1]);
        });
    },

    respond: function (status, params) {
        var reply = {status: status};
        if (params) {
            reply.params = params;
        }
        Android.sendToolkitResponse(JSON.stringify(reply));
    },

    respondPin: function (data, sw) {
        if (sw == 0x9000) {
            SmartcardToolkit.respond(SCConstants.STATUS_OK);
        } else if ((sw & 0xFFF0) == 0x63C0) {
            SmartcardToolkit.respond(SCConstants.STATUS_PIN_INVALID, {retries: sw & 0x0F});
        } else if (sw == 0x6983) {
            SmartcardToolkit.respond(SCConstants.STATUS_PIN_BLOCKED, {retries: 0});
        } else {
            SmartcardToolkit.respond(SCConstants.STATUS_FAILED);
        }
    },

    pinRef: function (options) {
        return options.pinType === undefined ? SCConstants.PIN_REF : parseInt(options.pinType);
    },

    loadIdentity: function (stateJson) {
        EntrustSC.load(stateJson);
        Android.notifyComplete();
    },

    selectPIV: function () {
        var aid = SCConstants.PIV_AID;
        SmartcardToolkit.send([0x00, 0xA4, 0x04, 0x00, aid.length].concat(aid), function (data, sw) {
            SmartcardToolkit.respond(sw == 0x9000 ? SCConstants.STATUS_OK : SCConstants.STATUS_FAILED, {data: data});
        });
    },

    verifyPin: function (options) {
        var pin = Bytes.pin(options.pin);
        if (!pin) {
            return SmartcardToolkit.respond(SCConstants.STATUS_FAILED);
        }
        SmartcardToolkit.send([0x00, 0x20, 0x00, SmartcardToolkit.pinRef(options), 8].concat(pin), SmartcardToolkit.respondPin);
    },

    changePin: function (options) {
        var pin = Bytes.pin(options.pin);
        var newPin = Bytes.pin(options.newPin);
        if (!pin || !newPin) {
            return SmartcardToolkit.respond(SCConstants.STATUS_FAILED);
        }
        SmartcardToolkit.send([0x00, 0x24, 0x00, SmartcardToolkit.pinRef(options), 16].concat(pin, newPin), SmartcardToolkit.respondPin);
    },

    // The session counts as PIN-verified or not, as the app decided (e.g. after a biometric check).
    setAuthenticatedPIN: function (options) {
        EntrustSC.getSession(options.session).pinVerified = options.isAuthenticated;
    },

    signData: function (options) {
        SmartcardToolkit.hashThenSign(JSON.stringify(options.data), false, options);
    },

    signHash: function (options) {
        SmartcardToolkit.sign(options.keyReference, options.hashAlg, options.hash);
    },

    authenticate: function (options) {
        SmartcardToolkit.hashThenSign(options.challenge, true, options);
    },

    hashThenSign: function (data, isText, options) {
        Native.call("SCCrypto:hash", function () {
            Android.hash(options.hashAlg, data, isText);
        }, function (result) {
            if (!result.success) {
                return SmartcardToolkit.respond(SCConstants.STATUS_FAILED);
            }
            SmartcardToolkit.sign(options.keyReference, options.hashAlg, result.data);
        });
    },

    // PKCS#1 v1.5 signature of a digest with the key's GENERAL AUTHENTICATE.
    sign: function (keyReference, hashAlg, digest) {
        var key = EntrustSC.card && EntrustSC.card.keyContainer(keyReference);
        if (!key || key.t != SCConstants.KEY_ASYMMETRIC) {
            return SmartcardToolkit.respond(SCConstants.STATUS_NOT_FOUND);
        }
        var prefix = SCConstants.DIGEST_INFO[String(hashAlg).toUpperCase().replace("-", "")];
        if (!prefix) {
            return SmartcardToolkit.respond(SCConstants.STATUS_FAILED);
        }
        var info = Bytes.fromHex(prefix).concat(digest);
        var block = [0x00, 0x01];
        for (var i = PivCard.rsaBits(key.a) / 8 - info.length - 3; i > 0; i--) {
            block.push(0xFF);
        }
        block = block.concat([0x00], info);
        var data = Bytes.tlv(0x7C, [0x82, 0x00].concat(Bytes.tlv(0x81, block)));
        var apdu = [0x00, 0x87, key.a, keyReference, 0x00, data.length >> 8, data.length & 0xFF].concat(data, [0x00, 0x00]);
        SmartcardToolkit.send(apdu, function (response, sw) {
            if (sw != 0x9000) {
                return SmartcardToolkit.respond(SCConstants.STATUS_FAILED, {sw: sw});
            }
            var signature = Bytes.parseTlv(Bytes.parseTlv(response)[0x7C])[0x82];
            SmartcardToolkit.respond(SCConstants.STATUS_OK, {data: signature});
        });
    },

    // The unblock challenge (hex) for the identity server, answered with the PIN unblock key.
    unblockPinChallenge: function () {
        var key = EntrustSC.card && EntrustSC.card.keyContainer(SCConstants.UNBLOCK_KEY_REF);
        if (!key) {
            return SmartcardToolkit.respond(SCConstants.STATUS_NOT_FOUND);
        }
        SmartcardToolkit.send([0x00, 0x87, key.a, key.r, 0x04, 0x7C, 0x02, 0x81, 0x00], function (response, sw) {
            if (sw != 0x9000) {
                return SmartcardToolkit.respond(SCConstants.STATUS_FAILED);
            }
            var challenge = Bytes.parseTlv(Bytes.parseTlv(response)[0x7C])[0x81];
            SmartcardToolkit.respond(SCConstants.STATUS_OK, {data: Bytes.toHex(challenge)});
        });
    },

    // The server's answer (hex of the challenge enciphered with the unblock key) and the new PIN.
    unblockPinResponse: function (options) {
        var answer = Bytes.fromHex(options.response);
        var newPin = Bytes.pin(options.newPin);
        if (!newPin || answer.length == 0) {
            return SmartcardToolkit.respond(SCConstants.STATUS_FAILED);
        }
        var data = answer.concat(newPin);
        SmartcardToolkit.send([0x00, 0x2C, 0x00, SCConstants.PIN_REF, data.length].concat(data), function (response, sw) {
            SmartcardToolkit.respond(sw == 0x9000 ? SCConstants.STATUS_OK : SCConstants.STATUS_FAILED);
        });
    },

    removeAuthorizedBrowser: function (options) {
        var card = EntrustSC.card;
        var browsers = card.applet().browserManager.browsers;
        for (var i = 0; i < browsers.length; i++) {
            if (browsers[i].id == options.browserId) {
                browsers.splice(i, 1);
                card.save();
                return;
            }
        }
    }
};
