/*
 * The virtual PIV card: answers command APDUs over its saved state. Keys and data live in Java (the
 * Android interface); the state keeps their handles in the form VirtualSmartCard reads back:
 *   {cplcData, secureChannelState: {keyVersion},
 *    appletStates: [{aid, keyContainerManager: {containers: [{r, t, s, h, a}]},
 *                    dataContainerManager: {containers: [{t, h}]},
 *                    pinManager: {applicationPIN: {pin, retries}, applicationPINPolicy: {dp, pu, lap, ml, scp, uap}},
 *                    browserManager: {browsers: [{type, date, name, id}]}, fips}]}
 * Commands (ISO 7816 / SP 800-73; short or extended length, command chaining, GET RESPONSE):
 *   A4 SELECT the PIV AID; CB GET DATA 5C tag; 20 VERIFY (80: PIN, P1 FF: log out);
 *   24 CHANGE REFERENCE DATA old||new; 2C RESET RETRY COUNTER with the unblock answer (||new PIN);
 *   87 GENERAL AUTHENTICATE: 7C{81 00} gets a challenge of a symmetric key (9B: card management,
 *      00: PIN unblock), 7C{82 enc(challenge)} answers it (9B: unlocks card management), 7C{82 00 81 block}
 *      signs a padded block with an RSA key (9A/9C/9D need the PIN, 9E does not);
 * and after card management authentication: 47 GENERATE KEY PAIR (AC{80 alg}); DB PUT DATA 5C tag 53 value
 * (5FFF01: PIN policy dp pu lap ml scp uap, 5FFF02: new PIN); FE IMPORT KEY (P1 alg, P2 key; a symmetric key's
 * bytes, or RSA 81 n 82 e 83 d 84 p 85 q 86 dp 87 dq 88 qinv). A new 9B key raises the key version.
 * 80 AB AUTHORIZE BROWSER (01 browser type, 02 public key) waits for the user's answer in the app.
 */

// Android.* crypto and storage calls answer later through EntrustSC.triggerEventCallback(event, json).
var Native = {
    waiting: {},

    call: function (event, invoke, callback) {
        (Native.waiting[event] || (Native.waiting[event] = [])).push(callback);
        invoke();
    },

    answer: function (event, json) {
        var list = Native.waiting[event];
        var callback = list && list.shift();
        if (!callback) {
            Android.logWarning("No one waits for " + event);
            return;
        }
        try {
            callback(JSON.parse(json));
        } catch (e) {
            Android.logError(event + ": " + e);
        }
    }
};

function PivCard(state) {
    this.state = state;
}

PivCard.prototype.applet = function () {
    var list = this.state.appletStates || (this.state.appletStates = []);
    for (var i = 0; i < list.length; i++) {
        if (Bytes.equal(list[i].aid, SCConstants.PIV_AID)) {
            return list[i];
        }
    }
    var policy = SCConstants.DEFAULT_PIN_POLICY;
    var applet = {
        aid: SCConstants.PIV_AID,
        keyContainerManager: {containers: []},
        dataContainerManager: {containers: []},
        pinManager: {
            applicationPIN: {pin: Bytes.pin(SCConstants.DEFAULT_PIN), retries: SCConstants.PIN_RETRIES},
            applicationPINPolicy: {dp: policy.dp, pu: policy.pu, lap: policy.lap, ml: policy.ml, scp: policy.scp, uap: policy.uap}
        },
        browserManager: {browsers: []},
        fips: false
    };
    list.push(applet);
    return applet;
};

PivCard.prototype.save = function () {
    Android.saveState(JSON.stringify(this.state));
};

PivCard.prototype.pin = function () {
    return this.applet().pinManager.applicationPIN;
};

PivCard.prototype.keyContainer = function (ref) {
    var list = this.applet().keyContainerManager.containers;
    for (var i = 0; i < list.length; i++) {
        if (list[i].r == ref) {
            return list[i];
        }
    }
    return null;
};

// Puts a key container in place of the one with its reference, and drops the replaced key in Java.
PivCard.prototype.putKey = function (key) {
    var list = this.applet().keyContainerManager.containers;
    var old = this.keyContainer(key.r);
    if (old) {
        if (old.t == SCConstants.KEY_ASYMMETRIC) {
            Android.removeKeyPair(old.h);
        } else {
            Native.call("SCCrypto:removeSymmetricKey", function () {
                Android.removeSymmetricKey(old.h);
            }, function () {
            });
        }
        list.splice(list.indexOf(old), 1);
    }
    list.push(key);
};

PivCard.prototype.dataContainer = function (tag) {
    var list = this.applet().dataContainerManager.containers;
    var bytes = Bytes.tagBytes(tag);
    for (var i = 0; i < list.length; i++) {
        if (Bytes.equal(list[i].t, bytes)) {
            return list[i];
        }
    }
    return null;
};

// The card management key; a new card gets the default key (key version 3) on first use.
PivCard.prototype.adminKey = function (callback) {
    var card = this;
    var key = card.keyContainer(SCConstants.ADMIN_KEY_REF);
    if (key) {
        return callback(key);
    }
    Native.call("SCCrypto:putSymmetricKey", function () {
        Android.putSymmetricKey(JSON.stringify(SCConstants.DEFAULT_ADMIN_KEY));
    }, function (result) {
        key = {r: SCConstants.ADMIN_KEY_REF, t: SCConstants.KEY_SYMMETRIC, s: SCConstants.KEY_ACTIVE, h: result.handle, a: SCConstants.ALG_3DES};
        card.putKey(key);
        card.state.secureChannelState = {keyVersion: SCConstants.DEFAULT_KEY_VERSION};
        card.save();
        callback(key);
    });
};

PivCard.cipher = function (alg) {
    return alg == SCConstants.ALG_3DES ? {name: "DESede/ECB/NoPadding", block: 8} : {name: "AES/ECB/NoPadding", block: 16};
};

PivCard.rsaBits = function (alg) {
    return alg == SCConstants.ALG_RSA1024 ? 1024 : alg == SCConstants.ALG_RSA2048 ? 2048 : 0;
};

PivCard.parseApdu = function (a) {
    var c = {cla: a[0], ins: a[1], p1: a[2], p2: a[3], data: [], extended: false};
    if (a.length > 5 && a[4] == 0 && a.length >= 7) {
        c.extended = true;
        var n = a[5] * 256 + a[6];
        c.data = a.length > 7 ? a.slice(7, 7 + n) : [];
    } else if (a.length > 5) {
        c.data = a.slice(5, 5 + a[4]);
    }
    return c;
};

PivCard.prototype.process = function (session, apdu, done) {
    var c = PivCard.parseApdu(apdu);
    // Data over 256 bytes to a short command goes out in parts: 61xx, then GET RESPONSE.
    var reply = function (data, sw) {
        data = data || [];
        if (!c.extended && data.length > 256) {
            session.rest = data.slice(256);
            data = data.slice(0, 256);
            sw = 0x6100 | (session.rest.length > 255 ? 0 : session.rest.length);
        }
        done(data.concat([sw >> 8, sw & 0xFF]));
    };
    if (c.cla & 0x10) {
        session.chain = (session.chain || []).concat(c.data);
        return reply([], 0x9000);
    }
    if (session.chain) {
        c.data = session.chain.concat(c.data);
        session.chain = null;
    }
    if (c.ins == 0xC0) {
        var rest = session.rest || [];
        session.rest = null;
        return reply(rest, rest.length ? 0x9000 : 0x6985);
    }
    session.rest = null;
    var handler = PivCard.commands[c.ins];
    if (!handler) {
        return reply([], 0x6D00);
    }
    if (handler.admin && !session.admin) {
        return reply([], 0x6982);
    }
    try {
        handler.call(this, session, c, reply);
    } catch (e) {
        Android.logError("APDU " + Bytes.toHex(apdu.slice(0, 4)) + ": " + e);
        reply([], 0x6F00);
    }
};

PivCard.prototype.checkPin = function (session, entered, reply) {
    var pin = this.pin();
    if (pin.retries == 0) {
        return reply([], 0x6983);
    }
    if (Bytes.equal(entered, pin.pin)) {
        session.pinVerified = true;
        if (pin.retries != SCConstants.PIN_RETRIES) {
            pin.retries = SCConstants.PIN_RETRIES;
            this.save();
        }
        return true;
    }
    session.pinVerified = false;
    pin.retries--;
    this.save();
    reply([], pin.retries ? 0x63C0 | pin.retries : 0x6983);
    return false;
};

PivCard.prototype.setPin = function (session, bytes) {
    var pin = this.pin();
    pin.pin = bytes;
    pin.retries = SCConstants.PIN_RETRIES;
    session.pinVerified = true;
    this.save();
};

// Key operations of 9A, 9C and 9D need the PIN. The toolkit session leaves that to the app, which has
// asked for it (Android.verifyExternalPIN), unless the PIN is blocked.
PivCard.prototype.pinAllows = function (session, ref, callback) {
    if (ref == 0x9E || session.pinVerified) {
        return callback(true);
    }
    if (session.name != "toolkit" || this.pin().retries == 0) {
        return callback(false);
    }
    Native.call("PIVPINManager:verifyExternalPIN", function () {
        Android.verifyExternalPIN();
    }, function (result) {
        callback(result.success);
    });
};

PivCard.commands = {
    // SELECT
    0xA4: function (session, c, reply) {
        var aid = SCConstants.PIV_AID;
        if (c.p1 == 0x04 && c.data.length >= 5 && Bytes.equal(c.data, aid.slice(0, c.data.length))) {
            return reply(SCConstants.PIV_APT, 0x9000);
        }
        reply([], 0x6A82);
    },

    // GET DATA
    0xCB: function (session, c, reply) {
        var tag = Bytes.parseTlv(c.data)[0x5C];
        var container = tag && this.dataContainer(parseInt(Bytes.toHex(tag), 16));
        if (!container) {
            return reply([], 0x6A82);
        }
        Native.call("SCStorage:getData", function () {
            Android.getData(container.h);
        }, function (result) {
            reply(Bytes.tlv(0x53, result.data), 0x9000);
        });
    },

    // VERIFY
    0x20: function (session, c, reply) {
        if (c.p2 != SCConstants.PIN_REF) {
            return reply([], 0x6A88);
        }
        var pin = this.pin();
        if (c.p1 == 0xFF) {
            session.pinVerified = false;
            return reply([], 0x9000);
        }
        if (c.data.length == 0) {
            return reply([], session.pinVerified ? 0x9000 : pin.retries ? 0x63C0 | pin.retries : 0x6983);
        }
        if (c.data.length != 8) {
            return reply([], 0x6A80);
        }
        if (this.checkPin(session, c.data, reply)) {
            reply([], 0x9000);
        }
    },

    // CHANGE REFERENCE DATA
    0x24: function (session, c, reply) {
        if (c.p2 != SCConstants.PIN_REF) {
            return reply([], 0x6A88);
        }
        if (c.data.length != 16) {
            return reply([], 0x6A80);
        }
        if (this.checkPin(session, c.data.slice(0, 8), reply)) {
            this.setPin(session, c.data.slice(8));
            reply([], 0x9000);
        }
    },

    // RESET RETRY COUNTER: the answer to the unblock challenge, then the new PIN
    0x2C: function (session, c, reply) {
        var card = this;
        var challenge = session.challenge;
        session.challenge = null;
        var key = card.keyContainer(SCConstants.UNBLOCK_KEY_REF);
        if (c.p2 != SCConstants.PIN_REF || !key || !challenge || challenge.r != key.r || c.data.length <= 8) {
            return reply([], 0x6982);
        }
        var answer = c.data.slice(0, c.data.length - 8);
        Native.call("SCCrypto:encrypt", function () {
            Android.encrypt(key.h, PivCard.cipher(key.a).name, JSON.stringify(challenge.v));
        }, function (result) {
            if (!result.success || !Bytes.equal(result.data, answer)) {
                return reply([], 0x6982);
            }
            card.setPin(session, c.data.slice(c.data.length - 8));
            reply([], 0x9000);
        });
    },

    // GENERAL AUTHENTICATE
    0x87: function (session, c, reply) {
        var card = this;
        var template = Bytes.parseTlv(Bytes.parseTlv(c.data)[0x7C] || []);
        var withKey = function (key) {
            if (!key || key.a != c.p1) {
                return reply([], 0x6A86);
            }
            if (key.t == SCConstants.KEY_SYMMETRIC) {
                return card.symmetricAuthenticate(session, key, template, reply);
            }
            var block = template[0x81];
            if (!block || !(0x82 in template) || block.length != PivCard.rsaBits(key.a) / 8) {
                return reply([], 0x6A80);
            }
            card.pinAllows(session, key.r, function (allowed) {
                if (!allowed) {
                    return reply([], 0x6982);
                }
                Native.call("SCCrypto:sign", function () {
                    Android.sign(key.h, "RSA/ECB/NoPadding", JSON.stringify(block));
                }, function (result) {
                    if (!result.success || result.data.length == 0) {
                        return reply([], 0x6F00);
                    }
                    reply(Bytes.tlv(0x7C, Bytes.tlv(0x82, result.data)), 0x9000);
                });
            });
        };
        if (c.p2 == SCConstants.ADMIN_KEY_REF) {
            card.adminKey(withKey);
        } else {
            withKey(card.keyContainer(c.p2));
        }
    },

    // GENERATE ASYMMETRIC KEY PAIR
    0x47: {
        admin: true,
        run: function (session, c, reply) {
            var card = this;
            var alg = Bytes.parseTlv(Bytes.parseTlv(c.data)[0xAC] || [])[0x80];
            var bits = alg ? PivCard.rsaBits(alg[0]) : 0;
            if (!bits) {
                return reply([], 0x6A80);
            }
            Native.call("SCCrypto:genKeyPair", function () {
                Android.genKeyPair("RSA", bits, JSON.stringify([1, 0, 1]));
            }, function (result) {
                if (!result.success || !result.handle) {
                    return reply([], 0x6F00);
                }
                card.putKey({r: c.p2, t: SCConstants.KEY_ASYMMETRIC, s: SCConstants.KEY_GENERATED, h: result.handle, a: alg[0]});
                card.save();
                var pub = Bytes.tlv(0x81, Bytes.unsigned(result.modulus)).concat(Bytes.tlv(0x82, Bytes.unsigned(result.exponent)));
                reply(Bytes.tlv(0x7F49, pub), 0x9000);
            });
        }
    },

    // PUT DATA
    0xDB: {
        admin: true,
        run: function (session, c, reply) {
            var card = this;
            var fields = Bytes.parseTlv(c.data);
            if (!fields[0x5C] || !fields[0x53]) {
                return reply([], 0x6A80);
            }
            var tag = parseInt(Bytes.toHex(fields[0x5C]), 16);
            var value = fields[0x53];
            if (tag == SCConstants.TAG_PIN_POLICY && value.length == 6) {
                var keys = ["dp", "pu", "lap", "ml", "scp", "uap"];
                var policy = card.applet().pinManager.applicationPINPolicy;
                for (var i = 0; i < keys.length; i++) {
                    policy[keys[i]] = keys[i] == "pu" ? value[i] != 0 : value[i];
                }
                card.save();
                return reply([], 0x9000);
            }
            if (tag == SCConstants.TAG_PIN && value.length == 8) {
                card.setPin(session, value);
                return reply([], 0x9000);
            }
            Native.call("SCStorage:putData", function () {
                Android.putData(JSON.stringify(value));
            }, function (result) {
                var container = card.dataContainer(tag);
                if (container) {
                    Android.removeData(container.h);
                    container.h = result.handle;
                } else {
                    card.applet().dataContainerManager.containers.push({t: Bytes.tagBytes(tag), h: result.handle});
                }
                var key = card.keyContainer(SCConstants.CERT_KEYS[tag]);
                if (key && key.t == SCConstants.KEY_ASYMMETRIC) {
                    key.s = SCConstants.KEY_ACTIVE;
                }
                card.save();
                reply([], 0x9000);
            });
        }
    },

    // AUTHORIZE BROWSER (proprietary): 01 browser type, 02 public key (text). The app asks the user, whose
    // answer adds the browser to the card's authorized browsers.
    0xAB: function (session, c, reply) {
        var card = this;
        var fields = Bytes.parseTlv(c.data);
        if (c.cla != 0x80 || !fields[0x01] || !fields[0x02]) {
            return reply([], 0x6A80);
        }
        Native.call("SCCrypto:authorizeBrowser", function () {
            Android.authorizeBrowser(Bytes.text(fields[0x02]), Bytes.text(fields[0x01]));
        }, function (result) {
            if (!result.success) {
                return reply([], 0x6982);
            }
            var browsers = card.applet().browserManager.browsers;
            var id = 1;
            for (var i = 0; i < browsers.length; i++) {
                id = Math.max(id, browsers[i].id + 1);
            }
            browsers.push({type: result.browserType, date: result.date, name: result.computerName || "", id: id});
            card.save();
            reply([], 0x9000);
        });
    },

    // IMPORT KEY
    0xFE: {
        admin: true,
        run: function (session, c, reply) {
            var card = this;
            var bits = PivCard.rsaBits(c.p1);
            var done = function (result, type, state) {
                if (!result.success || !result.handle) {
                    return reply([], 0x6F00);
                }
                card.putKey({r: c.p2, t: type, s: state, h: result.handle, a: c.p1});
                if (c.p2 == SCConstants.ADMIN_KEY_REF) {
                    card.state.secureChannelState = {keyVersion: (card.state.secureChannelState || {keyVersion: SCConstants.DEFAULT_KEY_VERSION}).keyVersion + 1};
                }
                card.save();
                reply([], 0x9000);
            };
            if (bits) {
                var parts = Bytes.parseTlv(c.data);
                var material = [];
                for (var tag = 0x81; tag <= 0x88; tag++) {
                    if (!parts[tag]) {
                        return reply([], 0x6A80);
                    }
                    material.push(parts[tag]);
                }
                Native.call("SCCrypto:importKeyPair", function () {
                    Android.importKeyPair("RSA", bits, JSON.stringify(material));
                }, function (result) {
                    done(result, SCConstants.KEY_ASYMMETRIC, SCConstants.KEY_GENERATED);
                });
            } else {
                if ([SCConstants.ALG_3DES, SCConstants.ALG_AES128, SCConstants.ALG_AES192, SCConstants.ALG_AES256].indexOf(c.p1) < 0) {
                    return reply([], 0x6A86);
                }
                Native.call("SCCrypto:putSymmetricKey", function () {
                    Android.putSymmetricKey(JSON.stringify(c.data));
                }, function (result) {
                    done(result, SCConstants.KEY_SYMMETRIC, SCConstants.KEY_ACTIVE);
                });
            }
        }
    }
};

// Commands marked admin run only after card management authentication.
for (var ins in PivCard.commands) {
    var command = PivCard.commands[ins];
    if (typeof command != "function") {
        PivCard.commands[ins] = command.run;
        PivCard.commands[ins].admin = command.admin;
    }
}

// Challenge-response with a symmetric key: 81 (empty) asks for a challenge, 82 answers it.
PivCard.prototype.symmetricAuthenticate = function (session, key, template, reply) {
    var cipher = PivCard.cipher(key.a);
    if (template[0x81] && template[0x81].length == 0) {
        Native.call("SCCrypto:randomBytes", function () {
            Android.randomBytes(cipher.block);
        }, function (result) {
            session.challenge = {r: key.r, v: result.data};
            reply(Bytes.tlv(0x7C, Bytes.tlv(0x81, result.data)), 0x9000);
        });
        return;
    }
    var answer = template[0x82];
    var challenge = session.challenge;
    session.challenge = null;
    if (key.r != SCConstants.ADMIN_KEY_REF || !answer || !challenge || challenge.r != key.r) {
        return reply([], 0x6A80);
    }
    Native.call("SCCrypto:encrypt", function () {
        Android.encrypt(key.h, cipher.name, JSON.stringify(challenge.v));
    }, function (result) {
        session.admin = result.success && Bytes.equal(result.data, answer);
        reply([], session.admin ? 0x9000 : 0x6982);
    });
};
