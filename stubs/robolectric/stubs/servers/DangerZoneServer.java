// Stands in for the detection cloud's Danger Zone server, which dangerzone.DangerZoneRequestTask asks
// for the Wi-Fi access points known for attacks: an HTTPS server on this machine (LocalServer) that
// answers from the points in stubs/servers/dangerzone/points.json.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * POST /dangerzone with "Authorization: Token &lt;session token&gt;" and a request in the shape
 * DangerZoneRequestTask describes answers 200 and {"points": [...]}:
 * <ul>
 * <li>CURRENT: the points with the request's BSSID;</li>
 * <li>NEAR: the points within near_radius_m of lat/lng that are dangerous;</li>
 * <li>REGION: the points inside the rectangle from sw_lat/sw_lng to ne_lat/ne_lng.</li>
 * </ul>
 * Each point is given with its threats and "dangerous", the server's verdict: the point has seen
 * at least as many attacks as verdict_attacks names for the request's filter mode. A request without
 * a token answers 401, another method 405, an unknown request or filter mode 400.
 */
public final class DangerZoneServer {
    public static final String PATH = "/dangerzone";

    private DangerZoneServer() {
    }

    /** Starts the server; the URL to give the SDK is LocalServer.url(server) + "dangerzone". */
    public static HttpsServer start() throws Exception {
        final JSONObject data = new JSONObject(new String(
                Files.readAllBytes(new File(LocalServer.DIR, "dangerzone/points.json").toPath()), "UTF-8"));
        HttpsServer server = LocalServer.start();
        server.createContext(PATH, exchange -> {
            try {
                answer(exchange, data);
            } catch (Exception e) {
                LocalServer.reply(exchange, 400, null, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        return server;
    }

    private static void answer(HttpExchange exchange, JSONObject data) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            LocalServer.reply(exchange, 405, null, "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Token ") || authorization.length() == "Token ".length()) {
            LocalServer.reply(exchange, 401, null, "no session token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject request = new JSONObject(new String(LocalServer.read(exchange.getRequestBody()), "UTF-8"));
        int verdictAttacks = data.getJSONObject("verdict_attacks").getInt(request.getString("filter_mode"));
        JSONArray all = data.getJSONArray("points");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject point = new JSONObject(all.getJSONObject(i).toString());
            JSONArray threats = point.getJSONArray("threats");
            int attacks = 0;
            for (int j = 0; j < threats.length(); j++) {
                attacks += threats.getJSONObject(j).getInt("count");
            }
            point.put("dangerous", attacks >= verdictAttacks);
            if (matches(request, point, data.getDouble("near_radius_m"))) {
                found.put(point);
            }
        }
        LocalServer.reply(exchange, 200, "application/json", new JSONObject().put("points", found).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(JSONObject request, JSONObject point, double nearRadius) throws Exception {
        double lat = point.getDouble("lat");
        double lng = point.getDouble("lng");
        switch (request.getString("request")) {
            case "CURRENT":
                return point.getString("bssid").equalsIgnoreCase(request.getString("bssid"));
            case "NEAR":
                return point.getBoolean("dangerous")
                        && meters(request.getDouble("lat"), request.getDouble("lng"), lat, lng) <= nearRadius;
            case "REGION":
                return request.getDouble("sw_lat") <= lat && lat <= request.getDouble("ne_lat")
                        && request.getDouble("sw_lng") <= lng && lng <= request.getDouble("ne_lng");
            default:
                throw new IllegalArgumentException("unknown request " + request.getString("request"));
        }
    }

    /** The great-circle distance between two places, in meters. */
    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
