package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

import java.util.Objects;

/**
 * The state of threat detection at one moment: the cloud connection, the detection engine and the
 * last error, with an optional message about that error. Immutable; two states are equal when all
 * four parts are.
 */
public final class DetectionState {

    public final ZCloudState cloudState;
    public final ZEngineState engineState;
    public final ZErrorState errorState;
    public final String message;

    /**
     * Same as the four-argument constructor with a null message.
     */
    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState) {
        this(cloudState, engineState, errorState, null);
    }

    /**
     * @param message details of the error, or null
     */
    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState, String message) {
        this.cloudState = cloudState;
        this.engineState = engineState;
        this.errorState = errorState;
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DetectionState)) {
            return false;
        }
        DetectionState other = (DetectionState) o;
        // Enum states compare by identity. message may be null on either side, which
        // Objects.equals allows.
        return cloudState == other.cloudState
                && engineState == other.engineState
                && errorState == other.errorState
                && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal states hash alike.
        return Objects.hash(cloudState, engineState, errorState, message);
    }

    @Override
    public String toString() {
        // The message part is left out when the message is null.
        return "DetectionState[cloud=" + cloudState + ", engine=" + engineState + ", error=" + errorState
                + (message != null ? ", message=" + message : "") + "]";
    }
}
