/*
 * Keeps a pool of pre-generated key pairs, up to four of 1024 bits and four of 2048 bits, so
 * callers get a pair without waiting for generation. getInstance(Context) builds the single
 * instance, which loads the pool saved in an encrypted file and then tops it up.
 * getKeyPairWithLength hands out the oldest pair of that size, removes it from the pool and starts
 * a background task that refills the pool. Pairs live in keyMap under an alias that encodes their
 * bit length, and one alias list per length gives the order in which they are handed out. Each
 * removal, and each fill that adds a pair, rewrites the whole pool to the encrypted file.
 */
package com.solrator.identityGuard.mobilesc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.solrator.identityGuard.mobile.crypto.android.EncryptedFileStore;
import com.solrator.identityGuard.mobilesc.model.KeyProvider;
import com.solrator.identityGuard.mobilesc.util.Base64Codec;
import com.solrator.identityGuard.mobilesc.util.Logger;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyPool
{
    /**
     * Set by the first getInstance(Context) call and never replaced afterwards.
     */
    private static KeyPool sInstance;
    /**
     * Aliases of stored 1024-bit pairs in the order they were added; index 0 is the next one
     * handed out.
     */
    private List<String> b1024Aliases;
    private List<String> b2048Aliases;
    /**
     * Holds the pairs of both lengths by alias; toJson writes exactly this map.
     */
    private Map<String, KeyPair> keyMap;
    private Context mContext;

    // obfuscated strings
    private static final String[] strings = {
        decryptString(xor("")), decryptString(xor("")), decryptString(xor("")),
        decryptString(xor("")), decryptString(xor("")), decryptString(xor("")),
        decryptString(xor("")), decryptString(xor("")), decryptString(xor("")),
        decryptString(xor("")), decryptString(xor("")), decryptString(xor("")),
        decryptString(xor("")), decryptString(xor("")), decryptString(xor(""))
    };
    
    /**
     * Deletes each listed alias through deleteKeyPair, so the encrypted file is rewritten once per
     * alias. When both lists are already empty, nothing is saved. The empty collections assigned
     * at the end are not written to the file.
     */
    public synchronized void cleanKeyPool()
    {
       boolean debug = SmartCredentialMainActivity.debugMode;
       // iterate over copies, deleteKeyPair removes from the lists
       Iterator<String> aliasIterator = new ArrayList<String>(this.b1024Aliases).iterator();
       do
       {
          if (!aliasIterator.hasNext())
             break;
          deleteKeyPair(aliasIterator.next());
       } while (debug != true);
       
       aliasIterator = new ArrayList<String>(this.b2048Aliases).iterator();
       do
       {
          if (!aliasIterator.hasNext())
             break;
          deleteKeyPair(aliasIterator.next());
       } while (debug != true);
       
       this.b1024Aliases = new ArrayList<String>();
       this.b2048Aliases = new ArrayList<String>();
       this.keyMap = new ConcurrentHashMap<String, KeyPair>();
    }

    /**
     * Reads the pair before deleteKeyPair drops it, so the caller receives the only remaining
     * reference. Returns null when no 1024-bit pair is pooled, and then starts no refill.
     */
    private synchronized KeyPair getRsa1024KeyPair()
    {
        KeyPair kp = null;
        List<String> aliases = this.b1024Aliases;
        if ((aliases != null) && (aliases.size() > 0))
        {
            String alias = aliases.get(0);
            kp = this.keyMap.get(alias);
            deleteKeyPair(alias);
            // Runs fillKeyPool off the calling thread, so the pool grows back to four pairs of
            // each size after this call returns.
            new KeyPoolFillTask(this.mContext).execute();
        }
        return kp;
    }
    
    private synchronized KeyPair getRsa2048KeyPair()
    {
        KeyPair kp = null;
        List<String> aliases = this.b2048Aliases;
        if ((aliases != null) && (aliases.size() > 0))
        {
            String alias = aliases.get(0);
            kp = this.keyMap.get(alias);
            deleteKeyPair(alias);
            new KeyPoolFillTask(this.mContext).execute();
        }
        return kp;
    }

    /**
     * Loads the saved pool and then fills it. An empty or unreadable file means up to eight pairs
     * are generated on the thread that first calls getInstance(Context).
     */
    private KeyPool(Context c)
    {
        this.mContext = c;
        this.b1024Aliases = new ArrayList<String>();
        this.b2048Aliases = new ArrayList<String>();
        this.keyMap = new ConcurrentHashMap<String, KeyPair>();
        initializeLists();
    }
    
    @SuppressLint({"NewApi"})
    private synchronized boolean createRsa1024KeyPair()
    {
        boolean success = true;
        // The alias is chosen before generation and depends on which indices the list holds right
        // now.
        String alias = getAlias(1024);
        try {
            KeyPairGenerator pairGen = KeyPairGenerator.getInstance(strings[2]);
            pairGen.initialize(1024);
            KeyPair kp = pairGen.generateKeyPair();
            // The map and the list are updated together but not saved here; fillKeyPool saves once
            // after its loops.
            this.keyMap.put(alias, kp);
            this.b1024Aliases.add(alias);
        }
        catch (NoSuchAlgorithmException e)
        {
           success = false;
        }
        return success;
    }
    
    @SuppressLint({"NewApi"})
    private synchronized boolean createRsa2048KeyPair()
    {
       boolean success = true;
       String alias = getAlias(2048);
       try {
          KeyPairGenerator pairGen = KeyPairGenerator.getInstance(strings[2]);
          pairGen.initialize(2048);
          
          KeyPair kp = pairGen.generateKeyPair();
          this.keyMap.put(alias, kp);
          this.b2048Aliases.add(alias);
       }
       catch (NoSuchAlgorithmException e)
       {
          success = false;
       }
       return success;
    }
    
    /**
     * Removes the alias from the map and from the list of its size, then saves the whole remaining
     * pool. An alias absent from both collections still triggers a save.
     */
    private synchronized void deleteKeyPair(String alias)
    {
       this.keyMap.remove(alias);
       String rsa1024 = Integer.valueOf(1024).toString();
       
       // An alias counts as 1024-bit when it contains the text 1024; every other alias is removed
       // from the 2048 list.
       if (alias.contains(rsa1024))
       {
          this.b1024Aliases.remove(alias);
          if (SmartCredentialMainActivity.debugMode)
             this.b2048Aliases.remove(alias);
       }
       else
          this.b2048Aliases.remove(alias);
       
       save(toJson());
    }
    
    /**
     * Returns the prefix, the length and the lowest index from 0 to 3 that is not in that length's
     * list. Example: with 2048 aliases for indices 0 and 1 present, the result ends in 20482. When
     * all four indices are taken, the index falls back to 0.
     */
    private synchronized String getAlias(int length)
    {
       boolean debug = SmartCredentialMainActivity.debugMode;
       // first free index 0..3 for this key length, 0 if all are taken
       int number = 0;
       if (length == 1024)
       {
          for (int i = 0; i < 4; i++)
          {
             String alias = strings[14]+length+""+i;
             if (!this.b1024Aliases.contains(alias))
             {
                number = i;
                break;
             }
             if (debug == true)
                break;
          }
       }
       else
       {
          for (int i = 0; i < 4; i++)
          {
             String alias = strings[14]+length+""+i;
             if (!this.b2048Aliases.contains(alias))
             {
                number = i;
                break;
             }
             if (debug == true)
                break;
          }
       }
       return strings[14]+length+""+number;
    }
    
    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static KeyPool getInstance()
    {
        return sInstance;
    }
    
    /**
     * The context is captured only on the first call; contexts passed later are ignored.
     */
    public static KeyPool getInstance(Context c)
    {
       if (sInstance == null)
          sInstance = new KeyPool(c);
       return sInstance;
    }
    
    private void initializeLists()
    {
        readKeyPoolFromFile();
        fillKeyPool();
    }
    
    /**
     * Without a key from KeyProvider the file is not read at all. A missing file is logged as
     * information only. In both cases the pool stays empty and fillKeyPool generates every pair.
     */
    private synchronized void readKeyPoolFromFile()
    {
       SecretKey key = null;
       JSONObject json = null;
       try
       {
          KeyProvider.initialize(this.mContext);
          KeyProvider prov = KeyProvider.getInstance();
          key = prov.getKey();
       }
       catch (Exception e)
       {
          Logger.error(strings[4], e);
       }
       if (key != null)
       {
          try
          {
             json = EncryptedFileStore.read(this.mContext, strings[1], key);
          }
          catch (FileNotFoundException fnfe)
          {
             Logger.info(strings[3]);
          }
          catch (Exception e)
          {
             Logger.error(strings[5], e);
          }
       }
       // A null result from the read or a failed read leaves the collections built by the
       // constructor untouched.
       if (json != null)
          restoreFromJson(json);
    }
    
    /**
     * Replaces all state with fresh collections before parsing, so only pairs restored from this
     * JSON remain.
     */
    private synchronized void restoreFromJson(JSONObject json)
    {
       boolean debug = SmartCredentialMainActivity.debugMode;
       if (json != null)
       {
          int length = 0;
          // If the JSON array is missing or malformed, the JSONException stops parsing, and the
          // pairs already restored are kept.
          this.keyMap = new ConcurrentHashMap<String, KeyPair>();
          this.b1024Aliases = new ArrayList<String>();
          this.b2048Aliases = new ArrayList<String>();
          
          try
          {
             JSONArray pool = json.getJSONArray(strings[10]);
             length = pool.length();
             for (int i = 0; i < length; i++)
             {
                JSONObject jsonObject = pool.getJSONObject(i);
                String alias = jsonObject.getString(strings[8]);
                String publicKeyKey = jsonObject.getString(strings[6]);
                String privateKeyKey = jsonObject.getString(strings[9]);
                // Keys are stored as Base64 text: PKCS#8 for the private key and X.509 for the
                // public key. An entry that fails to decode is logged and skipped, and the rest
                // are still read.
                try
                {
                   KeyFactory keyFact = KeyFactory.getInstance(strings[2]);
                   PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(Base64Codec.decode(privateKeyKey));
                   PrivateKey privateKey = keyFact.generatePrivate(privateKeySpec);
                   X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64Codec.decode(publicKeyKey));
                   PublicKey publicKey = keyFact.generatePublic(publicKeySpec);
                   KeyPair kp = new KeyPair(publicKey, privateKey);
                   this.keyMap.put(alias, kp);
                   String rsa1024 = Integer.valueOf(1024).toString();
                   String rsa2048 = Integer.valueOf(2048).toString();
                   // An alias that contains neither length is put in the map but in no list, so it
                   // is saved again but never handed out.
                   if (alias.contains(rsa1024))
                   {
                      this.b1024Aliases.add(alias);
                      if (debug == true && alias.contains(rsa2048))
                         this.b2048Aliases.add(alias);
                   }
                   else if (alias.contains(rsa2048))
                      this.b2048Aliases.add(alias);
                }
                catch (Exception e)
                {
                   Logger.info(strings[13]+alias+strings[11]+e.toString());
                }
                if (debug == true)
                   return;
             }
          }
          catch (JSONException e)
          {
             Logger.error(strings[12], e);
          }
       }
    }
    
    /**
     * The file name and the key match readKeyPoolFromFile, so the next start reads back what is
     * written here. Failures are only logged.
     */
    private synchronized void save(com.solrator.identityGuard.mobilesc.sdk.json.JSONObject json)
    {
       if (json != null)
       {
          try
          {
             KeyProvider.initialize(this.mContext);
             KeyProvider kp = KeyProvider.getInstance();
             EncryptedFileStore.write(this.mContext, strings[1], kp.getKey(), json);
          }
          catch (Exception e)
          {
             Logger.error(strings[0], e);
          }
       }
    }
    
    /**
     * Builds one object per map entry with the alias and the Base64 public and private encodings,
     * all under a single array. This writer uses the sdk JSON classes, while restoreFromJson reads
     * with org.json.
     */
    private synchronized com.solrator.identityGuard.mobilesc.sdk.json.JSONObject toJson()
    {
       boolean debug = SmartCredentialMainActivity.debugMode;
       com.solrator.identityGuard.mobilesc.sdk.json.JSONObject jsonPool = new com.solrator.identityGuard.mobilesc.sdk.json.JSONObject();
       com.solrator.identityGuard.mobilesc.sdk.json.JSONArray jsonArray = new com.solrator.identityGuard.mobilesc.sdk.json.JSONArray();
       
       try
       {
          Set<Map.Entry<String, KeyPair>> entrys = this.keyMap.entrySet();
          for (Map.Entry<String, KeyPair> entry : entrys)
          {
             KeyPair kp = entry.getValue();
             com.solrator.identityGuard.mobilesc.sdk.json.JSONObject jsonKeyPair = new com.solrator.identityGuard.mobilesc.sdk.json.JSONObject();
             jsonKeyPair.put(strings[8], entry.getKey());
             jsonKeyPair.put(strings[6], Base64Codec.encode(kp.getPublic().getEncoded()));
             jsonKeyPair.put(strings[9], Base64Codec.encode(kp.getPrivate().getEncoded()));
             jsonArray.put(jsonKeyPair);
             if (debug == true)
                break;
          }
          jsonPool.put(strings[10], jsonArray);
       }
       catch (com.solrator.identityGuard.mobilesc.sdk.json.JSONException e)
       {
          Logger.warn(strings[7], e);
          // A null result makes save skip the write, so the previous file stays in place.
          jsonPool = null;
       }
       return jsonPool;
    }
    
    /**
     * Not synchronized itself; each create call locks the instance, so handouts can interleave
     * between generations. The 2048-bit loop runs before the 1024-bit loop.
     */
    public void fillKeyPool()
    {
       boolean debug = SmartCredentialMainActivity.debugMode;
       boolean items_added = false;
       
       while (this.b2048Aliases.size() < 4)
       {
          items_added = createRsa2048KeyPair();
          if (debug == true)
             break;
       }
       while (this.b1024Aliases.size() < 4)
       {
          items_added = createRsa1024KeyPair();
          if (debug == true)
             break;
       }
       // items_added holds only the result of the last creation. When both lists were already
       // full, nothing is written.
       if (items_added)
          save(toJson());
    }

    
    /**
     * Any length other than 1024 or 2048 returns null without touching the pool.
     */
    public synchronized KeyPair getKeyPairWithLength(int keyLength)
    {
        KeyPair kp = null;
        if (keyLength == 1024)
          kp = getRsa1024KeyPair();
        else if (keyLength == 2048)
          kp = getRsa2048KeyPair();
        return kp;
    }
    
    /**
     * Counts the pairs ready to hand out, not the pairs still being generated by a fill task.
     */
    public synchronized int getNumberOfRsa1024KeyPairs()
    {
       int size = 0;
       if (this.b1024Aliases != null)
             size = this.b1024Aliases.size();
       return size;
    }
    
    public synchronized int getNumberOfRsa2048KeyPairs()
    {
       int size = 0;
       if (this.b2048Aliases != null)
             size = this.b2048Aliases.size();
       return size;
    }
    
    /**
     * XORs each character in place with a mask picked by its position modulo 5, then returns the
     * interned string.
     */
    private static String decryptString(char[] chars)
    {
       int i = 0;
       int j = chars.length;
       char c;
       while (j > i)
       {
          c = chars[i];
          switch (i % 5)
          {
          case 0:
             c = (char) (c ^ 0x65);
             break;
          case 1:
             c = (char) (c ^ 0x6D);
             break;
          case 2:
             c = (char) (c ^ 0x66);
             break;
          case 3:
             c = (char) (c ^ 0x17);
             break;
          default:
             c = (char) (c ^ 0x8);
             break;
          }
          
          chars[i] = c;
          i++;
       }
       return new String(chars).intern();
    }
    
    /**
     * A one-character input has that character XORed with 0x8; longer input is returned as its
     * unchanged characters.
     */
    private static char[] xor(String strngIn)
    {
       char[] chars = strngIn.toCharArray();
       int i = 1;
       if (chars.length < (i + 1))
          chars[0] = (char) (chars[0] ^ 0x8);
       return chars;
    }
    
  
  /**
   * Static, so the task holds only a context and no KeyPool; it reaches the pool through the
   * singleton.
   */
  private static class KeyPoolFillTask extends AsyncTask<Void, Void, Void>
  {
    private Context mContext;
    
  
    KeyPoolFillTask(Context context)
    {
      this.mContext = context;
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
      KeyPool.getInstance(this.mContext).fillKeyPool();
      return null;
    }
  }
}
