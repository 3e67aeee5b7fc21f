// Stands in for the detection cloud's Site Insight server, which urlscan.UrlScanTask asks about the
// URLs its local database does not know: an HTTPS server on this machine (LocalServer) that looks
// the URLs up in the malicious sites listed in stubs/servers/siteinsight/sites.txt.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * POST /siteinsight with "Authorization: Token &lt;session token&gt;" and the body
 * {"urls": ["http://...", ...]} answers 200 and a JSON object that gives each URL sent whether it is
 * on a malicious site: {"http://...": true, ...}. A request without a token answers 401, another
 * method 405, a body without "urls" 400.
 */
public final class SiteInsightServer {
    public static final String PATH = "/siteinsight";

    private SiteInsightServer() {
    }

    /** Starts the server; the URL to give the SDK is LocalServer.url(server) + "siteinsight". */
    public static HttpsServer start() throws Exception {
        final Set<String> sites = new HashSet<>();
        for (String line : Files.readAllLines(new File(LocalServer.DIR, "siteinsight/sites.txt").toPath())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                sites.add(line.trim().toLowerCase(Locale.US));
            }
        }
        HttpsServer server = LocalServer.start();
        server.createContext(PATH, exchange -> {
            try {
                answer(exchange, sites);
            } catch (Exception e) {
                LocalServer.reply(exchange, 400, null, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        return server;
    }

    private static void answer(HttpExchange exchange, Set<String> sites) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            LocalServer.reply(exchange, 405, null, "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Token ") || authorization.length() == "Token ".length()) {
            LocalServer.reply(exchange, 401, null, "no session token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray urls = new JSONObject(new String(LocalServer.read(exchange.getRequestBody()), "UTF-8")).getJSONArray("urls");
        JSONObject result = new JSONObject();
        for (int i = 0; i < urls.length(); i++) {
            result.put(urls.getString(i), isMalicious(urls.getString(i), sites));
        }
        LocalServer.reply(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the URL's host, or a domain above it, is a listed site. */
    private static boolean isMalicious(String url, Set<String> sites) {
        String host = URI.create(url).getHost();
        for (host = host == null ? "" : host.toLowerCase(Locale.US); !host.isEmpty(); ) {
            if (sites.contains(host)) {
                return true;
            }
            int dot = host.indexOf('.');
            host = dot < 0 ? "" : host.substring(dot + 1);
        }
        return false;
    }
}
