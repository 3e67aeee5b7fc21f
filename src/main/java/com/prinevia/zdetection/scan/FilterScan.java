/*
 * Checks a batch of APKs against a server and picks a follow-up scan for each one from the reply.
 * Installed apps are posted as JSON objects (package, md5_hash, signature, name) over an HTTPS
 * connection that uses the pinned certificate store. On a 200 reply, each package listed under the
 * response's "unknown" key that matches a batch file gets a ZblbScan and is dropped from the local
 * list. Every installed app left gets an on-device LocalScan, whose malware hits go to the
 * caller's callback. On any other status, each installed app gets a ZblbScan instead.
 * External-storage apps skip the server and always get a ZblbScan. The connection is kept in a
 * field so run() can disconnect it after scanServer() ends or throws.
 */
package com.prinevia.zdetection.scan;

import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zips;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class FilterScan implements Runnable {
  private String url;
  private List<ScanFile> apkFiles;
  /**
   * Set only when at least one installed app exists; otherwise it stays null and run() skips the
   * disconnect.
   */
  private HttpsURLConnection connection = null;
  private ScanCallback callback;
  /**
   * When true, a 200 response adds the installed apps to the scanned-app count. The nested ZblbScan
   * and LocalScan runs then pass false so no app is counted twice.
   */
  private boolean countScanned = true;

  /**
   * Five minutes, 300000 ms, used for both the connect and read timeouts; the int cast in
   * scanServer fits easily.
   */
  private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(5);

  FilterScan(String url, List<ScanFile> apkFiles, ScanCallback callback) {
    this.url = url;
    this.apkFiles = apkFiles;
    this.callback = callback;
  }

  /**
   * Keeps the non-null entries whose package the device reports as installed, in batch order;
   * isInstalled may first resolve the package name from the APK path.
   */
  private List<ScanFile> getInstalledApks() {
    List<ScanFile> installedApks = new ArrayList<>();
    for (int i = 0; i < apkFiles.size(); i++) {
      ScanFile appScanFile = this.apkFiles.get(i);
      if (appScanFile != null && appScanFile.isInstalled()) {
        installedApks.add(appScanFile);
      }
    }

    return installedApks;
  }

  /**
   * Same filter as getInstalledApks but on the path-prefix test, so it needs no package-manager
   * lookup of the install state.
   */
  private List<ScanFile> getExternalApks() {
    List<ScanFile> externalApks = new ArrayList<>();
    for (int i = 0; i < apkFiles.size(); i++) {
      ScanFile appScanFile = this.apkFiles.get(i);
      if (appScanFile != null && appScanFile.isOnExternalStorage()) {
        externalApks.add(appScanFile);
      }
    }

    return externalApks;
  }

  /**
   * A missing file, or any exception while reading the hash, signature or label, only drops that
   * entry, so the array can be shorter than the input or empty.
   */
  private JSONArray buildAppJson(List<ScanFile> scanFiles) {
    log("getAppJson()");
    JSONArray arr = new JSONArray();
    for (int i = 0; i < scanFiles.size(); i++) {
      ScanFile appScanFile = scanFiles.get(i);
      log("\tAPK: " + appScanFile.getPackageName() + "," + appScanFile.getPath());
      try {
        if (appScanFile.exists()) {
          JSONObject data = new JSONObject();
          data.put(JSON_APP_PACKAGE, appScanFile.getPackageName());
          data.put(JSON_APP_MD5, appScanFile.getMd5());
          data.put(JSON_APP_SIGNATURE, appScanFile.getSignature());
          data.put(JSON_APP_NAME, appScanFile.getAppLabel());
          log("\t" + data.toString());
          arr.put(data);
        } else {
          log("\tFile is not installed: " + appScanFile.getName());
        }
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }

    return arr;
  }

  private static void log(String s) {
    ZLog.i("RunnableFilterScan: " + s);
  }

  /**
   * Reads the whole body into memory in 4 KB chunks and parses it as one JSON object; a body that
   * is not a JSON object throws JSONException, which run() turns into onError.
   */
  private void processResponse(List<ScanFile> localScanList) throws IOException, JSONException {
    InputStream inputStream = connection.getInputStream();
    byte[] buffer = new byte[4096];

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int read;
    while ((read = inputStream.read(buffer)) > 0) {
      baos.write(buffer, 0, read);
    }

    String response = new String(baos.toByteArray());
    log("Response: " + response);

    JSONObject json = new JSONObject(response);
    // Listed packages go to ZblbScan instead of the local scanner; counting is off because the 200
    // branch already added every installed app to the count.
    if (json.has(JSON_WHITELISTED)) {
      JSONArray items = json.getJSONArray(JSON_WHITELISTED);
      for (int i = 0; i < items.length(); i++) {
        String pkg = items.getString(i);
        if (!TextUtils.isEmpty(pkg)) {
          ScanFile app = findApkByPackage(pkg);
          if (app != null) {
            // Removal happens before the local loop below, so a listed app is not also scanned
            // locally; if the match came from external storage, remove finds nothing and does
            // nothing.
            localScanList.remove(app);
            log("\tRemoving " + app.getPackageName() + " from local scan list");
            new ZblbScan(app).setCountScanned(false).run();
          }
        }
      }
    }

    // Scans run one after another on this thread; each LocalScan reports to forwardingListener,
    // which drops its completion and error events, so only malware hits reach the caller.
    for (ScanFile app : localScanList) {
      if (app != null) {
        new LocalScan(app, forwardingListener).setCountScanned(false).run();
      }
    }
  }

  /**
   * Searches the full batch, not only installed apps, and returns the first match or null.
   */
  private ScanFile findApkByPackage(String packageName) {
    for (ScanFile app : apkFiles) {
      if (app != null && TextUtils.equals(packageName, app.getPackageName())) {
        return app;
      }
    }

    return null;
  }

  /**
   * Forwards only malware reports; completion and errors from nested LocalScan runs are swallowed
   * so run() reports once for the whole batch.
   */
  private ScanCallback forwardingListener = new ScanCallback() {
    @Override
    public void onMalwareFound(MaliciousAppInfo malwareAppInfo) {
      log("onRunnableMalware(): " + malwareAppInfo.packageName);
      callback.onMalwareFound(malwareAppInfo);
    }

    @Override
    public void onSideLoadedFound(ScanFile app) {
      //not used
    }

    @Override
    public void onError(Exception e) {
      //not used
    }

    @Override
    public void onScanComplete(int numberScanned) {
      //not used
    }
  };

  /**
   * Server request first for installed apps, then ZblbScan for every external app whatever the
   * server said; any exception stops the rest and reaches run().
   */
  private void scanServer() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
    log("doFilterScan(): " + apkFiles.size());
    List<ScanFile> installedApks = getInstalledApks();
    if (installedApks.size() > 0) {
      JSONArray apps = buildAppJson(installedApks);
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
      // The auth token comes from the runner service for the app context and is sent as "Token
      // <value>".
      connection.setRequestProperty("Authorization", "Token " + ZcloudRunnerService.getAuthToken(ZDetectionInternal.getAppContext()));

      OutputStream outputStream = connection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
      JSONObject postPayload = new JSONObject();
      postPayload.put(JSON_APPLICATIONS, apps);
      writer.write(postPayload.toString());
      writer.flush();
      writer.close();
      outputStream.close();
      connection.connect();

      log("\tResponseCode: " + connection.getResponseCode());
      // Only exactly 200 counts as success; any other code, including other 2xx codes, takes the
      // fallback branch.
      if (connection.getResponseCode() == HTTPS_STATUS_SUCCESS) {
        // increment the number of scanned apps
        if (countScanned) {
          // Counts the installed apps only; external ones are counted by their own ZblbScan below.
          Zips.addScannedAppCount(installedApks.size());
        }

        processResponse(installedApks);
      } else {
        log("\rHTTP Error -- Revert to RunnableZBLBScan for this batch.");
        // These ZblbScan runs keep their default counting, so each installed app is counted once
        // here instead of by the bulk add in the success branch.
        for (ScanFile app : installedApks) {
          new ZblbScan(app).run();
        }
      }
    }

    // Each external app counts itself through its own ZblbScan.
    List<ScanFile> externalApks = getExternalApks();
    if (externalApks.size() > 0) {
      for (ScanFile app : externalApks) {
        log("\tRunning ZBLB scan on downloaded apk: " + app.getPath());
        new ZblbScan(app).run();
      }
    }
  }

  /**
   * Completion reports the full batch size, including null entries and apps that were neither
   * installed nor external.
   */
  @Override
  public void run() {
    try {
      scanServer();
      callback.onScanComplete(apkFiles.size());
    } catch (Exception e) {
      log("Exception in server malware scan: " + e);
      log("Calling the onError(" + e + ")");
      callback.onError(e);
    } finally {
      // Runs on success and failure alike, so the connection from scanServer is released either
      // way.
      if (connection != null)
        connection.disconnect();
    }
  }

  private static final String HTTP_METHOD_POST               = "POST";
  private static final int    HTTPS_STATUS_SUCCESS           = 200;
  private static final String JSON_APPLICATIONS              = "applications";
  private static final String JSON_APP_MD5                   = "md5_hash";
  private static final String JSON_APP_SIGNATURE             = "signature";
  private static final String JSON_APP_NAME                  = "name";
  private static final String JSON_APP_PACKAGE               = "package";
  /**
   * The response key scanServer reads to choose which apps go to ZblbScan.
   */
  private static final String JSON_WHITELISTED               = "unknown";
}
