// Stands in for the detection cloud's certificate server (ZIAPClientConnection's CERT_SERVER,
// https://certs.vendor.example:443), from which the engine, through
// com.prinevia.zips.ZIAPClientConnection.downloadCert, fetches the certificate of a host it does
// not know yet: an HTTPS server on this machine (LocalServer) that answers from the certificates in
// stubs/servers/certs/, one PEM file named <CN>.crt each.
package stubs.servers;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;

/**
 * GET /&lt;selector&gt;/public answers 200 and the PEM certificate stubs/servers/certs/&lt;selector&gt;.crt,
 * or 404 and a plain-text page when there is none; another method answers 405.
 */
public final class CertServer {
    private static final File CERTS = new File(LocalServer.DIR, "certs");

    private CertServer() {
    }

    public static HttpsServer start() throws Exception {
        HttpsServer server = LocalServer.start();
        server.createContext("/", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                LocalServer.reply(exchange, 405, "application/x-pem-file", new byte[0]);
                return;
            }
            String[] parts = exchange.getRequestURI().getPath().split("/");
            File cert = new File(CERTS, (parts.length == 3 ? parts[1] : "") + ".crt");
            if (parts.length != 3 || parts[1].isEmpty() || !"public".equals(parts[2]) || !cert.isFile()) {
                LocalServer.reply(exchange, 404, "text/plain", "No such certificate".getBytes("UTF-8"));
                return;
            }
            LocalServer.reply(exchange, 200, "application/x-pem-file", Files.readAllBytes(cert.toPath()));
        });
        return server;
    }

    /** The server's address as the cert server setting holds it: scheme, host and port, no path. */
    public static String url(HttpsServer server) {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }
}
