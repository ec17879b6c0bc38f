/*
 * Stand-in for org.conscrypt.OpenSSLCipher: only the static member "a" that sdk/json/JSONObject
 * reads and toggles; no served conscrypt release has it.
 */
package org.conscrypt;

public class OpenSSLCipher {

    public static boolean a;
}
