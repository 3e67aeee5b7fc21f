package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.UrlStore;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import stubs.libzcloud.ShadowZcloud;
import stubs.servers.CertServer;
import stubs.servers.LocalServer;
import stubs.servers.SdkTrust;
import stubs.servers.SiteInsightServer;

/**
 * The network calls the engine makes through ZIAPClientConnection, made as the engine makes them,
 * to the Site Insight server's and the certificate server's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ZIAPClientConnectionTest {
    /**
     * Headers go to the engine as whole "Name: value" lines.
     */
    private static final String[] HEADERS = {"Content-Type: application/json", "Authorization: Token session-token"};
    /**
     * These are the integer codes the engine passes for the scheme and the method.
     */
    private static final int HTTPS = 1;
    private static final int GET = 0;
    private static final int POST = 1;

    private HttpsServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        ShadowZcloud.reset();
        SdkTrust.trustStandIns();
        server = SiteInsightServer.start();
        port = server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        SdkTrust.reset();
    }

    /**
     * Matches the name in any case and only when followed by ": ". Returns the value after that,
     * or null when no header matches. Null entries are skipped.
     */
    private static String header(JniHTTPResponse response, String name) {
        for (String header : response.getHeaders()) {
            if (header != null && header.toLowerCase().startsWith(name.toLowerCase() + ": ")) {
                return header.substring(name.length() + 2);
            }
        }
        return null;
    }

    @Test
    public void getAndPostReachTheServerOverPinnedTls() throws Exception {
        String body = "{\"urls\":[\"http://phish.example.net/a\"]}";

        // The first argument turns certificate checking on.
        JniHTTPResponse post = ZIAPClientConnection.ziapHTTPSConnection(true, HTTPS, port, POST, "/siteinsight", "127.0.0.1", HEADERS, body);
        JniHTTPResponse get = ZIAPClientConnection.ziapHTTPSConnection(true, HTTPS, port, GET, "/siteinsight", "127.0.0.1", HEADERS, null);
        JniHTTPResponse getWithBody = ZIAPClientConnection.ziapHTTPSConnection(true, HTTPS, port, GET, "/siteinsight", "127.0.0.1", HEADERS, body);

        assertNull(post.getException());
        assertEquals(200, post.getStatus());
        assertEquals("application/json", header(post, "Content-Type"));
        assertEquals("{\"http:\\/\\/phish.example.net\\/a\":true}", new String(post.getBody(), "UTF-8"));
        assertEquals(405, get.getStatus());
        assertEquals("POST only", new String(get.getBody(), "UTF-8"));
        // A GET with a body goes as a POST.
        assertEquals(200, getWithBody.getStatus());
        // The status line has no header name and is not among the headers.
        assertFalse(Arrays.asList(post.getHeaders()).contains(null));
        // The length sent is that of the body's bytes.
        assertEquals(200, ZIAPClientConnection.ziapHTTPSConnection(true, HTTPS, port, POST, "/siteinsight", "127.0.0.1", HEADERS,
                "{\"urls\":[\"http://caf\u00e9.example.net/\"]}").getStatus());
    }

    @Test
    public void aFailedConnectionIsReportedInTheResponse() {
        // With certificate checking off, the platform's own trust refuses the stand-in's certificate.
        assertNotNull(ZIAPClientConnection.ziapHTTPSConnection(false, HTTPS, port, POST, "/siteinsight", "127.0.0.1", HEADERS, "{}").getException());
        // With the server stopped, the connect itself fails. The response then carries the
        // exception, status 0 and no body.
        server.stop(0);

        JniHTTPResponse response = ZIAPClientConnection.ziapHTTPSConnection(true, HTTPS, port, POST, "/siteinsight", "127.0.0.1", HEADERS, "{}");

        assertNotNull(response.getException());
        assertEquals(0, response.getStatus());
        assertNull(response.getBody());
    }

    @Test
    public void aHandshakeCutShortIsReportedAsADowngrade() throws Exception {
        // An empty report means the handshake with a server that completes it showed no downgrade.
        assertEquals("", ZIAPClientConnection.checkSSLDowngrade("127.0.0.1", port));

        // A network that drops the connection as soon as the client offers TLS 1.1 or 1.2.
        try (final ServerSocket cutter = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 picks a free port. The backlog of one is enough for the single connection.
            Thread thread = new Thread(() -> {
                try (Socket socket = cutter.accept()) {
                    // Reads the client's first bytes, then closing the socket cuts the handshake
                    // short.
                    socket.getInputStream().read(new byte[512]);
                } catch (IOException ignored) {
                    // the client went away
                }
            });
            thread.start();
            String report = ZIAPClientConnection.checkSSLDowngrade("127.0.0.1", cutter.getLocalPort());
            // Joining first lets the accepting thread end before the server socket is closed.
            thread.join();
            // The report holds the frame of checkSSLDowngrade, and it is passed as the message so
            // a failure shows it.
            assertTrue(report, report.contains(ZIAPClientConnection.class.getName() + ".checkSSLDowngrade"));
        }
    }

    @Test
    public void downloadCertHandsTheCertificateToTheEngineAndBothAcceptorsStayTrusted() throws Exception {
        // The SDK is up when the engine asks.
        ZDetection.setAppContext(RuntimeEnvironment.getApplication());
        // The certificate server is stopped in the finally even when an assertion fails.
        HttpsServer certServer = CertServer.start();
        try {
            UrlStore.setUrl("CERT_SERVER_URL", CertServer.url(certServer));
            // An error page is no certificate.
            assertNull(ZIAPClientConnection.downloadCert("unknown.vendor.example"));
            // No certificate means setCert is never called.
            assertNull(ShadowZcloud.getSetting("setCert"));
            String pem = new String(Files.readAllBytes(new File(LocalServer.DIR, "certs/zcloud.vendor.example.crt").toPath()), "UTF-8");

            assertEquals(pem, ZIAPClientConnection.downloadCert("zcloud.vendor.example"));
            assertEquals(pem, ShadowZcloud.getSetting("setCert"));

            // ziapHTTPSConnection pins what it downloaded; the acceptor pinned first still answers.
            PinnedCertStore.getInstance().addCert(pem);
            assertEquals(200, ZIAPClientConnection.ziapHTTPSConnection(true, HTTPS, port, POST, "/siteinsight", "127.0.0.1", HEADERS,
                    "{\"urls\":[\"http://phish.example.net/a\"]}").getStatus());
            // The first trust manager must list the downloaded certificate among its accepted
            // issuers.
            X509TrustManager trust = (X509TrustManager) PinnedCertStore.getInstance().getTrustManagers()[0];
            assertTrue(Arrays.asList(trust.getAcceptedIssuers()).contains(
                    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes("UTF-8")))));
        } finally {
            certServer.stop(0);
        }
    }
}
