/*
 * Checks a batch of URLs against a list of known-bad sites off the main thread and reports which
 * ones matched. doInBackground first looks up each URL, with its query removed, as a whole entry
 * in a locally stored list. That list is Base64 decoded once and cached in a static string shared
 * by all instances. Only when nothing matches locally does it POST the whole batch as JSON over a
 * pinned TLS connection and read back a map of URL to boolean. Matches move from unmatchedUrls to
 * matchedUrls, each optionally raising a threat event, and onPostExecute hands either both lists
 * or the exception to the callback.
 */
package com.prinevia.urlscan;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlScanTask extends AsyncTask<Void, Void, Void> {

    /**
     * Five minutes, or 300000 ms, used as both the connect timeout and the read timeout of the
     * remote lookup.
     */
    private static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

    //cached so the local db is only read once across task instances.
    private static String localDbContent = "";

    /**
     * Filled in the constructor from the caller's list, so later changes to the caller's list do
     * not change the batch being scanned.
     */
    private List<String> urls = new ArrayList();
    /**
     * Holds every submitted URL once doInBackground starts; each match removes one occurrence, and
     * whatever remains is reported as unmatched.
     */
    private List<String> unmatchedUrls = new ArrayList();
    private List<String> matchedUrls = new ArrayList();
    private UrlScanResultIF resultCallback;
    private boolean notifyOnThreat;
    /**
     * Set by the exception caught in doInBackground; when it is set, onPostExecute reports only
     * the error and drops any matches already found.
     */
    private Exception error = null;

    /**
     * @param urls the urls to scan
     * @param callback receives the scan result or error
     * @param notifyOnThreat true to also report each matched url as a threat event, in addition to the callback
     */
    public UrlScanTask(List<String> urls, UrlScanResultIF callback, boolean notifyOnThreat) {
        this.urls.addAll(urls);
        this.resultCallback = callback;
        this.notifyOnThreat = notifyOnThreat;
    }

    /**
     * Every line is Base64 decoded as UTF-8 text and wrapped in newlines, so two entries a and b
     * become newline, a, newline, newline, b, newline. A line that is not valid Base64 throws and
     * ends the read, and loadLocalDb then leaves the cache empty.
     */
    private String readLocalDb(File localDbFile) throws IOException {
        long startTime = System.currentTimeMillis();
        FileInputStream fis = new FileInputStream(localDbFile);
        BufferedReader bis = new BufferedReader(new InputStreamReader(fis));
        StringBuilder sb = new StringBuilder();
        String inputLine = null;
        //base64 decode each line and keep each entry between newlines
        try {
            while ((inputLine = bis.readLine()) != null) {
                // Each entry stands on a line of its own, so a URL matches only a whole entry.
                String decoded = new String(Base64.decode(inputLine, Base64.DEFAULT), "UTF-8");
                sb.append('\n').append(decoded).append('\n');
            }
        } finally {
            bis.close();
            fis.close();
        }

        log("\tTime to load localDB: " + (System.currentTimeMillis() - startTime) + "ms");

        return sb.toString();
    }

    private JSONArray buildUrlJsonArray() {
        log("getUrlJsonArray()");

        JSONArray urlsArray = new JSONArray();
        for (int j = 0; j < urls.size(); j++) {
            urlsArray.put(urls.get(j));
        }
        return urlsArray;
    }

    private static void log(String msg) {
        ZLog.i("SiteInsiteUrlScan: " + msg);
    }

    /**
     * Wraps the URL as the suspected URL of a malicious-website threat inside an IPS event and
     * passes it to Zcloud under the threat-detected event name; it runs once per matched URL, on
     * the background thread.
     */
    private void notifyThreat(String originalUrl) {
        log("notifyClickedThroughThreat");

        ZipsZcloud.zEventThreatDetected.Builder zEventThreat = ZipsZcloud.zEventThreatDetected.newBuilder();
        zEventThreat.setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE);
        zEventThreat.setHostAttack((ZipsZcloud.zEventThreatDetected.zHostAttack.newBuilder().setSuspectedUrl(originalUrl).build()));
        ZipsZcloud.zEventThreatDetected eventThreat = zEventThreat.build();
        ZipsZcloud.zIPSEvent zIPSEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(eventThreat).build();
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zIPSEvent);
    }

    //return true if a local DB is loaded and has any contents
    private boolean loadLocalDb() {
        log("loadLocalDB: size=" + localDbContent.length());
        // The file is read only while the cache is empty, so a list that loaded is never read
        // again, but a missing, unreadable or empty file is tried again by every task.
        if (TextUtils.isEmpty(localDbContent)) {
            try {
                File localDbFile = ZDetectionInternal.getAppContext().getFileStreamPath("sinsight.dat");
                localDbContent = readLocalDb(localDbFile);
            } catch (Exception e) {
                log("\tException: " + e);
                // readLocalDb assigns nothing when it throws, and this keeps the cache empty so
                // the next task retries the file.
                localDbContent = "";
            }
        }
        return !TextUtils.isEmpty(localDbContent);
    }

    private String normalizeUrl(String url) {
        String urlPart = url;
        try {
            URI uri = new URI(url);
            URI secondUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
            urlPart = secondUri.toString();
        } catch (URISyntaxException use) {
            log("Exception: " + use);
        }
        return urlPart;
    }

    private void searchLocalDb() {
        log("searchLocalDB()");

        if (loadLocalDb()) {

            for (String url : urls) {
                String normalizedUrl = normalizeUrl(url);
                log("\tsearching: " + normalizedUrl);
                log("\toriginal: " + url);
                // A URL counts as matched only when its normalized form is a whole entry.
                if (localDbContent.contains("\n" + normalizedUrl + "\n")) {
                    matchedUrls.add(url);
                    unmatchedUrls.remove(url);
                    if (notifyOnThreat) {
                        notifyThreat(url);
                    }
                }
            }
        } else {
            log("\tNo local DB loaded..");
        }
    }

    /**
     * Sends every submitted URL, not only the unmatched ones; doInBackground calls this only when
     * the local search found nothing, so the two sets are the same.
     */
    private void searchRemoteDb() throws Exception {
        log("searchRemoteDB()");
        JSONArray urlsArray = buildUrlJsonArray();
        // With no URLs it returns before opening a connection, and the callback then receives two
        // empty lists.
        if (urlsArray.length() == 0) {
            log("\tNo urls to send to server in this batch.");
            return;
        }

        HttpsURLConnection urlConnection = null;

        try {
            PinnedCertStore certStore = PinnedCertStore.getInstance();

            URL url = new URL(UrlStore.getUrl("STAT_SITEINSIGHT_URL"));
            log("URL: " + url.toString());
            urlConnection = (HttpsURLConnection) url.openConnection();
            // The connection uses the socket factory of the pinned store's SSL context for its TLS
            // handshake.
            SSLSocketFactory pinnedSocketFactory = certStore.getContext().getSocketFactory();
            urlConnection.setSSLSocketFactory(pinnedSocketFactory);
            urlConnection.setReadTimeout((int) TIMEOUT_MS);//ok to cast bc less than Integer.MAX_VALUE
            urlConnection.setConnectTimeout((int) TIMEOUT_MS);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            String authToken = ZcloudRunnerService.getAuthToken(ZDetectionInternal.getAppContext());
            urlConnection.setRequestProperty("Authorization", "Token " + authToken);
            // Getting the output stream already opens the connection, so the later connect() call
            // has no further effect.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            JSONObject urlsObject = new JSONObject();
            urlsObject.put("urls", urlsArray);
            log("Sending URL JSON to server" + urlsObject.toString(1));
            writer.write(urlsObject.toString());
            writer.flush();
            writer.close();
            os.close();
            urlConnection.connect();

            // Any status other than 200 becomes an exception, so the task reports an error rather
            // than treating the batch as clean.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream stream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024*4];
                int bytesRead = 0;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while ((bytesRead = stream.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
                String content = new String(output.toByteArray());
                JSONObject result = new JSONObject(content);
                log("Result: " + result.toString());
                //loop through our original submitted urls, and see if the db says it matched
                for (String url1 : urls) {
                    if (result.getBoolean(url1)) {
                        matchedUrls.add(url1);
                        unmatchedUrls.remove(url1);
                        if (notifyOnThreat) {
                            notifyThreat(url1);
                        }
                    }
                }
            } else {
                throw new Exception("Invalid server response code - " + urlConnection.getResponseCode());
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        log("doInBackground()");
        try {
            // Seeding unmatchedUrls before either search means each search only has to remove
            // entries from it.
            unmatchedUrls.addAll(urls);
            searchLocalDb();
            // A single local match skips the remote lookup for the whole batch, so the other URLs
            // are reported as unmatched without a server check.
            if (matchedUrls.size() > 0) {
                log("\tFound match local DB");
            } else {

                searchRemoteDb();
                if (matchedUrls.size() > 0) {
                    log("\tFound match remote DB");
                }
            }
        } catch (Exception e) {
            log("Exception in URL scan: " + e);
            log("Calling the onError(" + e + ")");
            this.error = e;

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (resultCallback != null) {
            if (this.error != null) {
                resultCallback.onError(this.error);
            } else {
                resultCallback.onResult(unmatchedUrls, matchedUrls);
            }
        }
    }
}
