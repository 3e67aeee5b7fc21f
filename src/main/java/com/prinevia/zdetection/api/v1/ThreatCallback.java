package com.prinevia.zdetection.api.v1;

import android.net.Uri;

/**
 * Called when a threat is detected that matches what the callback was registered for.
 */
public interface ThreatCallback {

    /**
     * @param rowUri the content-provider row of the stored threat
     * @param threat the threat that was detected
     */
    void onThreat(Uri rowUri, Threat threat);
}
