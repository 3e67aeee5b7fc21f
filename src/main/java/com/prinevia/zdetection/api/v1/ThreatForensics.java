package com.prinevia.zdetection.api.v1;

import org.json.JSONObject;

/**
 * The forensic details recorded with a threat.
 */
public interface ThreatForensics {

    /**
     * The forensic fields of the threat as a JSON object.
     */
    JSONObject forensicsJSON();
}
