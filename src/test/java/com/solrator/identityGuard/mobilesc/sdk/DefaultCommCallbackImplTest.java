/*
 * Each test builds a request for the default link, posts it to the server started before it, and
 * checks what the handler recorded on the server side and what came back in the CommResult. The
 * handler and the tests share the received map and cookie field: the handler fills them on the
 * server's thread, and each test reads them once post returns.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.identityGuard.mobilesc.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The default server link against an HTTPS server on loopback whose certificate the device trusts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DefaultCommCallbackImplTest {

    /**
     * Started fresh before each test on a free loopback port and stopped after it.
     */
    private HttpsServer server;
    /**
     * The process-wide default factory as it was before the test, put back in stopServer so later
     * tests do not keep the loopback-only trust.
     */
    private SSLSocketFactory platformFactory;
    /**
     * Decoded form fields of the last request; a TreeMap, so the order in which the fields arrive
     * does not matter.
     */
    private final Map<String, String> received = new TreeMap<>();
    /**
     * Cookie header of the last request, or null when the client sent none.
     */
    private String receivedCookie;

    @Before
    public void startServer() throws Exception {
        ThreadLogger.setTag("test");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("loopback.p12")) {
            keys.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "loopback".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        // load(null, null) creates an empty store, which must be done before an entry can be
        // added; the store then holds only the server's own certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("loopback", keys.getCertificate("loopback"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext deviceContext = SSLContext.getInstance("TLS");
        deviceContext.init(null, tmf.getTrustManagers(), null);
        platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // From here on, HttpsURLConnection connections accept the loopback server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceContext.getSocketFactory());

        // Port 0 lets the system pick a free port; request() reads the chosen port back from the
        // server address.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/txnpoll", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                // The limit of 2 keeps any '=' after the first inside the value; decoding then
                // restores characters the client encoded, so "token with spaces&=" only arrives
                // whole if the client encoded the form.
                String[] nv = pair.split("=", 2);
                received.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
            }
            receivedCookie = exchange.getRequestHeaders().getFirst("Cookie");
            // Only cmd=poll gets 200 and a transaction id; any other command, such as "enroll",
            // gets 400 with an error body.
            boolean ok = "poll".equals(received.get("cmd"));
            byte[] body = (ok ? "{\"txnid\":\"T1\"}" : "{\"status\":\"UNSUPPORTED_VERSION\",\"apiversions\":\"4,5\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // Every reply sets a route cookie, so a test can check that the client keeps cookies
            // the server adds alongside the ones it sent.
            exchange.getResponseHeaders().add("Set-Cookie", "route=r2; Path=/; Secure");
            // The body length must be given before writing; a fixed length makes the client read
            // exactly these bytes.
            exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
    }

    /**
     * cookies may be null, as in the error and unreachable tests; the URL built from host:port has
     * to end at the /txnpoll context registered in startServer.
     */
    private CommRequest request(String cmd, Hashtable<String, String> cookies) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("cmd", cmd);
        params.put("deviceid", "token with spaces&=");
        CommRequest request = new CommRequest();
        request.setParameters(params);
        request.setUrl(SmartCredentialProvider.toTxnPollUrl("localhost:" + server.getAddress().getPort()));
        request.setTimeout(10000);
        request.setCookies(cookies);
        return request;
    }

    /**
     * Sends JSESSIONID=s1 and expects the server to see exactly that header; the result then holds
     * s1 and the route value r2 from Set-Cookie, without its Path and Secure attributes.
     */
    @Test
    public void postsTheFormOverHttpsAndCarriesTheSessionCookies() throws Exception {
        Hashtable<String, String> cookies = new Hashtable<>();
        cookies.put("JSESSIONID", "s1");

        CommResult result = DefaultCommCallbackImpl.getInstance(null).post(request("poll", cookies));

        assertEquals(200, result.getResponseCode());
        assertEquals("{\"txnid\":\"T1\"}", new String(result.getData(), StandardCharsets.UTF_8));
        assertEquals("token with spaces&=", received.get("deviceid"));
        assertEquals("JSESSIONID=s1", receivedCookie);
        assertEquals("s1", result.getCookies().get("JSESSIONID"));
        assertEquals("r2", result.getCookies().get("route"));
    }

    @Test
    public void returnsAnErrorReplyWithItsBody() throws Exception {
        // A 400 reply does not throw; the result carries the status and the server's error body
        // unchanged.
        CommResult result = DefaultCommCallbackImpl.getInstance(null).post(request("enroll", null));

        assertEquals(400, result.getResponseCode());
        assertEquals("{\"status\":\"UNSUPPORTED_VERSION\",\"apiversions\":\"4,5\"}", new String(result.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void anUnreachableServerIsAConnectionFailure() throws Exception {
        // Binding port 0 and closing the socket yields a port that nothing listens on, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CommRequest request = request("poll", null);
        request.setUrl("https://localhost:" + closedPort + "/txnpoll");
        try {
            DefaultCommCallbackImpl.getInstance(null).post(request);
            fail("posted to a closed port");
        } catch (ConnectionFailedException expected) {
        }
    }
}
