/*
 * Detects tampering of a language-pack JSON feed by fetching it over both HTTPS and plain HTTP and
 * comparing MD5 hashes of the two bodies. The last valid HTTPS body is kept in a static field
 * shared by every call; check() fills it first, refreshes it when the hashes disagree, and only
 * reports HASH_MISMATCH when a per-entry comparison finds changed or extra entries. Fetch failures
 * are reported as OK rather than as threats, except a certificate error during refresh. The node
 * strings from a mismatch can then be passed to downloadFromTamperedNodes to retrieve the first
 * downloadable archive they reference.
 */
package com.prinevia.zdetection.packagemonitor;

import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

// Compares the language pack feed fetched over HTTPS with the one fetched
// over HTTP to detect tampering.
public class LanguagePackCheck {
    private static final String HTTPS_URL = "https://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json";
    private static final String HTTP_URL = "http://skslm.swiftkey.net/samsung/downloads/v1.3-USA/languagePacks.json";
    /**
     * Last HTTPS body read in full, shared by all callers; only a completed HTTPS read overwrites
     * it, so a failed fetch leaves the previous value, possibly null, in place.
     */
    private static String HTTPS_CACHED_BODY = null;

    /**
     * Outcome of check(); status starts as OK, and on HASH_MISMATCH differences holds one JSON
     * string per HTTP entry that is new or has a different sha1, with httpBody holding the HTTP
     * text.
     */
    public static class CheckResult {
        public CheckStatus status = CheckStatus.OK;
        public ArrayList<String> differences = new ArrayList<String>();
        public Exception error = null;
        public String httpBody = null;

        public enum CheckStatus {
            OK,
            CERTIFICATE_ERROR,
            GENERIC_ERROR,
            HASH_MISMATCH
        }

        public CheckResult() {
        }

        CheckResult(CheckStatus status) {
            this.status = status;
        }
    }

    static class FetchResult {
        public enum FetchStatus {
            OK,
            CERTIFICATE_ERROR,
            GENERIC_ERROR
        }
        
        /**
         * Defaults describe a failed fetch, so only the success paths in fetchUrl need to set
         * status, body and hash together.
         */
        public FetchStatus status = FetchStatus.GENERIC_ERROR;
        public String body = "";
        public String hash = "";
        public Exception error = null;

        @Override
        public String toString() {
            // With no error this yields just the status and a trailing " - ", e.g. "OK - ".
            return status + " - " + (error == null ? "" : " error=" + error.toString());
        }
    }

    /**
     * Returns a FetchResult instead of throwing: SSLHandshakeException maps to CERTIFICATE_ERROR,
     * and any other exception, including a bad URL or a timeout after 30 seconds, maps to
     * GENERIC_ERROR.
     */
    private static FetchResult fetchUrl(String url, boolean useCache) {
        FetchResult fetch_res = new FetchResult();
        boolean is_https = url.startsWith("https://");

        // The cached shortcut applies only to HTTPS URLs and only when the cache is non-null;
        // check() always passes false, so from there every call goes to the network.
        if(useCache && HTTPS_CACHED_BODY != null && is_https) {
            ZLog.i("[SWK] Using cached version of the HTTPS body.");

            fetch_res.status = FetchResult.FetchStatus.OK;
            fetch_res.body   = HTTPS_CACHED_BODY;
            fetch_res.hash   = md5Hex(fetch_res.body);

            return fetch_res;
        }
        BufferedReader rd = null;
        InputStream is = null;
        
        try {
            ZLog.i("[SWK] Downloading", "url", url);

            if(is_https) {
                SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();

                URL url_obj = new URL(url);
                HttpsURLConnection https = (HttpsURLConnection)url_obj.openConnection();
                https.setReadTimeout(30000);
                https.setConnectTimeout(30000);
                https.setSSLSocketFactory(sf);

                is = https.getInputStream();
            } else {
                URL url_obj = new URL(url);

                URLConnection connection = url_obj.openConnection();               
                String userAgent = "Dalvik/1.6.0 (Linux; U; Android 4.4.2; SM-G900V Build/KOT49H)";
                connection.setRequestProperty ("User-Agent", userAgent);
                connection.setRequestProperty ("Accept", "*/*");
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(30000);
               
                is = connection.getInputStream();
            }

            // Read the json body before computing it's md5 signature
            InputStreamReader isr = new InputStreamReader(is);
            rd = new BufferedReader(isr);
            String line;
            String body = "";
            // readLine strips line terminators, so the body is the lines joined with nothing
            // between them; both feeds go through this same path, which keeps their hashes
            // comparable.
            while ((line = rd.readLine()) != null) {
                body += line;
            }

            // Cache the HTTPS body
            if(is_https) {
                ZLog.i("[SWK] Updating HTTPS_CACHED_BODY");
                // The body is cached here even if it is not a valid feed; callers use
                // hasCachedBody() to check it.
                HTTPS_CACHED_BODY = body;
            }

            fetch_res.status = FetchResult.FetchStatus.OK;
            fetch_res.body = body;
            fetch_res.hash = md5Hex(body);
        } catch(SSLHandshakeException ssl) {
            fetch_res.status = FetchResult.FetchStatus.CERTIFICATE_ERROR;
            fetch_res.error  = ssl;
        } catch(Exception e) {
            fetch_res.status = FetchResult.FetchStatus.GENERIC_ERROR;
            fetch_res.error  = e;    
        } finally {
            if(rd != null) {
                try {
                    rd.close();
                } catch(IOException ignored) {}
            }
        }

        return fetch_res;
    }

    /**
     * Every path that cannot obtain both bodies returns OK, so an unreachable feed never counts as
     * a threat.
     */
    public static CheckResult check() {
        CheckResult result = new CheckResult(CheckResult.CheckStatus.OK);
        boolean used_fresh_https = false;
        ZLog.i("[SWK] Performing Samsung check.");

        FetchResult https_res;
        // A missing or invalid cache forces a fresh HTTPS download; since the cache was unusable
        // beforehand, it becomes usable afterwards only if this fetch returned a valid feed.
        if(!hasCachedBody()) {
            ZLog.i("[SWK] Initializing HTTPS_CACHED_BODY ...");
            https_res = fetchUrl(UrlStore.getUrl("LANGUAGE_PACK_HTTPS_URL", HTTPS_URL), false);
            if(!hasCachedBody()) {
                ZLog.w("[SWK] Unable to set HTTPS cache.");
                ZLog.w("[SWK] ", "https_res", https_res);
                return new CheckResult(CheckResult.CheckStatus.OK);
            } 

            // Marks that the cache is already current, so a later mismatch can skip a second HTTPS
            // download.
            used_fresh_https = true;
        }

        FetchResult http_res = fetchUrl(UrlStore.getUrl("LANGUAGE_PACK_HTTP_URL", HTTP_URL), false);
        // The HTTP body must pass the same structure check as the cache, so an error page or empty
        // array is treated as a failed download rather than a mismatch.
        if(http_res.status != FetchResult.FetchStatus.OK || 
           !isValidCache(http_res.body)) {
            ZLog.w("[SWK] Unable to download a valid HTTP version.");
            ZLog.w("[SWK] ", "http_res", http_res);
            return new CheckResult(CheckResult.CheckStatus.OK);
        }

        String https_hash = md5Hex(HTTPS_CACHED_BODY);
        String http_hash  = http_res.hash;
        // A mismatch can mean a tampered HTTP feed or just a stale cache from an earlier run, and
        // the branches below separate those cases.
        if(!https_hash.equals(http_hash)) {
            ZLog.w("[SWK] HTTPS and HTTP hashes mismatch", "http_hash", http_hash, "https_hash", https_hash);
            // The HTTPS body was downloaded in this same call, so it cannot be stale and the HTTP
            // body is compared against it directly.
            if(used_fresh_https) {
                ZLog.i("[SWK] HTTPS version just downloaded, no need for refresh.");
                result.httpBody = http_res.body;
                result.differences = getDifferences(HTTPS_CACHED_BODY, http_res.body);
                // Equal hashes but no entry-level differences, for example the same entries in
                // another order, leaves the status OK.
                if(result.differences != null && result.differences.size() > 0) {
                    result.status = CheckResult.CheckStatus.HASH_MISMATCH;
                } else {
                    ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                    result.status = CheckResult.CheckStatus.OK;
                }

                return result;
            }

            ZLog.i("[SWK] Refreshing HTTPS version.");
            https_res = fetchUrl(UrlStore.getUrl("LANGUAGE_PACK_HTTPS_URL", HTTPS_URL), false);
            // A failed fetch leaves the old cache in place, so the fetch's own status decides.
            if(https_res.status != FetchResult.FetchStatus.OK || !hasCachedBody()) {
                ZLog.w("[SWK] Unable to refresh HTTPS cache.");
                ZLog.w("[SWK] ", "https_res", https_res);
                // With the HTTPS connection failing its handshake, the comparison falls back to
                // the older cached body rather than giving up.
                if(https_res.status == FetchResult.FetchStatus.CERTIFICATE_ERROR) {
                    ZLog.w("[SWK] CERTIFICATE ERROR!.");
                    result.httpBody = http_res.body;
                    result.differences = getDifferences(HTTPS_CACHED_BODY, http_res.body);
                    if(result.differences != null && result.differences.size() > 0) {
                        result.status = CheckResult.CheckStatus.HASH_MISMATCH;
                    } else {
                        ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                        result.status = CheckResult.CheckStatus.OK;
                    }

                    return result;
                }

                // Any other refresh failure ends the check as OK without comparing.
                return new CheckResult(CheckResult.CheckStatus.OK);
            }

            String new_https_hash = md5Hex(HTTPS_CACHED_BODY);
            // Example: yesterday's cache differs from today's HTTP feed, but the refreshed HTTPS
            // body equals it, so the cache was only stale and the result stays OK.
            if(new_https_hash.equals(http_hash)) {
                // The refreshed HTTPS body matches the HTTP body
                return result;
            }

            result.httpBody = http_res.body;
            result.differences = getDifferences(HTTPS_CACHED_BODY, http_res.body);

            if(result.differences != null && result.differences.size() > 0) {
                result.status = CheckResult.CheckStatus.HASH_MISMATCH;
            } else {
                ZLog.i("[SWK] Could not compute JSON differences, no threat.");
                result.status = CheckResult.CheckStatus.OK;
            }
        }

        return result;
    }

    /**
     * Hex-encodes the 16 digest bytes as 32 lowercase characters; masking with 0xFF keeps negative
     * bytes positive, e.g. -1 becomes 255 and is written "ff". Returns an empty string if hashing
     * fails.
     */
    private static String md5Hex (String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer MD5Hash = new StringBuffer();
            for (byte b : messageDigest) 
                MD5Hash.append(String.format("%02x", (0xFF & b)));

            return MD5Hash.toString();
        } catch (Exception e) {
            ZLog.errorException("Error in hexMd5", e);
        }

        return "";
    }

    /**
     * Walks the new array only, so entries present just in the old body are never reported. If
     * parsing or a lookup throws, the entries found up to that point are returned.
     */
    private static ArrayList<String> getDifferences(String previous_json_body, String new_json_body) {
        ArrayList<String> differences = new ArrayList<String>();
        try {
            JSONArray old_contents = new JSONArray(previous_json_body);
            JSONArray new_contents = new JSONArray(new_json_body);
            for(int i = 0; i < new_contents.length(); ++i) {
                JSONObject node = new_contents.getJSONObject(i);
                JSONObject old_node = null;
                if(node.has("name")) {
                    String name = node.getString("name");
                    // Stops at the first old entry with the same name; old entries lacking "name"
                    // are compared as an empty name.
                    for(int j = 0; j < old_contents.length() && old_node == null; ++j) {
                        String old_name = old_contents.getJSONObject(j).has("name") ? old_contents.getJSONObject(j).getString("name") : "";
                        if(!name.equals(old_name)) continue;
                            old_node = old_contents.getJSONObject(j);
                        }
                    }

                // A new entry without "name" never finds a match, so it falls to the else branch
                // and is always reported. Example: old [{a, sha1 x}], new [{a, sha1 y}, {b}] gives
                // both new entries.
                if(old_node != null) {
                    if(!(node.getString("sha1").equals(old_node.getString("sha1"))))
                        differences.add(node.toString());
                } else {
                    // Node not present in the previous body
                    differences.add(node.toString());
                }
            }
        } catch(Exception e) {
            ZLog.errorException("Error in getDifferences", e);
        }

        return differences;
    }

    /**
     * Returns null without reading when the declared length is not in 1..MAX_FILE_SIZE; an unknown
     * length, reported as -1, is therefore skipped too.
     */
    public static byte[] downloadUrl(URL toDownload, int MAX_FILE_SIZE) throws IOException {
        URLConnection con = toDownload.openConnection();
        InputStream in = con.getInputStream();
        int total_bytes = con.getContentLength();

        if(total_bytes <= 0 || total_bytes > MAX_FILE_SIZE) {
            ZLog.i("[SWK] Skipping url", "content-length", total_bytes);
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(total_bytes);

        int size = 512;

        byte[] data = new byte[size];

        boolean downloading = true;
        // Reads in 512-byte chunks until read returns -1; only the bytes actually read in each
        // chunk are copied.
        while(downloading) {
            int bytesRead = in.read(data);
            if(bytesRead == -1)
                downloading = false;
            if(downloading) {
                 baos.write(data , 0, bytesRead);
              }
        }

        in.close();
        baos.close();

        return baos.toByteArray();
    }

    /**
     * Tries the nodes in list order and returns the first archive that downloads within 3 MiB (3 *
     * 1024 * 1024 = 3145728 bytes); a node without "archive", or one that fails or is skipped,
     * moves on to the next, and null means none succeeded.
     */
    public static byte[] downloadFromTamperedNodes(ArrayList<String> nodes) {
        ZLog.i("[SWK] Downloading tampered file", "attempting from tampered JSON nodes", nodes.size());
        for(String node : nodes) {
            try {
                JSONObject contents = new JSONObject(node);
                if(contents.has("archive")) {
                    String archive = contents.getString("archive");
                    final int MAX_FILE_SIZE = 3 * 1024 * 1024;
                    ZLog.i("[SWK] Downloading", "archive_url", archive);
                    byte[] downloaded = null;
                    if((downloaded = downloadUrl(new URL(archive), MAX_FILE_SIZE)) != null) {
                        ZLog.i("[SWK] Returning buffer", "bytes", downloaded.length);
                        return downloaded;
                    }
                }
            } catch(Exception e) {
                ZLog.errorException("Error in tampered contents", e);
            }
       }

       ZLog.w("[SWK] No valid URLs found to return.");
       return null;
   }

    private static boolean hasCachedBody() {
        return HTTPS_CACHED_BODY != null && isValidCache(HTTPS_CACHED_BODY);
    }

    /**
     * A feed counts as valid only if it parses as a non-empty JSON array whose every element is an
     * object with both "name" and "archive"; an element that is not an object makes getJSONObject
     * throw, which also yields false.
     */
    private static boolean isValidCache(String json_body) {
        try {
            JSONArray json = new JSONArray(json_body);
            if(json.length() == 0)
                return false;

            for(int i = 0; i < json.length(); i++) {
                JSONObject node = json.getJSONObject(i);
                if(!node.has("name"))
                    return false;
                if(!node.has("archive"))
                    return false;
            }
        } catch(Exception e) {
            return false;
        }

        return true;
    }
}
