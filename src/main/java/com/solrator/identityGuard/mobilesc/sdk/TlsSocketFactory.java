/*
 * Wraps the platform's default HTTPS socket factory so that each SSL socket it creates has
 * narrowed protocol and cipher-suite lists. Each createSocket overload delegates to
 * HttpsURLConnection.getDefaultSSLSocketFactory() and then calls applyTlsSettings before returning
 * the socket. That method takes the override arrays when they are non-empty, or the built-in
 * arrays otherwise, keeps only the entries the platform supports, and enables them. Protocol
 * support is probed with a throwaway socket on every call. Cipher support comes from the default
 * factory's supported list. The override arrays are static, so they are shared by every instance.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Overrides {@link HttpsURLConnection} required SSLSocket creation with one that can adhere to the desired TLS settings.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private static final String TAG = "y";

    /**
     * Default protocol list, used while protocolOverrides is empty; any entry the platform lacks
     * is dropped before it is enabled.
     */
    public final static String[] TLS_PROTOCOLS = { "TLSv1.2", "TLSv1.3" };
    /**
     * Default cipher list; retainAll keeps this order, so the suites that survive are enabled in
     * the order written here.
     */
    public final static String[] TLS_CIPHER_SUITES = {
        "TLS_AES_128_GCM_SHA256",
        "TLS_AES_256_GCM_SHA384",
        "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384"
    };

    /**
     * Example: with no overrides on a platform that supports TLSv1.2 but not TLSv1.3, the socket
     * ends up with exactly {TLSv1.2}, and the debug log shows a count of 1.
     */
    private void applyTlsSettings(SSLSocket socket) throws IOException{

        // The protocol lookup opens and closes a probe socket, so an IOException from the probe
        // aborts socket creation here.
        socket.setEnabledProtocols(retainSupportedProtocols(getProtocols()));
        socket.setEnabledCipherSuites(retainSupportedCiphers(getCipherSuites()));

        // Logs what the socket reports back after the set calls rather than the requested lists,
        // so the output reflects what was actually applied.
        ThreadLogger.logDebugArgs(TAG, "Enabled {} TLS protocols: {}", socket.getEnabledProtocols().length, String.join(", ", socket.getEnabledProtocols()));
        ThreadLogger.logDebugArgs(TAG, "Enabled {} TLS ciphers: {}", socket.getEnabledCipherSuites().length, String.join(", ", socket.getEnabledCipherSuites()));
    }

    // When non-empty, these replace the default protocol and cipher lists
    private static String []protocolOverrides = new String[0];
    private static String []cipherOverrides = new String[0];

    /**
     * Returns the stored array itself, not a copy, so a caller who writes into the result changes
     * the list used for later sockets.
     */
    public static String[] getCipherSuites(){
        return cipherOverrides.length > 0 ? cipherOverrides : TLS_CIPHER_SUITES;
    }

    /**
     * Intersects the requested suites with those the default factory supports and keeps the
     * requested order; duplicates in the input survive. Example: requesting {A, B, C} when only C
     * and A are supported yields {A, C}.
     */
    private static String[] retainSupportedCiphers(String[] enabledCiphers){
        List<String> cipherList = new ArrayList<>(Arrays.asList(enabledCiphers));
        List<String> supportedCiphers = new ArrayList<>(Arrays.asList(HttpsURLConnection.getDefaultSSLSocketFactory().getSupportedCipherSuites()));
        cipherList.retainAll(supportedCiphers);
        return cipherList.toArray(new String[0]);
    }

    public static String[] getProtocols(){
        // Uses the opposite test from getCipherSuites, with the same effect: a non-empty override
        // wins.
        return protocolOverrides.length == 0 ? TLS_PROTOCOLS : protocolOverrides;
    }

    /**
     * The probe socket is unconnected and exists only to read getSupportedProtocols(); the finally
     * block closes it even if that read throws.
     */
    private static String[] retainSupportedProtocols(String[] enabledProtocols) throws IOException {
        //getDefaultSSLSocketFactory() returns the socket factory configured within the HttpsURLConnection
        SSLSocket sock = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();

        List<String> supportedProtocols;
        try {
            supportedProtocols = new ArrayList<>(Arrays.asList(sock.getSupportedProtocols()));
        } finally {
            sock.close();
        }

        List<String> protocolsList = new ArrayList<>(Arrays.asList(enabledProtocols));
        protocolsList.retainAll(supportedProtocols);

        return protocolsList.toArray(new String[0]);
    }

    /**
     * Reports the platform defaults, not the narrowed lists that createSocket applies.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return HttpsURLConnection.getDefaultSSLSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return HttpsURLConnection.getDefaultSSLSocketFactory().getSupportedCipherSuites();
    }

    /**
     * Layered form over an already connected socket; autoClose is passed through, so when it is
     * true, closing the SSL socket also closes the wrapped one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, autoClose);
        applyTlsSettings(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);
        applyTlsSettings(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port, localHost, localPort);
        applyTlsSettings(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);
        applyTlsSettings(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(address, port, localAddress, localPort);
        applyTlsSettings(sslSocket);
        return sslSocket;
    }

    /**
     * The socket is still unconnected, but the enabled lists are set now and stay in effect for
     * the handshake after a later connect.
     */
    @Override
    public Socket createSocket() throws IOException {
        SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
        applyTlsSettings(sslSocket);
        return sslSocket;
    }
}
