/*
 * Sends requests to the identity server over HttpURLConnection, one connection per call, and
 * returns the status, body and cookies as a CommResult. getInstance keeps one shared instance, and
 * every HTTPS request made through it reuses its TlsSocketFactory. post writes the cookie header
 * and the form, reads the reply, then merges the Set-Cookie values into a copy of the request
 * cookies. encodeForm builds the body and readAll reads the reply.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts each request as an HTML form (UTF-8) with HttpURLConnection; HTTPS connections go
 * through TlsSocketFactory. The reply's code and body are returned for any status, so callers can
 * read the server's error status. A reply's cookies are the request's cookies updated by the
 * reply's Set-Cookie headers, so a session cookie set once stays with the whole exchange.
 */
public class DefaultCommCallbackImpl implements CommCallback {

    private static final String TAG = "DefaultCommCallbackImpl";
    private static DefaultCommCallbackImpl instance;

    private final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory();

    /**
     * The context is not used; the first call creates the instance and later calls return that
     * same instance.
     */
    public static synchronized CommCallback getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultCommCallbackImpl();
        }
        return instance;
    }

    @Override
    public CommResult post(CommRequest request) throws IdentityGuardSCException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(tlsSocketFactory);
            }
            connection.setRequestMethod("POST");
            // The request timeout, in milliseconds, bounds both connecting and each read; with
            // HttpURLConnection a value of zero means no limit.
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // A copy, so the caller's table is never changed; it starts as the request cookies and
            // later takes the reply's Set-Cookie values.
            Hashtable<String, String> cookies = new Hashtable<String, String>();
            if (request.getCookies() != null) {
                cookies.putAll(request.getCookies());
            }
            if (!cookies.isEmpty()) {
                StringBuilder cookieHeader = new StringBuilder();
                // Hashtable order is unspecified, so cookies go out in no fixed order, joined as
                // name=value; name=value.
                for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                    if (cookieHeader.length() > 0) {
                        cookieHeader.append("; ");
                    }
                    cookieHeader.append(cookie.getKey()).append('=').append(cookie.getValue());
                }
                connection.setRequestProperty("Cookie", cookieHeader.toString());
            }

            byte[] form = encodeForm(request.getParameters()).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }

            int responseCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so the caller still gets
            // the server's error body; a null error stream becomes an empty body in readAll.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = readAll(in);

            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // getHeaderFields has a null key for the status line; equalsIgnoreCase(null) is
                // false, so that entry is skipped along with the other headers.
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                for (String setCookie : header.getValue()) {
                    // Keeps the part before the first ';' and drops the attributes, e.g. "SID=abc;
                    // Path=/" gives name SID and value abc; a later cookie with the same name
                    // replaces the earlier one.
                    String pair = setCookie.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    // eq > 0 skips pairs that have no '=' or an empty name, such as "=x".
                    if (eq > 0) {
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            return new CommResult(responseCode, data, cookies);
        } catch (IOException e) {
            ThreadLogger.logErrorWithThrowable(e, TAG, "Could not reach the server");
            throw new ConnectionFailedException("Could not reach the server: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null parameters give an empty body; URLEncoder turns spaces into '+', so {a="x y"} gives
     * a=x+y.
     */
    private static String encodeForm(Hashtable<String, String> parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        }
    }
}
