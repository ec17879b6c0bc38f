/*
 * Keeps a persistent pool of ready-made RSA key pairs, four of 1024 bits and four of 2048 bits, so
 * callers can take a pair instead of generating one. The single instance loads the pool from the
 * encrypted "keypool" file through FileUtils and tops it up with fillPool. It rewrites the file
 * after each generation batch and after each removal. Pairs live in keyMap under aliases of the
 * form KP_<size>_<slot>, while aliases1024 and aliases2048 hold the aliases that can be taken, in
 * insertion order. Changes to this state go through synchronized methods on the instance.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;

import java.io.FileNotFoundException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyPool {
    /**
     * Set by the first getInstance(Context) call; until then getInstance() returns null.
     */
    private static KeyPool instance = null;
    /**
     * Maps each alias to its pair and is kept in step with the two alias lists; only this map is
     * serialized.
     */
    private Map<String,KeyPair> keyMap;
    /**
     * Holds aliases in the order they were added; takeKey1024 hands out the first one.
     */
    private List<String> aliases1024;
    private List<String> aliases2048;
    private Context mContext;

    /**
     * Once the pool exists, later calls ignore their context and return the existing pool.
     */
    public static KeyPool getInstance(Context context) {
        if (instance == null) {
            instance = new KeyPool(context);
        }
        return instance;
    }

    public static KeyPool getInstance() {
        return instance;
    }

    /**
     * initialize runs before the constructor returns, so the first getInstance(Context) can do
     * file I/O and RSA key generation on the calling thread.
     */
    private KeyPool(Context context) {
        mContext = context;
        aliases1024 = new ArrayList<>();
        aliases2048 = new ArrayList<>();
        keyMap = new ConcurrentHashMap<>();
        initialize();
    }

    private void initialize() {
        // Reading first matters, because fillPool generates only the slots the saved file leaves
        // empty.
        readKeyPool();
        fillPool();
    }

    private synchronized void removeAlias(String alias){
        keyMap.remove(alias);
        // The list is chosen by substring, so any alias without "1024" in it, such as KP_2048_3,
        // is removed from aliases2048.
        if (alias.contains(Integer.valueOf(1024).toString())) {
            aliases1024.remove(alias);
        } else {
            aliases2048.remove(alias);
        }
        // Saves after each removal so that a pair already taken is not handed out again after a
        // restart.
        saveKeyPool(serializeKeyPool());
    }

    private synchronized boolean generateKey1024() {
        boolean rtn = true;
        String alias = nextAlias(1024);

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);

            KeyPair keyPair = kpg.generateKeyPair();
            keyMap.put(alias, keyPair);
            aliases1024.add(alias);

        } catch (NoSuchAlgorithmException e) {
            // On failure nothing is added to the map or the list.
            rtn = false;
        }
        return rtn;
    }

    private synchronized boolean generateKey2048() {
        boolean rtn = true;
        String alias = nextAlias(2048);

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);

            KeyPair keyPair = kpg.generateKeyPair();
            keyMap.put(alias, keyPair);
            aliases2048.add(alias);

        } catch (NoSuchAlgorithmException e) {
            rtn = false;
        }
        return rtn;
    }

    private synchronized KeyPair takeKey1024() {
        KeyPair key = null;
        if (aliases1024 != null && aliases1024.size() > 0) {
            // Takes the oldest alias. removeAlias then drops it from the map, the list and the
            // saved file before the pair is returned.
            String alias = aliases1024.get(0);
            key = keyMap.get(alias);
            removeAlias(alias);

            // A SessionStoreTask starts after each successful take. When the list is empty nothing
            // runs and null is returned.
            SessionStoreTask task = new SessionStoreTask(mContext);
            task.execute();
        }
        return key;
    }

    private synchronized KeyPair takeKey2048() {
        KeyPair key = null;
        if (aliases2048 != null && aliases2048.size() > 0) {
            String alias = aliases2048.get(0);
            key = keyMap.get(alias);
            removeAlias(alias);

            SessionStoreTask task = new SessionStoreTask(mContext);
            task.execute();
        }
        return key;
    }

    /**
     * Returns null for any size other than 1024 or 2048, and also when the matching list is empty;
     * the pool is not refilled here.
     */
    public synchronized KeyPair takeKeyPair(int keysize) {
        KeyPair key;
        if (keysize == 1024) {
            key = takeKey1024();
        } else if (keysize == 2048) {
            key = takeKey2048();
        } else {
            key = null;
        }
        return key;
    }

    /**
     * Picks the lowest free slot from 0 to 3. For example, with KP_1024_0 and KP_1024_2 present
     * the loop stops at counter 1 and returns KP_1024_1.
     */
    private synchronized String nextAlias(int keysize) {
        String alias;
        int counter;
        if (keysize == 1024) {
            for (counter = 0; counter < 4; counter++) {
                if (!aliases1024.contains("KP_" + keysize + "_" + counter)) {
                    break;
                }
            }
        } else {
            for (counter = 0; counter < 4; counter++) {
                if (!aliases2048.contains("KP_" + keysize + "_" + counter)) {
                    break;
                }
            }
        }
        // All slots taken: fall back to the first slot
        if (counter >= 4) {
            counter = 0;
        }
        alias = "KP_"+keysize+"_" +counter;
        return alias;
    }

    private synchronized void loadKeyPool(JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        // The loaded file replaces all in-memory state rather than merging into it.
        keyMap = new ConcurrentHashMap<>();
        aliases1024 = new ArrayList<>();
        aliases2048 = new ArrayList<>();
        try {
            JSONArray jsonAry = jsonObj.getJSONArray("kp_array");
            for (int i = 0 ; i < jsonAry.length(); i++) {
                JSONObject job = jsonAry.getJSONObject(i);
                String alias = job.getString("alias");
                String sPublic = job.getString("pbexp");
                String sPrivate = job.getString("pvtexp");

                try {
                    // Each pair is rebuilt from hex text of its PKCS#8 private encoding and X.509
                    // public encoding, the form serializeKeyPool writes.
                    KeyFactory factory = KeyFactory.getInstance("RSA");
                    PrivateKey privateKey = factory.generatePrivate(
                            new PKCS8EncodedKeySpec(SCUtils.fromHex(sPrivate)));
                    PublicKey publicKey = factory.generatePublic(
                            new X509EncodedKeySpec(SCUtils.fromHex(sPublic)));
                    KeyPair pair = new KeyPair(publicKey, privateKey);

                    keyMap.put(alias, pair);
                    // An alias that contains neither size stays in keyMap and is saved again, but
                    // is never handed out.
                    if (alias.contains(Integer.valueOf(1024).toString())) {
                        aliases1024.add(alias);
                    } else if (alias.contains(Integer.valueOf(2048).toString())) {
                        aliases2048.add(alias);
                    }
                } catch (Exception e) {
                    // A bad entry is logged and skipped so the rest of the pool still loads.
                    com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger.logInfoArgs("KeyPool", "Failed to load asymmetric key with handle {}: {}", alias, e.toString());
                    continue;
                }
            }
        } catch (JSONException e) {
            // A missing kp_array, or a missing alias, pbexp or pvtexp field, ends the load;
            // entries read before it stay loaded.
            com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger.logErrorWithThrowable(e, "KeyPool", "Error parsing key pool");
        }
    }

    private synchronized JSONObject serializeKeyPool() {
        // Builds {"kp_array":[{"alias":..,"pbexp":..,"pvtexp":..}]} with hex-encoded keys, the
        // shape loadKeyPool reads.
        JSONObject poolObj = new JSONObject();
        JSONArray jsonAry = new JSONArray();

        try {
            Set<Map.Entry<String,KeyPair>> set = keyMap.entrySet();
            for (Map.Entry<String, KeyPair> pairEntry : set) {
                KeyPair keyPair = pairEntry.getValue();
                JSONObject jobj = new JSONObject();
                jobj.put("alias", pairEntry.getKey());
                jobj.put("pbexp", SCUtils.asHex(keyPair.getPublic().getEncoded()));
                jobj.put("pvtexp", SCUtils.asHex(keyPair.getPrivate().getEncoded()));
                jsonAry.put(jobj);
            }
            poolObj.put("kp_array", jsonAry);
        } catch (JSONException e) {
            com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger.logErrorWithThrowable(e, "KeyPool", "JSON exception");
            // A null result makes saveKeyPool skip the write, so the previous file stays in place.
            poolObj = null;
        }
        return poolObj;
    }

    private synchronized void readKeyPool() {
        JSONObject jsonObj = null;
        try {
            jsonObj = FileUtils.readOrgJSONObjectFromFile(mContext, "keypool");
        } catch (FileNotFoundException e) {
            // A first run ends up here; the pool stays empty and fillPool generates it.
            com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger.logError("KeyPool", "No key pool exists yet. Creating new key pool.");
        } catch (Exception e) {
            com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger.logErrorWithThrowable(e, "KeyPool", "Error reading key pool");
        }

        if (jsonObj != null) {
            loadKeyPool(jsonObj);
        }
    }

    private synchronized void saveKeyPool(JSONObject jsonObj) {
        // Write errors are only logged, so the pool in memory can differ from the file until the
        // next save succeeds.
        if (jsonObj != null) {
            try {
                FileUtils.writeJSONObjectToFile(mContext, "keypool", jsonObj);
            } catch (Exception ex) {
                com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger.logErrorWithThrowable(ex, "KeyPool", "Error writing key pool");
            }
        }
    }

    public synchronized void fillPool() {
        // modified holds only the result of the last generation, so the save depends on the final
        // generation succeeding.
        boolean modified = false;
        // The 2048-bit pairs are generated before the 1024-bit ones, and each loop runs until its
        // list holds four aliases.
        while (aliases2048.size() < 4) {
            modified = generateKey2048();
        }
        while (aliases1024.size() < 4) {
            modified = generateKey1024();
        }
        if (modified) {
            saveKeyPool(serializeKeyPool());
        }
    }
}
