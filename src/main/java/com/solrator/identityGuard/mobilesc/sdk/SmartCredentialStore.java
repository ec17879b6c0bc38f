/*
 * Process-wide store of smart credentials, created once by getInstance and backed by a file whose
 * name is held in a static setting. The constructor reads that file and accepts several entry
 * formats. Strings are rebuilt into credentials, while serialized credential objects and legacy
 * records are upgraded, after which the file is rewritten. Every save converts the in-memory list
 * to JSON strings and writes the list as a whole, so entries that failed to load or convert are
 * dropped from the file at the next save. Lookups, the name check and getSmartCredentials work on
 * a name-sorted copy, and names are matched ignoring case after trimming.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.util.LegacyCredentialRecord;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SmartCredentialStore {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SmartCredentialStore instance;
    /**
     * Volatile because setSmartCredentialStorageFileName may change it on one thread while loads
     * and saves read it on another.
     */
    private static volatile String storageFileName = "SC_SmartCredentialStore";
    private Context m_context = null;
    /**
     * Working list in insertion order; saves write it in that order, while readers get sorted
     * copies.
     */
    private ArrayList<SmartCredential> m_smartCredentials = null;

    private final Object m_lockForUpdate = new Object();

    private SmartCredentialStore(Context context) {
        this.m_context = context;
        boolean credentialStorageNeedsUpdate = false;

        synchronized (m_lockForUpdate) {
            m_smartCredentials = new ArrayList<SmartCredential>();
            ThreadLogger.logDebug(SmartCredentialSDK.SDK_NAME, "Un-serializing smart credential list.");
            try {
                // A missing file raises FileNotFoundException, which is handled below as a first
                // run with an empty list.
                Object credentialsObject = FileUtils.readObjectFromFile(context, storageFileName);
                if (credentialsObject instanceof List) {
                    Iterator<?> credentialIdentifiers = ((List<?>) credentialsObject).iterator();
                    // Set for every entry that is not a plain identifier string
                    boolean upgraded = false;

                    while (credentialIdentifiers.hasNext()) {
                        Object serialReceived = credentialIdentifiers.next();
                        // Plain strings are the format written by saveCredentials. A string that
                        // fails to rebuild is logged and skipped without setting the upgrade flag,
                        // so the file is not rewritten here on its account.
                        if (serialReceived instanceof String) {
                            String credentialIdentifier = (String) serialReceived;
                            try {
                                SmartCredential credential = new SmartCredential(credentialIdentifier, context);
                                m_smartCredentials.add(credential);
                            } catch (IdentityGuardSCException e) {
                                ThreadLogger.logErrorWithThrowable(e, SmartCredentialSDK.SDK_NAME, "Could not load a stored SmartCredential");
                            }
                        } else if (serialReceived instanceof SmartCredential) {
                            try {
                                // A serialized credential goes through applyPendingChanges and a
                                // virtual card reload. Any exception is logged and the entry is
                                // dropped, but the upgrade flag is still set, so the file is
                                // rewritten in the current format.
                                SmartCredential upgradeCredential = ((SmartCredential) serialReceived).applyPendingChanges(context);
                                ThreadLogger.logInfoArgs(SmartCredentialSDK.SDK_NAME, "Upgraded SmartCredential: {}", upgradeCredential.getName());
                                upgradeCredential.reloadVirtualCard(context);
                                m_smartCredentials.add(upgradeCredential);
                            } catch (Exception e) {
                                ThreadLogger.logErrorWithThrowable(e, SmartCredentialSDK.SDK_NAME, "Could not upgrade your stored SmartCredential");
                            }
                            upgraded = true;

                        } else if (serialReceived instanceof LegacyCredentialRecord) {
                            try {
                                // A legacy record is converted by upgrade; on success it also
                                // requests the extra save made after the lock is released.
                                SmartCredential credential = ((LegacyCredentialRecord) serialReceived).upgrade(context);
                                ThreadLogger.logInfoArgs(SmartCredentialSDK.SDK_NAME, "Upgraded SmartCredential: {}", credential.getName());
                                m_smartCredentials.add(credential);
                                credentialStorageNeedsUpdate = true;
                            } catch (IdentityGuardSCException e) {

                                ThreadLogger.logErrorWithThrowable(e, SmartCredentialSDK.SDK_NAME, "Could not upgrade your stored SmartCredential to revision 3.1");

                            }
                            upgraded = true;

                        } else {
                            // Entries of any other type are only logged and counted as an upgrade,
                            // so the rewrite below removes them from storage.
                            ThreadLogger.logWarnArgs(SmartCredentialSDK.SDK_NAME, "Could not upgrade your stored SmartCredential to revision 3.1; it belongs to unsupported class: {}", serialReceived.getClass().getName());
                            upgraded = true;
                        }
                    }

                    // Deletes the default-named file and then saves the list built so far, which
                    // by now holds only the entries that loaded or upgraded successfully.
                    if (upgraded) {
                        ThreadLogger.logInfoArgs(SmartCredentialSDK.SDK_NAME, "Upgrade to 3.3 identified. Delete old identities file: {}", "SC_SmartCredentialStore");
                        FileUtils.deleteFile(context, "SC_SmartCredentialStore");
                        saveCredentials();
                    }
                } else {
                    // A file that does not hold a List lands in the generic handler below, which
                    // leaves the store empty; the next save then overwrites the file.
                    throw new Exception(storageFileName + " contains corrupted data");
                }
            } catch (FileNotFoundException fileNotFoundException) {
                ThreadLogger.logDebug(SmartCredentialSDK.SDK_NAME, "Smart credential list does not exist.  No smart credentials created yet.");
            } catch (Exception e) {
                ThreadLogger.logErrorWithThrowable(e, SmartCredentialSDK.SDK_NAME, "Error reading smart credential list");
            }
        }

        // Save again when legacy records were upgraded
        if (credentialStorageNeedsUpdate) {
            ThreadLogger.logInfo(SmartCredentialSDK.SDK_NAME, "Updating the credential storage due to version upgrades ...");
            saveCredentials();
        }

    }

    /**
     * Sorts with String's natural order, which is case-sensitive: names "Bob" and "alice" come out
     * as Bob then alice, because uppercase letters sort before lowercase.
     */
    private SmartCredential[] getSortedCredentials() {
        SmartCredential[] credentials = new SmartCredential[this.m_smartCredentials.size()];
        this.m_smartCredentials.toArray(credentials);
        Arrays.sort(credentials, Comparator.comparing(SmartCredential::getName));
        return credentials;
    }

    private List<String> toJsonStrings() {
        ThreadLogger.logInfo(SmartCredentialSDK.SDK_NAME, "Write Smartcredential list to JSON array file");
        List<String> jsonStringArr = new ArrayList<>();
        // If one credential fails to convert, it is logged and the remaining entries are still
        // returned.
        for (SmartCredential credential : this.m_smartCredentials) {
            try {
                jsonStringArr.add(credential.toJSONString());
            } catch (IdentityGuardSCException ex) {
                ThreadLogger.logErrorWithThrowable(ex, SmartCredentialSDK.SDK_NAME, "Unable to decode smart credential");
            }
        }
        return jsonStringArr;
    }

    /**
     * Synchronized, so concurrent first calls build only one instance. The Context from the first
     * call is kept, and later arguments are ignored.
     */
    public static synchronized SmartCredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new SmartCredentialStore(context);
        }

        return instance;
    }

    public static String getSmartCredentialStorageFileName() {
        return storageFileName;
    }

    /**
     * The constructor reads the name once, so a change made after the first getInstance only
     * redirects later saves.
     */
    public static void setSmartCredentialStorageFileName(String filename) {
        // Null or empty restores the default name.
        if (filename == null || filename.isEmpty()) {
            storageFileName = "SC_SmartCredentialStore";
            ThreadLogger.logDebug(SmartCredentialSDK.SDK_NAME, "Changed storage file location to default");
        } else if (filename.indexOf(File.separatorChar) > -1) {
            throw new IllegalArgumentException("the filename cannot include a path component: "+ filename);
        } else {
            storageFileName = filename;
            ThreadLogger.logDebug(SmartCredentialSDK.SDK_NAME, "Changed storage file location ...");
        }
    }

    /**
     * Synchronized on the instance, which is a different monitor from the constructor's lock.
     * Write failures are logged and not thrown, so callers cannot tell whether the file was
     * updated.
     */
    protected synchronized void saveCredentials() {
        ThreadLogger.logInfo(SmartCredentialSDK.SDK_NAME, "Serializing smart credential list.");
        try {
            List<String> jsonArrString = toJsonStrings();
            if (jsonArrString != null) {
                FileUtils.writeObjectToFile(this.m_context, storageFileName, jsonArrString);
            }
        } catch (Exception e) {
            ThreadLogger.logErrorWithThrowable(e, SmartCredentialSDK.SDK_NAME, "Unable to store smart credential identity list");
        }
    }
    /**
     * Iterates the sorted copy from getSmartCredentials, so removing from and adding to the
     * backing list inside the loop does not disturb the iteration. Names are compared exactly, not
     * ignoring case, and nothing is added or saved when no name matches.
     */
    synchronized void replaceCredential(SmartCredential smartCredential) {
        for (SmartCredential credential : getSmartCredentials()) {
            if (credential.getName().equals(smartCredential.getName())) {
                this.m_smartCredentials.remove(credential);
                this.m_smartCredentials.add(smartCredential);
            }
        }
    }

    public synchronized SmartCredential createSmartCredential(Context context,
                                                 String name) throws IdentityGuardSCException {
        // isSmartCredentialNameUnique also rejects null, blank and over-20-character names, so
        // this one check covers both validity and uniqueness. The stored name is trimmed, which
        // matches how the check compares.
        if (isSmartCredentialNameUnique(name) == false) {
            throw new IdentityGuardSCException("The provided name '" + name + "' is invalid or is not unique.");
        }

        SmartCredential smartCredential = new SmartCredential(context, name.trim());
        m_smartCredentials.add(smartCredential);
        // Saved right away; a failed save is only logged, so the credential stays in memory even
        // if the file was not updated.
        this.saveCredentials();
        return smartCredential;
    }

    /**
     * Deletes a smart credential off of the device.
     *
     * @param smartCredential the smart credential to delete.
     */
    public synchronized void deleteSmartCredential(SmartCredential smartCredential) {
        if (smartCredential == null) {
            return;
        }
        
        // contains and remove rely on SmartCredential equality, so an object the store does not
        // hold is only logged and ignored.
        if (!m_smartCredentials.contains(smartCredential)) {
            ThreadLogger.logInfo(SmartCredentialSDK.SDK_NAME, "Attempt to delete unknown smart credential.");
            return;
        }

        m_smartCredentials.remove(smartCredential);
        this.saveCredentials();
    }

    /**
     * Returns a smart credential with a particular name, if it exists.  Name comparison is case-insensitive.
     *
     * @param name The name for which to search
     * @return Returns the SmartCredential object with a name that matches the provided name.  Returns null if not found.
     */
    public SmartCredential getSmartCredentialWithName(String name) {
        // Names outside 1 to 20 characters after trimming cannot have been created, so they return
        // null without scanning.
        if (name == null || name.trim().length() == 0 || name.trim().length() > 20) {
            return null;
        }

        SmartCredential smartCredential = null;
        SmartCredential[] smartCredentials = getSmartCredentials();
        if (smartCredentials != null && smartCredentials.length != 0) {
            for (int i=0; i < smartCredentials.length; i++) {
                if (smartCredentials[i].getName().equalsIgnoreCase(name.trim())) {
                    smartCredential = smartCredentials[i];
                    break;
                }
            }
        }

        return smartCredential;
    }

    /**
     * Returns a smart credential with a particular serial number, if it exists.  Comparison is case insensitive
     *
     * @param serialNumber The serial number for which to search.
     * @return Returns the SmartCredential object with a serial number that matches the provided serial number.  Returns null if not found.
     */
    public SmartCredential getSmartCredentialWithSerialNumber(String serialNumber) {
        if (serialNumber == null || serialNumber.trim().length() == 0) {
            return null;
        }

        SmartCredential smartCredential = null;
        SmartCredential[] smartCredentials = getSmartCredentials();
        if (smartCredentials != null && smartCredentials.length != 0) {
            for (int i=0; i < smartCredentials.length; i++) {
                if (smartCredentials[i].getSerialNumber().equalsIgnoreCase(serialNumber.trim())) {
                    smartCredential = smartCredentials[i];
                    break;
                }
            }
        }

        return smartCredential;
    }

    /**
     * Returns null rather than an empty array when no credentials exist, so callers must check for
     * null. Otherwise it returns a newly sorted copy, and changing that array does not affect the
     * store.
     */
    public synchronized SmartCredential[] getSmartCredentials() {
        if (m_smartCredentials == null) {
            m_smartCredentials = new ArrayList<SmartCredential>();
        }
        if (m_smartCredentials.size() == 0) {
            return null;
        } else {
            return getSortedCredentials();
        }
    }

    public boolean isSmartCredentialNameUnique(String name) {
        // Example: "  Work " with a stored "work" trims to "Work", matches ignoring case, and the
        // method returns false.
        if (name == null || name.trim().length() == 0 || name.trim().length() > 20) {
            return false;
        }

        boolean nameFound = false;
        SmartCredential[] smartCredentials = getSmartCredentials();
        if (smartCredentials == null || smartCredentials.length == 0) {
            return true;
        }

        // Iterate through the list of smartCredentials and check for case-insensitive equality
        for (int i=0; i < smartCredentials.length; i++) {
            if (smartCredentials[i].getName().equalsIgnoreCase(name.trim())) {
                nameFound = true;
                break;
            }
        }

        return !nameFound;
    }

    /**
     * Holds the instance lock only while updating. It then saves once, outside the lock, if any
     * notification-enabled credential reports that a save is required.
     */
    public void updateDeviceId(String deviceId) {
        boolean updated = false;
        synchronized (this) {
            for (SmartCredential smartCredential : m_smartCredentials) {
                if (smartCredential.isNotificationsEnabled()) {
                    smartCredential.setDeviceId(deviceId);
                    updated |= smartCredential.isSavedRequired();
                }
            }
        }

        if (updated) {
            ThreadLogger.logError(SmartCredentialSDK.SDK_NAME, "updateDeviceId: SmartCredentials were updated, save them ...");
            saveCredentials();
        }
    }
}
