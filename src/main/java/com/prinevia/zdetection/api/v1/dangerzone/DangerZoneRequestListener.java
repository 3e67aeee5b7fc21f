package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.List;

/**
 * Receives the answer to a Danger-Zone request, on the main thread.
 */
public interface DangerZoneRequestListener {

    /**
     * What a request asks for: the points near a position, the network the device is connected
     * to, or the points in a region.
     */
    enum DZ_REQUEST_TYPE {
        NEAR,
        CURRENT,
        REGION
    }

    /**
     * Both the answer and its request type arrive here for every type.
     */
    void onRequestComplete(DZ_REQUEST_TYPE requestType, List<DangerZonePoint> results);

    /**
     * Called instead of onRequestComplete when the request fails.
     */
    void onRequestError(DZ_REQUEST_TYPE requestType);
}
