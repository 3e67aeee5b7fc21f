// Stands in for the detection cloud's malware hash look-up (the MALWARE_URL server that
// com.prinevia.zdetection.scan.RemoteScan asks), which this project can't reach: an HTTPS server on
// this machine that looks the hashes up in stubs/servers/malware.json.
package stubs.servers;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * POST {"hashes": ["md5", ...]} with "Authorization: Token ..." answers a JSON array with one
 * {"hash", "classification"} per hash: the data file's classification (2 malware, 1 clean), or 0
 * for a hash it does not know.
 */
public final class RemoteScanServer {
    private static final String PATH = "/malware/hashes";

    private RemoteScanServer() {
    }

    public static HttpsServer start() throws Exception {
        final Map<String, Integer> known = new HashMap<>();
        JSONArray hashes = new JSONObject(new String(Files.readAllBytes(new File(LocalServer.DIR, "malware.json").toPath()), "UTF-8"))
                .getJSONArray("hashes");
        for (int i = 0; i < hashes.length(); i++) {
            known.put(hashes.getJSONObject(i).getString("md5"), hashes.getJSONObject(i).getInt("classification"));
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
                JSONArray asked = new JSONObject(new String(LocalServer.read(exchange.getRequestBody()), "UTF-8")).getJSONArray("hashes");
                JSONArray results = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    String hash = asked.getString(i);
                    results.put(new JSONObject().put("hash", hash).put("classification", known.containsKey(hash) ? known.get(hash) : 0));
                }
                LocalServer.reply(exchange, 200, "application/json", results.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LocalServer.reply(exchange, 400, "application/json", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        return server;
    }

    /** The look-up's URL, as the cloud's app settings give it. */
    public static String url(HttpsServer server) {
        return LocalServer.url(server) + PATH.substring(1);
    }
}
