// Stands in for the Vellerio policy server (R.string.baseUrl, which points at it on this machine:
// https://127.0.0.1:8443/), which this project can't reach: an HTTPS server on this machine that
// serves the policies in stubs/servers/policies.json to com.vellerio.ips.network.PoliciesRequest.
package stubs.servers;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * POST v1/api/getPoliciesUpdate with the client's UserDetails {"updateToken", "imei", "serial",
 * "policesVersion"} answers 200 with the policies {"version", "policies"} when they are newer than
 * the client's policesVersion (or the client sends none), and 304 Not Modified, with no body, when
 * they are not: the client keeps its own.
 */
public final class PolicyServer {
    /** The port in R.string.baseUrl. */
    public static final int PORT = 8443;
    private static final String PATH = "/v1/api/getPoliciesUpdate";

    private PolicyServer() {
    }

    public static HttpsServer start() throws Exception {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(new File(LocalServer.DIR, "policies.json").toPath()), "UTF-8"));
        file.remove("about");
        final int version = file.getInt("version");
        final byte[] policies = file.toString().getBytes("UTF-8");
        HttpsServer server = LocalServer.start(PORT);
        server.createContext(PATH, exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    LocalServer.reply(exchange, 405, "application/json", new byte[0]);
                    return;
                }
                JSONObject user = new JSONObject(new String(LocalServer.read(exchange.getRequestBody()), "UTF-8"));
                if (user.has("policesVersion") && user.getInt("policesVersion") >= version) {
                    LocalServer.reply(exchange, 304, "application/json", new byte[0]);
                } else {
                    LocalServer.reply(exchange, 200, "application/json", policies);
                }
            } catch (Exception e) {
                LocalServer.reply(exchange, 400, "application/json", String.valueOf(e).getBytes("UTF-8"));
            }
        });
        return server;
    }
}
