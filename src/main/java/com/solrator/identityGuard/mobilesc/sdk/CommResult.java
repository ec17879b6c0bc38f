package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Hashtable;

/**
 * A reply of the identity server: the HTTP status code, the body (empty when there was none)
 * and the cookies to send with the next request of the same exchange.
 */
public class CommResult {

    private final int responseCode;
    private final byte[] data;
    private final Hashtable<String, String> cookies;

    public CommResult(int responseCode, byte[] data, Hashtable<String, String> cookies) {
        this.responseCode = responseCode;
        this.data = data;
        this.cookies = cookies;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getData() {
        return data;
    }

    public Hashtable<String, String> getCookies() {
        return cookies;
    }
}
