// Stands in for the detection cloud's filter scan (the FILTER_SCAN_URL server that
// com.prinevia.zdetection.scan.FilterScan asks), which this project can't reach: an HTTPS server on
// this machine that looks the apps up in stubs/servers/filter.json.
package stubs.servers;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * POST {"applications": [{"package", "md5_hash", "signature", "name"}, ...]} with
 * "Authorization: Token ..." answers {"unknown": [package, ...]}: the packages sent whose package
 * and MD5 together are not among the data file's known applications.
 */
public final class FilterScanServer {
    private static final String PATH = "/malware/filter";

    private FilterScanServer() {
    }

    public static HttpsServer start() throws Exception {
        final Set<String> known = new HashSet<>();
        JSONArray applications = new JSONObject(new String(Files.readAllBytes(new File(LocalServer.DIR, "filter.json").toPath()), "UTF-8"))
                .getJSONArray("applications");
        for (int i = 0; i < applications.length(); i++) {
            known.add(applications.getJSONObject(i).getString("package") + "/" + applications.getJSONObject(i).getString("md5_hash"));
        }
        HttpsServer server = LocalServer.start();
        server.createContext(PATH, exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    LocalServer.reply(exchange, 405, "application/json", new byte[0]);
                    return;
                }
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("Token ")) {
                    LocalServer.reply(exchange, 401, "application/json", new byte[0]);
                    return;
                }
                JSONArray sent = new JSONObject(new String(LocalServer.read(exchange.getRequestBody()), "UTF-8")).getJSONArray("applications");
                JSONArray unknown = new JSONArray();
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject app = sent.getJSONObject(i);
                    if (!known.contains(app.getString("package") + "/" + app.optString("md5_hash"))) {
                        unknown.put(app.getString("package"));
                    }
                }
                LocalServer.reply(exchange, 200, "application/json", new JSONObject().put("unknown", unknown).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LocalServer.reply(exchange, 400, "application/json", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        return server;
    }

    /** The filter scan's URL, as the cloud's app settings give it. */
    public static String url(HttpsServer server) {
        return LocalServer.url(server) + PATH.substring(1);
    }
}
