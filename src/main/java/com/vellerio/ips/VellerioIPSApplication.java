/*
 * Sets up the application process. onCreate stores the singleton, starts a daily analytics
 * keep-alive, registers a package-change receiver, creates the policy and sensor managers, asks
 * PolicyManagementService for policies and starts the sticky foreground service. The job manager
 * and settings sensor manager are instead built lazily, on first request, under the instance lock.
 * Package removals seen by the receiver are forwarded to VellerioIPSService with the removed
 * package name.
 */
package com.vellerio.ips;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellerio.ips.policy.PolicyManager;
import com.vellerio.ips.sensor.IDSSensorManager;
import com.vellerio.ips.sensor.settings.SettingsSensorManager;
import com.vellerio.ips.services.PolicyManagementService;
import com.vellerio.ips.services.SipsJobService;
import com.vellerio.ips.services.VellerioIPSService;
import com.vellerio.ips.services.VellerioIPSStickyService;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class VellerioIPSApplication extends Application {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static final String TAG = VellerioIPSApplication.class.getSimpleName();
    public static final String PREFS_NAME = "vellerioPrefs";
    public static final String PREF_IS_SYSTEM_UPDATE_AVAILABLE = "is_system_update_available";
    public static final String PREF_IS_INIT = "is_init";

    public static final String FIREBASE_SIPS_EVENTS = "sips";

    /**
     * Assigned in onCreate and never cleared, so getInstance returns null until the application
     * has been created; the action classes reach the sensor manager through it.
     */
    private static VellerioIPSApplication mInstance;
    private IDSSensorManager mSensorManager;
    private SettingsSensorManager mSettingsSensorManager;
    private PackageIntentReceiver mPackageBroadcast;
    private PolicyManager mPolicyManager;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static, so the null check in onCreate keeps a second interval stream from starting while the
     * class stays loaded; onTerminate disposes it and resets it to null.
     */
    private static Disposable mKeepAliveSender;
    private JobManager mJobManager;
    private static final String FIREBASE_KEEP_ALIVE = "keep_alive";
    /**
     * Counted in TimeUnit.DAYS where it is used, so 1 means one keep-alive event per day.
     */
    private static final long ONE_DAY_INTERVAL = 1;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;

        Log.d(TAG, "Start VellerioIPS app");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // interval(0, 1, DAYS) emits at once and then every day, so the first keep-alive event is
        // logged at startup; by default interval ticks on RxJava's computation scheduler, not the
        // main thread.
        if (mKeepAliveSender == null) {
            mKeepAliveSender = Observable
                    .interval(0, ONE_DAY_INTERVAL, TimeUnit.DAYS)
                    .doOnNext(tick -> sendKeepAlive())
                    .subscribe();
        }

        mPackageBroadcast = new PackageIntentReceiver();
        mPackageBroadcast.registerReceiver();

        // Both managers take the application context, so they never hold on to a shorter-lived
        // context.
        mPolicyManager = new PolicyManager(getApplicationContext());

        mSensorManager = new IDSSensorManager(getApplicationContext());

        getLastestPolicies();

        // Start VellerioIPS sticky foreground service
        startForegroundService(new Intent(this, VellerioIPSStickyService.class));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // On production devices Android does not call onTerminate, so this cleanup runs only in
        // emulated process environments.
        mPackageBroadcast.unregisterReceiver();

        if (mKeepAliveSender != null) {
            mKeepAliveSender.dispose();
            mKeepAliveSender = null;
        }
    }

    public static VellerioIPSApplication getInstance() {
        return mInstance;
    }

    public IDSSensorManager getSensorManager() {
        return mSensorManager;
    }

    /**
     * Synchronized so that two threads asking at once still share one JobManager;
     * configureJobManager is what assigns mJobManager.
     */
    public synchronized JobManager getJobManager() {
        if (mJobManager == null) {
            configureJobManager();
        }

        return mJobManager;
    }

    /**
     * init(this) runs once, on the first call, before the manager is handed out.
     */
    public synchronized SettingsSensorManager getSettingsSensorManager() {
        if (mSettingsSensorManager == null) {
            mSettingsSensorManager = new SettingsSensorManager();
            mSettingsSensorManager.init(this);
        }

        return mSettingsSensorManager;
    }

    public PolicyManager getPolicyManager() {
        return mPolicyManager;
    }

    /**
     * The logger sends job-queue messages to the "JOBS" tag through String.format and drops
     * verbose ones. Debug output follows DEBUG, which is false in this build. The queue keeps one
     * consumer and starts more once queued jobs pass three per consumer, up to three consumers;
     * idle consumers stop after 120 seconds.
     */
    private void configureJobManager() {
        final Configuration.Builder builder = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    private static final String TAG = "JOBS";

                    @Override
                    public boolean isDebugEnabled() {
                        return DEBUG;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        Log.d(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Log.e(TAG, String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Log.e(TAG, String.format(text, args));
                    }

                    @Override
                    public void v(String text, Object... args) {

                    }
                })
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(3)//3 jobs per consumer
                .consumerKeepAlive(120);//wait 2 minutes

        // Gives scheduling to the platform job scheduler through SipsJobService, so queued work
        // can be resumed by the system.
        builder.scheduler(FrameworkJobSchedulerService.createSchedulerFor(this,
                SipsJobService.class), true);

        mJobManager = new JobManager(builder.build());
    }

    /**
     * The bundle uses "keep_alive" as both key and value, and the event is logged under the "sips"
     * name.
     */
    private void sendKeepAlive() {
        Bundle data = new Bundle();
        data.putString(FIREBASE_KEEP_ALIVE, FIREBASE_KEEP_ALIVE);
        mFirebaseAnalytics.logEvent(FIREBASE_SIPS_EVENTS, data);
    }

    /**
     * Version -2 never equals the local version, so the service always asks the server.
     */
    private void getLastestPolicies() {
        Intent startTaskIntent = new Intent(getApplicationContext(),
                PolicyManagementService.class);
        startTaskIntent.putExtra("version", -2);
        startService(startTaskIntent);
    }

    /**
     * Kept as an inner class, not a static one, so it can call the application's
     * getApplicationContext.
     */
    private class PackageIntentReceiver extends BroadcastReceiver {

        void registerReceiver() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry "package:" URIs; without this scheme the filter would match
            // none of the three actions.
            filter.addDataScheme("package");
            getApplicationContext().registerReceiver(this, filter);
        }

        void unregisterReceiver() {
            getApplicationContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only removals are forwarded; added and changed broadcasts reach this method and are
            // ignored.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // For data "package:com.example.app" the scheme-specific part is
                // "com.example.app".
                String pkgName = intent.getData().getEncodedSchemeSpecificPart();

                Intent service = new Intent(getApplicationContext(), VellerioIPSService.class);
                service.setAction("action.vellerio.ips.PACKAGE_CHANGED");
                service.putExtra("pkg_name", pkgName);
                context.startService(service);
            }
        }
    }
}
