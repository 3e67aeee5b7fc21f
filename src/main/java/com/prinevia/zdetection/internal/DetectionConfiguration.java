package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.content.Context;

/**
 * What an integrator can set about how detection runs: the service notifications, the device id,
 * the push registration id, the pinned certificates and the login and foreground behaviour.
 * {@link DefaultDetectionConfiguration} is used until another one is set.
 */
public abstract class DetectionConfiguration {

    /**
     * Shown while the service runs in the foreground and the cloud session is not up yet.
     */
    public abstract Notification createInitializingNotification(Context context);

    /**
     * Shown while the service runs in the foreground with the cloud session up.
     */
    public abstract Notification createRunningNotification(Context context);

    /**
     * Shown when the user has to sign in before detection can start.
     */
    public abstract Notification createRequiresLoginNotification(Context context);

    /**
     * The id the device is known by in the cloud, used when none has been saved.
     */
    public abstract String getDeviceId(Context context);

    /**
     * The push registration id; an empty one means the app polls for commands instead.
     */
    public abstract String getPushRegistrationID();

    /**
     * The PEM certificates pinned for the cloud's TLS connections.
     */
    public abstract String getSupportedCertificates();

    /**
     * Abstract, so every configuration must answer this. Until an integrator sets another
     * configuration, the answer in force is DefaultDetectionConfiguration's.
     */
    public abstract boolean shouldAttemptAutoLogin();

    /**
     * Also required of every configuration. The three notification factories above describe what
     * is shown while the service runs in the foreground.
     */
    public abstract boolean shouldRunForeground();
}
