/*
 * Encrypts and decrypts app-private files with an AES-GCM key kept in the Android Keystore under
 * the alias SmartCredential and created on first use. Strings and JSON objects are written as a
 * raw 12-byte IV followed by the ciphertext and tag. Other objects are written as a
 * Java-serialized IV followed by the encrypted Java serialization of the object. Writes go through
 * an AtomicFile so a failed write keeps the previous file, and every write draws a fresh random
 * IV. readFile reads either layout, but the caller chooses which one; it is not detected from the
 * file.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import androidx.core.util.AtomicFile;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean deleteFile(Context context, String filename) {
        return context.deleteFile(filename);
    }

    public static Object readObjectFromFile(Context context, String filename) throws Exception {
        return FileUtils.readFile(context, filename, false);
    }

    public static JSONObject readOrgJSONObjectFromFile(Context context, String filename) throws Exception {
        // Reads only files in the raw-IV layout, such as those from writeJSONObjectToFile.
        String jsonString = (String)FileUtils.readFile(context, filename, true);
        return new JSONObject(jsonString);
    }

    /**
     * Reads and decrypts a file written by writeEncryptedFile.
     * @param context
     * @param filename
     * @param isJsonObject true for a text file with a raw IV prefix, false for a serialized object
     * @return Object
     * @throws Exception
     */
    private static Object readFile(Context context, String filename, boolean isJsonObject) throws Exception {
        FileInputStream fileIS = null;
        try {
            fileIS = context.openFileInput(filename);
            ThreadLogger.logInfoArgs(TAG, "Decrypting file: {}", filename);

            // The 12-byte buffer matches the IV size writeEncryptedFile generates.
            byte[] iv = new byte[12];
            if (isJsonObject) {
                fileIS.read(iv);
            } else {
                ObjectInputStream ois = new ObjectInputStream(fileIS);
                iv = (byte[]) ois.readObject();
            }
            SecretKey key = FileUtils.getKey();
            Cipher decipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE. The 128-bit tag length must match the one used when
            // writing.
            decipher.init(2, key, new GCMParameterSpec(128, iv));
            try (CipherInputStream cis = new CipherInputStream(fileIS, decipher);
                 InputStreamReader inputReader = new InputStreamReader(cis);
                 BufferedReader bufReader = new BufferedReader(inputReader);) {
                if (isJsonObject) {
                    StringBuilder sb = new StringBuilder();
                    String line = "";
                    // Line breaks are dropped while the decrypted lines are joined.
                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line);
                    }
                    return sb.toString();
                } else {
                    ObjectInputStream ois = new ObjectInputStream(cis);
                    return ois.readObject();
                }
            }
        } finally {
            // Closing the file stream here also covers paths where the cipher streams were never
            // opened, for example when the key lookup fails.
            if (fileIS != null) {
                fileIS.close();
            }
        }
    }

    private static void writeEncryptedFile(Context context, Object obj, String filename) throws Exception {
        com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger.logInfoArgs(TAG, "Encrypting file: {}", filename);
        SecretKey key = FileUtils.getKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A fresh random IV for each write keeps an IV from being reused with the same key.
        SecureRandom random = new SecureRandom();

        byte[] iv = new byte[12];
        random.nextBytes(iv);
        // Mode 1 is Cipher.ENCRYPT_MODE.
        cipher.init(1, key, new GCMParameterSpec(128, iv));
        FileUtils.writeStream(context,filename,cipher,obj,iv);
    }

    private static void writeStream(Context context, String filename, Cipher cipher, Object obj, byte[] iv) throws Exception {
        AtomicFile atomicFile = null;
        FileOutputStream fos = null;
        try {
            File file = new File(context.getFilesDir(), filename);
            atomicFile = new AtomicFile(file);
            // startWrite writes to a separate file, and the previous contents stay until
            // finishWrite commits.
            fos = atomicFile.startWrite();
            if(obj instanceof String) {
                fos.write(iv);
                String to_write = (String)obj;
                byte[] bytes = to_write.getBytes(StandardCharsets.UTF_8);
                ByteArrayInputStream inbuffer = new ByteArrayInputStream(bytes);
                // Plain text is fed in chunks of 16 KiB. For 40,000 bytes, two update calls take
                // 16,384 bytes each, then doFinal encrypts the last 7,232 bytes and appends the
                // tag.
                byte[] bufferB = new byte[1024 * 16];
                while(inbuffer.available() > bufferB.length) {
                    int read = inbuffer.read(bufferB);
                    fos.write(cipher.update(bufferB,0,read));
                }
                int read = inbuffer.read(bufferB);
                // read() returns -1 for an empty string
                fos.write(cipher.doFinal(bufferB,0,Math.max(read, 0)));
            } else {
                // The IV is serialized directly to fos, unencrypted, before cos writes any
                // ciphertext. cos.close completes the cipher and writes the tag, but leaves fos
                // open so finishWrite can sync and close it.
                CipherOutputStream cos = new CipherOutputStream(new FilterOutputStream(fos) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // Forwards the whole range in one call, where the inherited
                        // FilterOutputStream method writes one byte at a time.
                        out.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {
                        flush();
                    }
                }, cipher);
                // oos_iv is flushed but not closed, because closing it would close fos before
                // finishWrite.
                ObjectOutputStream oos_iv = new ObjectOutputStream(fos);
                oos_iv.writeObject(iv);
                oos_iv.flush();
                ObjectOutputStream oos = new ObjectOutputStream(cos);
                oos.writeObject(obj);
                oos.flush();
                cos.flush();
                cos.close();
            }
            atomicFile.finishWrite(fos);
        } catch (final Exception writeException) {
            if (atomicFile != null) {
                // failWrite discards the partial file so the previous contents survive, and the
                // exception is then rethrown to the caller.
                atomicFile.failWrite(fos);
            }
            com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger.logErrorWithThrowableArgs(writeException, TAG, "WriteToOutputStream : failed to write to {}", filename);
            throw writeException;
        }
    }

    private static SecretKey getKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded with a null parameter before its entries can be
        // read.
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("SmartCredential", null);
        if (entry != null) {
            // Assumes the alias holds a secret key entry.
            return ((KeyStore.SecretKeyEntry)entry).getSecretKey();
        } else {
            return createKey();
        }
    }

    private static SecretKey createKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 combines encrypt and decrypt. Turning off randomized encryption lets
        // writeEncryptedFile pass its own IV, which the Keystore would otherwise reject.
        keyGenerator.init(new KeyGenParameterSpec.Builder("SmartCredential", 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setRandomizedEncryptionRequired(false)
                .build());

        return keyGenerator.generateKey();
    }

    public static void writeJSONObjectToFile(Context context, String filename, JSONObject jsonObj) throws Exception {
        // A JSON object is written as its text, so it takes the raw-IV layout for strings.
        FileUtils.writeEncryptedFile(context, jsonObj.toString(), filename);
    }

    public static void writeObjectToFile(Context context, String filename, Object toFileObj) throws Exception {
        // A String argument here also takes the raw-IV layout, because writeStream chooses the
        // layout by runtime type.
        FileUtils.writeEncryptedFile(context, toFileObj, filename);
    }

    public static void writeStringToFile(Context context, String filename, String toFileString) throws Exception {
        // Produces the same layout as writeJSONObjectToFile.
        FileUtils.writeEncryptedFile(context, toFileString, filename);
    }
}
