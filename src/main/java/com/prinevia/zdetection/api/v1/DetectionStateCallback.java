package com.prinevia.zdetection.api.v1;

/**
 * Called when the state of threat detection changes.
 */
public interface DetectionStateCallback {

    /**
     * Both states are immutable, so they can be kept and compared with equals.
     */
    void onStateChanged(DetectionState oldState, DetectionState newState);
}
