/*
 * Reads an HTTP response body into a byte array in 1 KB chunks, enforcing an optional size cap,
 * and reports success only for status 200; getBytes then returns the body.
 */
package com.solrator.identityGuard.mobilesc.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class HttpRetrieveBytes extends PerformHttp {

    int maximumResponseSize;
    byte[] buffer;

    HttpRetrieveBytes(String url, boolean autoFollowRedirects,
                      int maximumResponseSize,
                      Map<String, String> headers)
            throws Exception {
        super(url, autoFollowRedirects, headers);
        this.maximumResponseSize = maximumResponseSize;
    }

    @Override
    boolean process() throws Exception {
        if (null == entity)
            return false;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = entity.getContent();
        byte chunk[] = new byte[1024];
        int read;
        while ((read = in.read(chunk)) != -1) {
            out.write(chunk, 0, read);
            // A negative cap means no limit; with a cap of 1500 and full chunks, the second chunk
            // brings the size to 2048 and reading stops, leaving buffer null.
            if ((maximumResponseSize >= 0) &&
                    (out.size() > maximumResponseSize)) {
                return false;
            }
        }

        buffer = out.toByteArray();

        // The body is kept even for a status other than 200, but process then returns false.
        if (responseCode == HttpURLConnection.HTTP_OK)
            return true;

        return false;
    }

    byte[] getBytes() {
        return buffer;
    }
}
