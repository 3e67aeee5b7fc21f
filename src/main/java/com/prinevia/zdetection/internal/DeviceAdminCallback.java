package com.prinevia.zdetection.internal;

/**
 * The device-admin callback an integrator registers with
 * {@link ZDetectionInternal#addDeviceAdminCallback}; the SDK keeps it and hands it back through
 * {@link ZDetectionInternal#getDeviceAdminCallback}. It declares no method, because nothing in the
 * SDK calls one on it.
 */
public interface DeviceAdminCallback {
}
