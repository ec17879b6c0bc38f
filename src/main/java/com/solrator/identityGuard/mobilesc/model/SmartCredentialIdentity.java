/*
 * Models one credential identity that is backed either by a hardware smart credential or by a file
 * named with a random UUID. Which backing applies is decided solely by whether fileName is null.
 * Profile fields such as name, PIN policy, session timeout, and provider and transaction settings
 * are plain accessors. Operations on the credential itself dispatch on the backing: hardware ones
 * send APDU commands through the shared HardwareCredential, and file ones go to an IdentityStorage
 * that is created lazily from the caller's context. Identities compare equal by name, ignoring
 * case.
 */
package com.solrator.identityGuard.mobilesc.model;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.util.Base64Codec;

import java.io.Serializable;
import java.util.UUID;

public class SmartCredentialIdentity implements Serializable {
    private static final byte[] challengeApdu = {
    };
    /**
     * Public mutable static shared by all instances. OptionsStore.putValue reads it, and
     * checkStatus copies it once at entry.
     */
    public static int debugFlag = 0;
    private static final String errorMessage = decodeString(toCharArray(""));
    /**
     * Fetched once at class initialization and shared by every instance. Only hardware-backed
     * identities use it.
     */
    private static final HardwareCredential hardwareCredential = SmartCredentialApp.getHardwareSmartCredential();
    private static final byte[] keyListApdu = {
    };
    private static final long serialVersionUID = -1315464028365115216L;
    private static final byte[] pinApdu = {
    };

    private boolean challengesSupported;
    private boolean defaultIdentity;
    private String fileName;
    private String currentPin;
    private long lastPinPrompt;
    private String name;
    private boolean notificationsSupported;
    private PinPolicy pinPolicy;
    private String providerAddress;
    /**
     * -1 means never set, and getSessionTimeout turns it into 5.
     */
    private int sessionTimeout = -1;
    /**
     * Transient, so it is null after deserialization. Each method that uses storage rebuilds it
     * from the caller's context and fileName before use.
     */
    private transient IdentityStorage storage;
    private String transactionUrl;

    /**
     * A hardware-backed identity gets no fileName, which is exactly what isHardwareBacked checks
     * later. A file-backed one gets a fresh random UUID as its file name.
     */
    public SmartCredentialIdentity(String name, boolean defaultIdentity, boolean hardwareBacked) {
        this.name = name;
        this.defaultIdentity = defaultIdentity;
        if (!hardwareBacked) {
            this.fileName = UUID.randomUUID().toString();
        }
        // Challenges and notifications start disabled. The URL and address are empty strings
        // rather than null, so hasTransactionUrl returns false for a new identity.
        this.challengesSupported = false;
        this.transactionUrl = "";
        this.providerAddress = "";
        this.notificationsSupported = false;
    }

    public SmartCredentialIdentity(String name, boolean defaultIdentity, boolean hardwareBacked, boolean challengesSupported,
            String transactionUrl, String providerAddress, boolean notificationsSupported) {
        this.name = name;
        this.defaultIdentity = defaultIdentity;
        if (!hardwareBacked) {
            this.fileName = UUID.randomUUID().toString();
        }
        this.challengesSupported = challengesSupported;
        this.transactionUrl = transactionUrl;
        this.providerAddress = providerAddress;
        this.notificationsSupported = notificationsSupported;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 46;
                    break;
                default:
                    mask = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private static char[] toCharArray(String value) {
        char[] charArray = value.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ '-');
        }
        return charArray;
    }

    /**
     * Returns -1 when the credential cannot be reached or a command gets no response. Returns 0
     * when a command answers with a status other than 0x90 0x00 or no key is active, and 1 when at
     * least one key is active. File-backed identities delegate to IdentityStorage.checkStatus.
     */
    public int checkStatus(Context context) {
        int flag = debugFlag;
        if (isHardwareBacked()) {
            if (!hardwareCredential.connect()) {
                return -1;
            }
            try {
                // A response is accepted only when it ends with the status word 0x90 0x00.
                byte[] pinResponse = hardwareCredential.transmit(pinApdu);
                if (pinResponse == null) {
                    return -1;
                }
                // -112 is 0x90 as a signed byte. A response shorter than two bytes cannot carry a
                // status word, so it counts as a failure.
                if (pinResponse.length < 2 || pinResponse[pinResponse.length - 2] != -112 || pinResponse[pinResponse.length - 1] != 0) {
                    return 0;
                }
                byte[] challengeResponse = hardwareCredential.transmit(challengeApdu);
                if (challengeResponse == null) {
                    return -1;
                }
                if (challengeResponse.length < 2 || challengeResponse[challengeResponse.length - 2] != -112
                        || challengeResponse[challengeResponse.length - 1] != 0) {
                    return 0;
                }
                byte[] keyList = hardwareCredential.transmit(keyListApdu);
                if (keyList == null) {
                    return -1;
                }
                if (keyList.length < 2 || keyList[keyList.length - 2] != (byte) -112 || keyList[keyList.length - 1] != (byte) 0) {
                    return 0;
                }
                // Every byte before the trailing status word is taken as one key entry to query.
                int keyListLength = keyList.length - 2;
                int offset = 0;
                int activeKeys = 0;
                // Query the key entries in chunks of up to 16.
                while (offset < keyListLength) {
                    int count = Math.min(16, keyListLength - offset);
                    // The command is a five-byte header, count data bytes and a trailing byte of
                    // 0, so its length is count + 6. For example, 20 listed bytes give a first
                    // chunk of 16 (a 22-byte command) and then 4 at offset 16 (a 10-byte command).
                    // After that, offset reaches 32 and the loop ends.
                    byte[] command = new byte[(count + 6)];
                    command[0] = (byte) Byte.MIN_VALUE;
                    command[1] = (byte) 25;
                    command[2] = (byte) 1;
                    command[3] = (byte) 0;
                    command[4] = (byte) count;
                    for (int index = 0; index < count; index++) {
                        command[index + 5] = keyList[offset + index];
                        if (flag != 0) {
                            break;
                        }
                    }
                    command[command.length - 1] = (byte) 0;
                    byte[] response = hardwareCredential.transmit(command);
                    if (response == null) {
                        return -1;
                    }
                    // The reply must hold 13 bytes per requested entry plus the status word. For a
                    // count of 4, that means at least 54 bytes.
                    if (response.length < (count * 13) + 2 || response[response.length - 2] != (byte) -112
                            || response[response.length - 1] != (byte) 0) {
                        return 0;
                    }
                    for (int entry = 0; entry < count; entry++) {
                        // An entry counts as active when its first two bytes are 3 and 1.
                        if (response[entry * 13] == (byte) 3 && response[(entry * 13) + 1] == (byte) 1) {
                            activeKeys++;
                        }
                        if (flag != 0) {
                            break;
                        }
                    }
                    // Advancing by 16 on the last, shorter chunk pushes offset past keyListLength,
                    // which ends the loop.
                    offset += 16;
                    if (flag != 0) {
                        break;
                    }
                }
                return activeKeys < 1 ? 0 : 1;
            } finally {
                // Runs on every return after a successful connect, including the early status
                // failures and the -1 returns.
                hardwareCredential.disconnect();
            }
        } else {
            if (this.storage == null) {
                this.storage = new IdentityStorage(context, this.fileName);
            }
            return this.storage.checkStatus();
        }
    }

    public int readValue(Context context, String value) {
        if (this.storage == null) {
            this.storage = new IdentityStorage(context, this.fileName);
        }
        return this.storage.readValue(value);
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setLastPinPrompt(long lastPinPrompt) {
        this.lastPinPrompt = lastPinPrompt;
    }

    public void setPinPolicy(PinPolicy pinPolicy) {
        this.pinPolicy = pinPolicy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDefaultIdentity(boolean defaultIdentity) {
        this.defaultIdentity = defaultIdentity;
    }

    /**
     * Derived from fileName rather than a separate flag, so the backing kind is restored along
     * with the other serialized fields.
     */
    public boolean isHardwareBacked() {
        return this.fileName == null;
    }

    public String getName() {
        return this.name;
    }

    public String getFileValue(Context context) {
        if (this.storage == null) {
            this.storage = new IdentityStorage(context, this.fileName);
        }
        return this.storage.getFileValue();
    }

    public void setTransactionUrl(String transactionUrl) {
        this.transactionUrl = transactionUrl;
    }

    public void setChallengesSupported(boolean challengesSupported) {
        this.challengesSupported = challengesSupported;
    }

    public boolean containsKey(Context context, String key) {
        if (this.storage == null) {
            this.storage = new IdentityStorage(context, this.fileName);
        }
        return this.storage.containsKey(key);
    }

    public int getCount(Context context) {
        if (this.storage == null) {
            this.storage = new IdentityStorage(context, this.fileName);
        }
        return this.storage.getCount();
    }

    public void setCurrentPin(String currentPin) {
        this.currentPin = currentPin;
    }

    public void setNotificationsSupported(boolean notificationsSupported) {
        this.notificationsSupported = notificationsSupported;
    }

    public boolean isDefaultIdentity() {
        return this.defaultIdentity;
    }

    public String getTransactionUrl() {
        return this.transactionUrl;
    }

    public void setProviderAddress(String providerAddress) {
        this.providerAddress = providerAddress;
    }

    public boolean exists(Context context) {
        if (this.storage == null) {
            this.storage = new IdentityStorage(context, this.fileName);
        }
        return this.storage.exists();
    }

    /**
     * A hardware identity returns the credential's data as read. A file-backed one returns its
     * stored bytes Base64-encoded, or null when storage has none.
     */
    public String getData(Context context) {
        String result = null;
        if (isHardwareBacked()) {
            result = hardwareCredential.readData();
        } else {
            if (this.storage == null) {
                this.storage = new IdentityStorage(context, this.fileName);
            }
            byte[] data = this.storage.getData();
            if (data != null) {
                result = Base64Codec.encode(data);
            }
        }
        return result;
    }

    /**
     * Nothing is reported unless challengesSupported is set. A URL of only spaces, for example "
     * ", also counts as absent.
     */
    public boolean hasTransactionUrl() {
        return this.challengesSupported && getTransactionUrl() != null && !getTransactionUrl().trim().equals("");
    }

    /**
     * Only the name matters, compared ignoring case, so "Work" and "work" are equal. Two
     * identities with null names are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SmartCredentialIdentity smartCredentialIdentity = (SmartCredentialIdentity) obj;
        if (this.name == null) {
            if (smartCredentialIdentity.name != null) {
                return false;
            }
        } else if (!this.name.equalsIgnoreCase(smartCredentialIdentity.name)) {
            return false;
        }
        return true;
    }

    public boolean isNotificationsSupported() {
        return this.notificationsSupported;
    }

    public boolean hasStoredKey(Context context) {
        if (this.storage == null) {
            this.storage = new IdentityStorage(context, this.fileName);
        }
        return this.storage.hasStoredKey();
    }

    /**
     * Returns 5 while the field still holds the -1 it was given at construction.
     */
    public int getSessionTimeout() {
        return this.sessionTimeout == -1 ? 5 : this.sessionTimeout;
    }

    /**
     * Only file-backed identities can open a PinChangeSession. Hardware-backed ones throw
     * IllegalArgumentException carrying errorMessage.
     */
    public PinChangeSession openSession(Context context) throws IllegalArgumentException {
        if (isHardwareBacked()) {
            throw new IllegalArgumentException(errorMessage);
        }
        if (this.storage == null) {
            this.storage = new IdentityStorage(context, this.fileName);
        }
        return PinChangeSession.create(context, this.storage);
    }

    public String getCurrentPin() {
        return this.currentPin;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 31.
        return (this.name == null ? 0 : this.name.hashCode()) + 31;
    }

    public long getLastPinPrompt() {
        return this.lastPinPrompt;
    }

    /**
     * A null policy, as in a newly built identity, reads as PinPolicy.TRANSACTION.
     */
    public PinPolicy getPinPolicy() {
        return this.pinPolicy == null ? PinPolicy.TRANSACTION : this.pinPolicy;
    }

    public String getProviderAddress() {
        return this.providerAddress;
    }

    /**
     * Uses the application context rather than one passed by the caller. Does nothing for
     * hardware-backed identities, since they have no file.
     */
    public void deleteFile() {
        if (!isHardwareBacked()) {
            IdentityStorage.deleteFile(SmartCredentialApp.getInstance().getApplicationContext(), this.fileName);
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
