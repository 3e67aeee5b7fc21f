/*
 * Supplies the detection engine with its notifications and settings by overriding
 * DetectionConfiguration. The device id and the supported certificates come from a
 * DefaultDetectionConfiguration created in the constructor. The push registration id is fixed
 * empty, auto-login is always attempted, and running in the foreground is declined. Each of the
 * three notifications opens the app's launch activity in a fresh task when tapped. The
 * initializing and running notifications are ongoing and at minimum priority, while the login
 * notification cancels itself.
 */
package com.prinevia.zdetection.api.v1;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.prinevia.zdetection.internal.DetectionConfiguration;
import com.prinevia.zdetection.internal.DefaultDetectionConfiguration;

/**
 * The default implementation for {@link com.prinevia.zdetection.internal.DetectionConfiguration DetectionConfiguration}.
 * Passes the device id and supported certificates through to {@link com.prinevia.zdetection.internal.DefaultDetectionConfiguration DefaultDetectionConfiguration}
 * but redefines the notifications used.
 */
public class ZiapDetectionConfiguration extends DetectionConfiguration {

    /**
     * Delegate for the values this class does not define itself; it is set once in the constructor
     * and never replaced.
     */
    private final DetectionConfiguration configuration;

    public ZiapDetectionConfiguration() {
        this.configuration = new DefaultDetectionConfiguration();
    }

    @Override
    public Notification createInitializingNotification(final Context context) {
        // The launch intent can be null when the package has no launcher activity. The
        // notification then opens nothing.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            // NEW_TASK is needed because the activity is started from a notification rather than
            // from an activity, and CLEAR_TASK used with it replaces any existing task of the app,
            // so a tap lands on a freshly launched screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(i == null ? null : PendingIntent.getActivity(context, 0, i, 0));
        // Priority is set only on API level 17 and above; on level 16 and below the builder keeps
        // its default priority.
        if(Build.VERSION.SDK_INT>16){
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        return builder.build();
    }

    @Override
    public Notification createRequiresLoginNotification(Context context) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setOnlyAlertOnce(true);
        // Unlike the initializing and running notifications, this one is not ongoing and is
        // removed once the user taps it.
        notificationBuilder.setAutoCancel(true);
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        notificationBuilder.setContentIntent(i == null ? null : PendingIntent.getActivity(context, 0, i, 0));
        return notificationBuilder.build();
    }

    @Override
    public Notification createRunningNotification(final Context context) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(i == null ? null : PendingIntent.getActivity(context, 0, i, 0));
        if(Build.VERSION.SDK_INT>16){
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        return builder.build();
    }

    /**
     * This method and getSupportedCertificates return whatever the default configuration gives,
     * without changing it.
     */
    @Override
    public String getDeviceId(Context context) {
        return configuration.getDeviceId(context);
    }

    @Override
    public String getPushRegistrationID() { return ""; }

    @Override
    public String getSupportedCertificates() {
        return configuration.getSupportedCertificates();
    }

    @Override
    public boolean shouldAttemptAutoLogin() { return true; }

    @Override
    public boolean shouldRunForeground() { return false; }
}
