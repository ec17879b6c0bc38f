// Stand-in for the face SDK's licence activation web service (an .asmx SOAP 1.1 service with one operation,
// GetLicense(activationKey, hostid)), which is not reachable here. It holds no activation keys, so it always
// refuses: a malformed key or host id gets its format error, any other key InvalidActivationkey; another
// operation gets a SOAP Fault. It listens on a free loopback port; pass url() to LicenseActivator.setURL.
package com.solrator.identityGuard.mobilesc.stubs.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class LicenseServerStandIn implements AutoCloseable {
    public static final String NAMESPACE = "http://tempuri.org/";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PATH = "/v3.0/LicenseMobileService.asmx";
    // LicenseActivationResult codes
    private static final int INVALID_ACTIVATION_KEY_FORMAT = -1;
    private static final int INVALID_HOST_ID_FORMAT = -2;
    private static final int INVALID_ACTIVATION_KEY = -3;

    private final HttpServer server;

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    public static LicenseServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        LicenseServerStandIn standIn = new LicenseServerStandIn(server);
        server.createContext(PATH, standIn::handle);
        server.start();
        return standIn;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            if (!"POST".equals(exchange.getRequestMethod()) || action == null) {
                reply(exchange, 405, "");
                return;
            }
            Document request;
            try (InputStream in = exchange.getRequestBody()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                request = factory.newDocumentBuilder().parse(in);
            } catch (Exception e) {
                reply(exchange, 500, fault("soap:Client", "Malformed request: " + e.getMessage()));
                return;
            }
            if (!action.replace("\"", "").equals(NAMESPACE + "GetLicense")
                    || request.getElementsByTagNameNS(NAMESPACE, "GetLicense").getLength() != 1) {
                reply(exchange, 500, fault("soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + action));
                return;
            }
            String key = text(request.getElementsByTagNameNS(NAMESPACE, "activationKey"));
            String hostId = text(request.getElementsByTagNameNS(NAMESPACE, "hostid"));
            int code = key == null || key.trim().isEmpty() ? INVALID_ACTIVATION_KEY_FORMAT
                    : hostId == null || hostId.trim().isEmpty() ? INVALID_HOST_ID_FORMAT
                    : INVALID_ACTIVATION_KEY;
            reply(exchange, 200, envelope("<GetLicenseResponse xmlns=\"" + NAMESPACE + "\"><GetLicenseResult><ResultCode>"
                    + code + "</ResultCode></GetLicenseResult></GetLicenseResponse>"));
        } finally {
            exchange.close();
        }
    }

    private static String text(NodeList nodes) {
        Node node = nodes.getLength() == 1 ? nodes.item(0) : null;
        return node == null ? null : node.getTextContent();
    }

    private static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
