// Stands in for the keyboard language-pack server skslm.swiftkey.net, from which
// com.prinevia.zdetection.packagemonitor.LanguagePackCheck fetches languagePacks.json over HTTPS and
// over plain HTTP to compare them: an HTTPS server (LocalServer) and an HTTP server, both on this
// machine, serving the feed in stubs/servers/languagepacks/. The HTTP side serves the same feed, or,
// as a network that tampers with plain HTTP would, languagePacks-tampered.json.
package stubs.servers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** GET PATH answers 200 and the feed, a JSON array of {"name", "language", "version", "archive", "sha1"}. */
public final class LanguagePackServer {
    public static final String PATH = "/samsung/downloads/v1.3-USA/languagePacks.json";

    private final HttpsServer https;
    private final HttpServer http;
    private final AtomicInteger served;

    private LanguagePackServer(HttpsServer https, HttpServer http, AtomicInteger served) {
        this.https = https;
        this.http = http;
        this.served = served;
    }

    /** Starts both servers; with tampered, the HTTP one serves the tampered feed. */
    public static LanguagePackServer start(boolean tampered) throws Exception {
        AtomicInteger served = new AtomicInteger();
        HttpsServer https = LocalServer.start();
        https.createContext(PATH, serving(read("languagePacks.json"), served));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(PATH, serving(read(tampered ? "languagePacks-tampered.json" : "languagePacks.json"), served));
        http.start();
        return new LanguagePackServer(https, http, served);
    }

    /** The feed's HTTPS URL. */
    public String httpsUrl() {
        return LocalServer.url(https) + PATH.substring(1);
    }

    /** The feed's plain HTTP URL. */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    /** How many times the feed was served, over either side. */
    public int served() {
        return served.get();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(LocalServer.DIR, "languagepacks/" + name).toPath());
    }

    private static HttpHandler serving(final byte[] feed, final AtomicInteger served) {
        return exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                LocalServer.reply(exchange, 405, "application/json", new byte[0]);
                return;
            }
            served.incrementAndGet();
            LocalServer.reply(exchange, 200, "application/json", feed);
        };
    }
}
