package com.prinevia.zdetection.api.v1.siteinsight;

import java.util.List;

/**
 * Receives the result of a url scan, on the main thread: exactly one of the two methods is called.
 */
public interface UrlScanResultIF {

    /**
     * @param unmatchedUrls the scanned urls not found in the malicious-site lists
     * @param matchedUrls   the scanned urls found in them
     */
    void onResult(List<String> unmatchedUrls, List<String> matchedUrls);

    /**
     * Called instead of onResult when the scan fails; no lists are given then.
     */
    void onError(Exception ex);
}
