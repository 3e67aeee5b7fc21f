package com.prinevia.dangerzone;

import android.os.AsyncTask;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Asks the Danger-Zone server for the access points of one request and hands them to the
 * listener on the main thread; a cancelled task calls nothing.
 *
 * Request: POST to the url stored as STAT_DANGERZONE_URL, with "Content-Type: application/json",
 * "Accept: application/json" and "Authorization: Token &lt;auth token&gt;", and the body
 * <pre>
 * {"request": "NEAR" | "CURRENT" | "REGION",
 *  "filter_mode": "normal" | "high" | "paranoid",
 *  NEAR:    "lat": 52.37, "lng": 4.89                     the device's position
 *  CURRENT: "ssid": "\"Cafe\"", "bssid": "AA:BB:CC:DD:EE:FF" the connected network, the SSID as
 *                                                           WifiInfo gives it, the BSSID uppercase
 *  REGION:  "sw_lat", "sw_lng", "ne_lat", "ne_lng"          the corners of the region}
 * </pre>
 * Response: status 200 and
 * <pre>
 * {"points": [{"id": "17", "ssid": "Cafe", "bssid": "AA:BB:CC:DD:EE:FF",
 *              "capabilities": "[ESS]", "lat": 52.37, "lng": 4.89, "open": true,
 *              "dangerous": false,
 *              "threats": [{"count": 2, "time": "2019-05-01T10:20:30", "event": "SSL MITM",
 *                           "threat_type": 36}]}]}
 * </pre>
 * "dangerous" is the server's verdict on the point under the filter mode, which makes it dangerous
 * whatever its threats. Each threat entry counts the attacks of one threat_type (its
 * ZipsZcloud.threat_type wire number), "time" being the latest of them, in device local time; the
 * point is also dangerous when one of its threat types has IMPORTANT or CRITICAL severity in the
 * threat response settings. Any other status, or a body without these fields, is an error.
 */
public class DangerZoneRequestTask extends AsyncTask<Void, Void, List<DangerZonePoint>> {

    /**
     * Used for both the connect and the read timeout: 5 minutes is 300000 ms, which the int cast
     * in requestPoints keeps exact.
     */
    private static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

    private final DangerZoneRequestListener.DZ_REQUEST_TYPE type;
    private final DangerZoneFilterMode mode;
    private final DangerZoneRequestListener listener;

    /**
     * buildRequest reads only the fields of the task's request type. A REGION task without
     * setRegion fails there, and doInBackground turns that into onRequestError.
     */
    private double latitude;
    private double longitude;
    private String ssid;
    private String bssid;
    private DangerZoneLocation southWest;
    private DangerZoneLocation northEast;

    public DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE type, DangerZoneFilterMode mode, DangerZoneRequestListener listener) {
        this.type = type;
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * The position of a NEAR request.
     */
    public void setNearLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The network of a CURRENT request.
     */
    public void setNetwork(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    /**
     * The region of a REGION request.
     */
    public void setRegion(DangerZoneLocation southWest, DangerZoneLocation northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    private static void log(String message) {
        ZLog.i("DangerZoneRequestTask: " + message);
    }

    /**
     * The "request" value is the enum constant's name, so renaming a DZ_REQUEST_TYPE constant
     * changes what the server receives.
     */
    private JSONObject buildRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("request", type.name());
        request.put("filter_mode", mode.toString());
        switch (type) {
            case NEAR:
                request.put("lat", latitude);
                request.put("lng", longitude);
                break;
            case CURRENT:
                request.put("ssid", ssid);
                request.put("bssid", bssid);
                break;
            case REGION:
                request.put("sw_lat", southWest.getLatitude());
                request.put("sw_lng", southWest.getLongitude());
                request.put("ne_lat", northEast.getLatitude());
                request.put("ne_lng", northEast.getLongitude());
                break;
        }
        return request;
    }

    /**
     * A missing or mistyped field anywhere throws JSONException, so one bad point fails the whole
     * response instead of being skipped. getString also accepts a JSON number and gives its text,
     * so a "lat" of 52.37 arrives as "52.37".
     */
    private List<DangerZonePoint> parsePoints(String content) throws JSONException {
        JSONArray jsonPoints = new JSONObject(content).getJSONArray("points");
        List<DangerZonePoint> points = new ArrayList<>();
        for (int i = 0; i < jsonPoints.length(); i++) {
            JSONObject jsonPoint = jsonPoints.getJSONObject(i);
            DangerZoneWifiPoint point = new DangerZoneWifiPoint(
                    jsonPoint.getString("ssid"),
                    jsonPoint.getString("bssid"),
                    jsonPoint.getString("capabilities"),
                    jsonPoint.getString("id"),
                    jsonPoint.getString("lat"),
                    jsonPoint.getString("lng"),
                    jsonPoint.getBoolean("open"));
            // Set before the threats, so that a forced point also keeps its last attack date.
            point.setForcedDangerous(jsonPoint.getBoolean("dangerous"));
            // "threats" must be present on every point, even as an empty array.
            JSONArray threats = jsonPoint.getJSONArray("threats");
            for (int j = 0; j < threats.length(); j++) {
                JSONObject threat = threats.getJSONObject(j);
                point.recordThreat(threat.getInt("count"), threat.getString("time"), threat.getString("event"), threat.getInt("threat_type"));
            }
            points.add(point);
        }
        return points;
    }

    private List<DangerZonePoint> requestPoints() throws Exception {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(UrlStore.getUrl("STAT_DANGERZONE_URL"));
            log("URL: " + url);
            connection = (HttpsURLConnection) url.openConnection();
            // Replaces the platform's default socket factory with one from PinnedCertStore's
            // context for this connection only.
            connection.setSSLSocketFactory(PinnedCertStore.getInstance().getContext().getSocketFactory());
            connection.setReadTimeout((int) TIMEOUT_MS);
            connection.setConnectTimeout((int) TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // The token is looked up for each request, so a renewed token is used by the next
            // task.
            connection.setRequestProperty("Authorization", "Token " + ZcloudRunnerService.getAuthToken(ZDetectionInternal.getAppContext()));

            JSONObject request = buildRequest();
            log("Sending request: " + request);
            // The body has to be written and the stream closed before getResponseCode, which sends
            // the request and waits for the answer.
            OutputStream os = connection.getOutputStream();
            os.write(request.toString().getBytes("UTF-8"));
            os.close();

            // Any status but 200 ends, through doInBackground, in onRequestError.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new Exception("Invalid server response code - " + connection.getResponseCode());
            }

            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end of the stream. With a 4096-byte buffer it never returns
            // 0, so the loop ends only there.
            while ((read = stream.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return parsePoints(new String(output.toByteArray(), "UTF-8"));
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null on any failure, which onPostExecute reports as an error.
     */
    @Override
    protected List<DangerZonePoint> doInBackground(Void... params) {
        log("doInBackground(): " + type);
        try {
            return requestPoints();
        } catch (Exception e) {
            log("\tException: " + e);
            return null;
        }
    }

    /**
     * Runs on the main thread, and only for a task that was not cancelled.
     */
    @Override
    protected void onPostExecute(List<DangerZonePoint> points) {
        if (points == null) {
            // The listener gets only the type. The cause of the failure is only in the log.
            listener.onRequestError(type);
        } else {
            listener.onRequestComplete(type, points);
        }
    }
}
