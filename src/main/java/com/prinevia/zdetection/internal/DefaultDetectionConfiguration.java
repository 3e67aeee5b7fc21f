package com.prinevia.zdetection.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The configuration detection runs with until an integrator sets another one: the service runs in
 * the foreground with its own notifications, logs in on its own, has no push registration (so
 * commands are polled), keeps a generated device id, and pins the CA certificates the platform
 * trusts.
 */
public class DefaultDetectionConfiguration extends DetectionConfiguration {

    /**
     * All three notifications share this channel, so they share one importance setting.
     */
    private static final String CHANNEL_ID = "zdetection";

    @Override
    public Notification createInitializingNotification(Context context) {
        // Ongoing, so the user cannot swipe the initializing or running notification away.
        return newBuilder(context, "Starting threat detection")
                .setOngoing(true)
                .build();
    }

    @Override
    public Notification createRunningNotification(Context context) {
        return newBuilder(context, "Threat detection is on")
                .setOngoing(true)
                .build();
    }

    @Override
    public Notification createRequiresLoginNotification(Context context) {
        // AutoCancel: tapping removes the sign-in notification. It is not ongoing, so it can also
        // be swiped away.
        return newBuilder(context, "Sign in to turn on threat detection")
                .setAutoCancel(true)
                .build();
    }

    /**
     * A builder on the SDK's low-importance channel, which is created on first use, titled with
     * the app's label and opening the app's launcher activity when tapped.
     */
    private static NotificationCompat.Builder newBuilder(Context context, String text) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This runs on every build. Creating a channel that already exists keeps the user's
        // importance setting and only updates the name.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW));

        // setOnlyAlertOnce keeps a notification from sounding again when it is replaced under the
        // same id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(label)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE);
        // An app without a launcher activity gets a notification that opens nothing.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            // NEW_TASK because the intent can start from outside an activity. CLEAR_TOP clears
            // activities above an existing instance instead of stacking another.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0. FLAG_IMMUTABLE keeps the receiver from changing the intent, and
            // recent Android versions require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    /**
     * A random id made on first use and kept in the "zdetection_device" preferences, so it stays
     * the same across runs. It is 32 hex digits, short enough to serve as the Karma decoy SSID.
     */
    @Override
    public String getDeviceId(Context context) {
        // Locked on the class, so two threads cannot both find no id and store different ones.
        synchronized (DefaultDetectionConfiguration.class) {
            SharedPreferences preferences = context.getSharedPreferences("zdetection_device", Context.MODE_PRIVATE);
            // The empty default marks an id not yet made.
            String deviceId = preferences.getString("device_id", "");
            if (deviceId.isEmpty()) {
                // A 36-character UUID minus its 4 hyphens leaves 32 hex digits.
                deviceId = UUID.randomUUID().toString().replace("-", "");
                // commit writes synchronously, so the id is stored before it is returned.
                preferences.edit().putString("device_id", deviceId).commit();
            }
            return deviceId;
        }
    }

    /**
     * No push client is registered, so the service polls the commands URL instead.
     */
    @Override
    public String getPushRegistrationID() {
        return "";
    }

    /**
     * The CA certificates the platform's default trust manager trusts, read at run time and
     * PEM-encoded. On a device these are the system CAs; elsewhere, the JVM's trust store.
     */
    @Override
    public String getSupportedCertificates() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore loads the platform's default trust store.
            factory.init((KeyStore) null);
            StringBuilder pem = new StringBuilder();
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    for (X509Certificate certificate : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                        pem.append("-----BEGIN CERTIFICATE-----\n")
                                .append(Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT))
                                .append("-----END CERTIFICATE-----\n");
                    }
                }
            }
            return pem.toString();
        } catch (GeneralSecurityException e) {
            // Fails as a whole: no partial list of certificates is returned.
            throw new IllegalStateException("Cannot read the platform's trusted certificates", e);
        }
    }

    @Override
    public boolean shouldAttemptAutoLogin() {
        return true;
    }

    /**
     * Runs in the foreground, so the service is not stopped once the app leaves the screen.
     */
    @Override
    public boolean shouldRunForeground() {
        return true;
    }
}
