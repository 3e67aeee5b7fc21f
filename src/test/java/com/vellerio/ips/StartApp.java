package com.vellerio.ips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.config.ConfigController;
import com.sun.net.httpserver.HttpsServer;
import com.vellerio.ips.sensor.IDSSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.servers.PolicyServer;

/**
 * The start command (README, "Start"); left out of the default test run. Robolectric creates the
 * application from the manifest as Android does; the services it starts are run in turn, with the
 * policy server's stand-in up; then the launcher activity is opened, and what the screen shows and
 * which services and notifications are up is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The policy server is up before any service runs, since services started here may contact
        // it.
        HttpsServer policyServer = PolicyServer.start();
        try {
            // Each start gets its own increasing id, as Android gives one per start command.
            int startId = 0;
            // Runs until the queue of started services is empty. Services started by the ones run
            // here are picked up in turn.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, ++startId).get();
                // An IntentService does its work on its own looper, so that looper is idled before
                // checking whether the service stopped.
                if (service instanceof IntentService) {
                    shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
                }
                // A service that stopped itself has finished. Otherwise it is reported by whether
                // it posted a foreground notification.
                boolean stopped = shadowOf(service).isStoppedBySelf();
                System.out.println("Service: " + service.getClass().getSimpleName()
                        + (intent.getAction() != null ? " " + intent.getAction() : "")
                        + (stopped ? ", ran and stopped" : shadowOf(service).getLastForegroundNotification() != null ? ", up in the foreground" : ", up"));
            }
            // Answers (the policy server's) come back on the main thread.
            for (int i = 0; i < 50; i++) {
                // Fifty rounds of 20 ms give answers arriving off the main thread about one second
                // to be run there.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } finally {
            // The policy server is stopped even when a service throws.
            policyServer.stop(0);
        }
        System.out.println("Detection SDK: " + (ConfigController.hasLicense() ? "licensed" : "licence key refused"));
        System.out.println("Protection (stored state): " + (((VellerioIPSApplication) app).getSensorManager()
                .getSensor(IDSSensor.SENSOR_ZIPS).isEnable() ? "on" : "off"));
        System.out.println("Policies: version " + ((VellerioIPSApplication) app).getPolicyManager().getPoliciesVersionCode());
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        }

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Posted work runs before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Prints non-empty texts depth first. A view that is not visible is skipped with everything
     * beneath it.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
