package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Hands Zcloud what it learns outside the engine: the commands waiting at the commands URL, and
 * the push registration id.
 */
public class ZcloudNotifier {

    /**
     * Applied to the connect and to each read separately, so a slow but steady body is not capped
     * at 30 s overall.
     */
    private static final int TIMEOUT_MS = 30000;

    private static void log(String message) {
        ZLog.i("ZcloudNotifier: " + message);
    }

    /**
     * Fetches the pending command from the commands URL over the pinned connection, with the
     * session's auth token, and hands the body (a serialized ZCloudCommand) to
     * {@link Zcloud#cloudCommand}, the way the engine hands over cloud commands. An empty body
     * parses as no command. The fetch runs on its own thread, so this may be called from any
     * thread; failures are logged.
     */
    public static void notifyCommandsUrl(final String url) {
        // Each call starts a thread of its own with no queue. Two calls can fetch at once and
        // reach Zcloud in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If fetch throws, cloudCommand is not called at all for this URL.
                    Zcloud.cloudCommand(fetch(url));
                } catch (Exception e) {
                    ZLog.errorException("ZcloudNotifier: reading commands from " + url + " failed", e);
                }
            }
        }, "ZcloudNotifier").start();
    }

    private static byte[] fetch(String url) throws Exception {
        log("fetch(" + url + ")");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // This must be set before getResponseCode below, which opens the connection.
            connection.setSSLSocketFactory(PinnedCertStore.getInstance().getContext().getSocketFactory());
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setConnectTimeout(TIMEOUT_MS);
            // The token is read for each fetch, so the current session's token is sent.
            connection.setRequestProperty("Authorization", "Token " + ZcloudRunnerService.getAuthToken(ZDetectionInternal.getAppContext()));
            // Any status but 200, 204 included, is treated as a failure and nothing is handed to
            // Zcloud.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new Exception("Invalid server response code - " + connection.getResponseCode());
            }
            InputStream stream = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = stream.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            // In finally, so the connection is released on failed responses and read errors too.
            connection.disconnect();
        }
    }

    /**
     * Registers the push id with the cloud together with the device id it belongs to.
     */
    public static void notifyPushToken(Context context, String token) {
        // The result is only logged. A failed registration is not retried here.
        long result = Zcloud.sendDeviceInfo(ZDetectionInternal.getDeviceId(context), token);
        log("notifyPushToken(): result=" + result);
    }
}
