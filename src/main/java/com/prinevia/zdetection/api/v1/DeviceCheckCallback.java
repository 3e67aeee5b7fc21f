package com.prinevia.zdetection.api.v1;

/**
 * Called once the device integrity checks have finished; it runs on the worker thread that ran
 * them.
 */
public interface DeviceCheckCallback {

    /**
     * This is not the main thread, so UI work must be posted to it.
     */
    void onCompleted();
}
