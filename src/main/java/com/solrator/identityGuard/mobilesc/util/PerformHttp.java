package com.solrator.identityGuard.mobilesc.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs one HTTP GET when constructed and keeps the status code and the response body stream for
 * a subclass to read in process(). cleanup() closes the connection.
 */
public abstract class PerformHttp {

    /**
     * The response body. Null when the server sent none.
     */
    Entity entity;
    int responseCode;
    private final HttpURLConnection connection;

    PerformHttp(String url, boolean autoFollowRedirects, Map<String, String> headers) throws Exception {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(autoFollowRedirects);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        responseCode = connection.getResponseCode();
        // Error responses carry their body on the error stream.
        InputStream content = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream() : connection.getInputStream();
        if (content != null) {
            entity = new Entity(content);
        }
    }

    abstract boolean process() throws Exception;

    public void cleanup() {
        connection.disconnect();
    }

    static class Entity {
        private final InputStream content;

        Entity(InputStream content) {
            this.content = content;
        }

        InputStream getContent() {
            return content;
        }
    }
}
