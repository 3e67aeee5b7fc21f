// Stands in for the detection cloud's filter scan (the FILTER_SCAN_URL server that
// com.prinevia.zdetection.scan.FilterScan asks), which this project can't reach: an HTTPS server on
// this machine that looks the apps up in stubs/servers/filter.json.
package stubs.servers;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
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
                    RemoteScanServer.answer(exchange, 405, "");
                    return;
                }
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("Token ")) {
                    RemoteScanServer.answer(exchange, 401, "");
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
                RemoteScanServer.answer(exchange, 200, new JSONObject().put("unknown", unknown).toString());
            } catch (Exception e) {
                RemoteScanServer.answer(exchange, 400, String.valueOf(e));
            }
        });
        return server;
    }

    /** The filter scan's URL, as the cloud's app settings give it. */
    public static String url(HttpsServer server) {
        return LocalServer.url(server) + PATH.substring(1);
    }
}
