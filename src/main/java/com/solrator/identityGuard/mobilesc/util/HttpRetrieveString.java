package com.solrator.identityGuard.mobilesc.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Retrieves a response body, capped at maximumResponseSize bytes, as UTF-8 text.
 */
public class HttpRetrieveString extends HttpRetrieveBytes {

    public HttpRetrieveString(String url, boolean autoFollowRedirects,
                              int maximumResponseSize,
                              Map<String, String> headers)
            throws Exception {
        super(url, autoFollowRedirects, maximumResponseSize, headers);
    }

    /**
     * Null when process() has not kept a body.
     */
    public String getString() {
        byte[] bytes = getBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
