/*
 * Looks up a batch of APKs on a server by their MD5 hashes. The hashes go out as a JSON "hashes"
 * array in an HTTPS POST that uses the pinned certificate store. The reply is a JSON array of hash
 * and classification records. Each record with classification 2 is matched back to a batch file by
 * hash and reported as malware, with risk scale 5 and an empty malware name. A non-200 reply has
 * no fallback scan and surfaces as onError.
 */
package com.prinevia.zdetection.scan;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ApkPathUtils;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class RemoteScan implements Runnable {
  private String url;
  private List<ScanFile> apkFiles;
  private ScanCallback callback;

  private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(5);

  RemoteScan(String url, List<ScanFile> apkFiles, ScanCallback callback) {
    this.url = url;
    this.apkFiles = apkFiles;
    this.callback = callback;
  }

  /**
   * Missing files, files whose MD5 could not be computed, and entries that throw (a null entry
   * fails on exists()) are left out, so the array may be empty.
   */
  private JSONArray buildHashJson() {
    log("getHashJsonArray()");
    JSONArray appHashes = new JSONArray();
    for (int i = 0; i < apkFiles.size(); i++) {
      try {
        ScanFile appScanFile = this.apkFiles.get(i);
        if (!appScanFile.exists()) {
          log("\tFile does not exist: " + appScanFile);
        } else if (appScanFile.getMd5() != null) {
          // md5 is computed on lazy basis, calling it will also store the hash for future use
          appHashes.put(appScanFile.getMd5());
        } else {
          log("\tSkipping malware scan for app md5 is null: " + appScanFile);
        }
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }
    return appHashes;
  }

  private static void log(String s) {
    ZLog.i("RunnableRemoteScan: " + s);
  }

  /**
   * Returns the first batch file with that MD5; copies of the same APK share a hash, so only the
   * first one is reported.
   */
  private ScanFile findApkByHash(String hash) {
    for (ScanFile app : apkFiles) {
      if (app != null && app.getMd5() != null && app.getMd5().equals(hash)) {
        return app;
      }
    }

    return null;
  }

  private void sendHashesToServer() throws Exception {
    log("Checking server for malware: totalApps=" + apkFiles.size());
    JSONArray appHashes = buildHashJson();
    // With nothing to send, no connection is opened and run() still reports completion.
    if (appHashes.length() == 0) {
      log("\tNo hashes to send to server in this batch.");
    } else {
      HttpsURLConnection connection = null;
      try {
        PinnedCertStore certStore = PinnedCertStore.getInstance();
        connection = (HttpsURLConnection) new URL(this.url).openConnection();
        connection.setSSLSocketFactory(certStore.getContext().getSocketFactory());
        connection.setReadTimeout((int) timeoutMillis);
        connection.setConnectTimeout((int) timeoutMillis);
        connection.setRequestMethod(HTTP_METHOD_POST);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Token " + ZcloudRunnerService.getAuthToken(ZDetectionInternal.getAppContext()));

        OutputStream outputStream = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        JSONObject postPayload = new JSONObject();
        postPayload.put(JSON_HASHES, appHashes);
        log("Sending Malware JSON to server" + postPayload.toString(1));
        writer.write(postPayload.toString());
        writer.flush();
        writer.close();
        outputStream.close();
        connection.connect();

        // The exception reaches run() and becomes onError, with the response code in its message.
        if (connection.getResponseCode() != HTTPS_STATUS_SUCCESS) {
          throw new Exception("Invalid server response code - " + connection.getResponseCode());
        }

        InputStream inputStream = connection.getInputStream();
        byte[] buffer = new byte[4096];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read;
        while ((read = inputStream.read(buffer)) > 0) {
          baos.write(buffer, 0, read);
        }

        String response = new String(baos.toByteArray());

        // The body must be a JSON array of objects; a record missing "hash" or "classification"
        // throws, so records already handled stay reported and later ones are not.
        JSONArray results = new JSONArray(response);
        for (int i = 0; i < results.length(); i++) {
          JSONObject result = results.getJSONObject(i);
          log("INFO: " + result.toString());

          String hash = result.getString(JSON_APP_HASH);
          int reverseClassification = result.getInt(JSON_APP_REVERSE_CLASSIFICATION);
          // Any other classification value is ignored.
          if (reverseClassification == REVERSE_CLASSIFICATION_MALWARE) {
            ScanFile scanFile = findApkByHash(hash);
            // Hashes that match no file in this batch are ignored.
            if (scanFile != null) {
              // OK, so the resource exists and is malware, let's process it
              final String packageName = scanFile.getPackageName();

              log(" File: " + scanFile);

              // The label is looked up from the package name, not taken from the ScanFile's cached
              // label.
              final String label = ApkPathUtils.getAppLabel(packageName);
              final String source = ApkPathUtils.getApkSource(scanFile);

              // The server gives no malware name or risk, so the name is empty and the risk scale
              // is fixed at 5.
              MaliciousAppInfo info = MaliciousAppInfo.newBuilder()
                      .setAppName(label)
                      .setAppPath(scanFile.getPath())
                      .setMalwareName("")
                      .setPackageName(packageName)
                      .setApkHash(hash)
                      .setApkSource(source)
                      .setAppRiskScale(5)
                      .createMaliciousAppInfo();

              if (callback != null) {
                callback.onMalwareFound(info);
              }
            }
          }
        }
      } finally {
        // Disconnects on every exit from the request, including the non-200 throw.
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
  }

  @Override
  public void run() {
    try {
      sendHashesToServer();
      callback.onScanComplete(apkFiles.size());
    } catch (Exception e) {
      log("Exception in server malware scan: " + e);
      log("Calling the onError(" + e + ")");
      callback.onError(e);
    }
  }

  /**
   * HTTP post method to send post data.
   */
  private static final String HTTP_METHOD_POST = "POST";

  private static final int HTTPS_STATUS_SUCCESS = 200;
  private static final String JSON_APP_REVERSE_CLASSIFICATION = "classification";
  private static final String JSON_APP_HASH = "hash";
  /**
   * The classification value that marks a record as malware.
   */
  private static final int REVERSE_CLASSIFICATION_MALWARE   = 2;

  private static final String JSON_HASHES = "hashes";
}
