/*
 * Background job that reacts to one detected threat. The constructor copies the event's fields,
 * and onRun reads them later. onRun looks up the policy for the threat name and turns Wi-Fi off
 * when the policy's action calls for it. With no policy, it turns Wi-Fi off only for a critical
 * threat of the network family. For events from the Vellerio or silent-SMS sensors, it may also
 * show a warning dialog. The queue stores the job and asks for another run after any throwable.
 */
package com.vellerio.ips.jobs;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.actions.WifiAction;
import com.vellerio.ips.policy.model.Policy;
import com.vellerio.ips.policy.model.SeverityType;
import com.vellerio.ips.policy.model.ThreatType;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.ui.verifier.EventWarningDialog;

public class EventJob extends Job {
    private static final String TAG = "EventJob";
    private String mThreatFamily;
    private int mSensorId;
    private String mThreatName;
    private String mThreatId;
    private String mThreatSeverity;

    public EventJob(int priority, String threatId, String threatName, String threatFamily, int sensorId, String threatSeverity) {
        // Jobs in the EventJob group run one at a time, and persist() stores the job so it
        // survives a process restart.
        super(new Params(priority).groupBy("EventJob").persist());
        mThreatFamily = threatFamily;
        mThreatSeverity = threatSeverity;
        mThreatId = threatId;
        mThreatName = threatName;
        mSensorId = sensorId;

    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        VellerioIPSApplication application = VellerioIPSApplication.getInstance();
        Policy policy = VellerioIPSApplication.getInstance().getPolicyManager().getPolicy(mThreatName);
        // With no policy, Wi-Fi is disabled only when the severity is CRITICAL and the family is
        // network. Every other unknown threat is only logged, and the sensor-specific handling
        // below is skipped.
        if (policy == null) {
            if ((SeverityType.getFromString(mThreatSeverity) == SeverityType.CRITICAL) && ThreatType.TYPE_NETWORK == ThreatType.getFromString(mThreatFamily)) {
                new WifiAction().execute(application, false);
            }
            Log.e(TAG, "No policy found for"+mThreatName);
            return;
        }
        // Three action types share the Wi-Fi shutdown; any other action type leaves Wi-Fi as it is
        // here.
        switch (policy.getAction().getType()) {
            case ACTION_TURN_OFF_WIFI_ADD_TO_WL:
            case ACTION_TURN_OFF_WIFI:
            case ACTION_KILL_PROCESS_AND_WIFI:
                new WifiAction().execute(application, false);
                break;
        }
        // handle VELLERIO event
        if (mSensorId == IDSSensor.SENSOR_VELLERIO || mSensorId == IDSSensor.SENSOR_SILENT_SMS) {
            handleVellerioEvent(application, policy);
        }
    }

    private void handleVellerioEvent(Context context, Policy policy) {
        // Only ACTION_DO_NOTHING acts here, and it shows the alert-only warning dialog only when
        // the policy has a UI; every other action type does nothing.
        switch (policy.getAction().getType()) {
            case ACTION_DO_NOTHING: {
                if (policy.hasUI()) {
                    EventWarningDialog.show(context, "action.vellerio.ips.ALERT_ONLY");
                }
                break;
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returns RETRY for every throwable, so each failed run asks the queue to run the job
        // again.
        return RetryConstraint.RETRY;
    }
}
