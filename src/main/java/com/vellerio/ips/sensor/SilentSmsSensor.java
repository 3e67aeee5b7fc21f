/*
 * Turns silent-SMS reports into threat events. init registers a receiver guarded by the
 * BROADCAST_SMS permission, and while the enabled flag is set it maps the type extra to a policy
 * name. The matching policy from the application's policy manager supplies the severity and threat
 * names, and the result goes to ThreatsEventReceiver as a threat-detected broadcast. User and
 * server enable calls set the same in-memory flag, and reset and the listener hooks do nothing.
 */
package com.vellerio.ips.sensor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.policy.model.Policy;
import com.vellerio.ips.receivers.ThreatsEventReceiver;

public class SilentSmsSensor extends IDSSensor {
    private static final String TAG = "SilentSmsSensor";
    /**
     * Starts as true, so reports flow from init onward until a disable call arrives. The flag is
     * not persisted, and each new instance starts enabled again.
     */
    private boolean mIsEnabled = true;

    private static final String ACTION_SILENT_SMS_DETECTION = "vellerio.intent.action.SILENT_SMS_DETECTION";
    private static final String EXTRA_TYPE = "extra_type";

    private static final String SILENT_SMS_DETECTION_ID_TYPE_0 = "Silent Sms type 0";
    private static final String SILENT_SMS_DETECTION_ID_TYPE_3 = "Silent Sms ping 3";
    private static final String SILENT_SMS_DETECTION_ID_TYPE_4 = "Silent Sms ping 4";

    private static final int TYPE_ZERO = 0x00;
    private static final int TYPE_PING_3 = 0x01;
    private static final int TYPE_PING_4 = 0x02;
    /**
     * This is the fallback when the extra is missing. It reaches the default branch and the report
     * is rejected.
     */
    private static final int TYPE_DEFUALT = -1;

    SilentSmsSensor(Context context){
        mContext = context;
    }

    @Override
    public void enableByUser(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    @Override
    public void enableByServer(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    @Override
    public boolean isEnable() {
        return mIsEnabled;
    }

    @Override
    void registerDetectionListener() {

    }

    @Override
    void unRegisterDetectionListener() {

    }

    @Override
    public void resetToLocalState() {

    }

    @Override
    public void init() {
        IntentFilter filter = new IntentFilter(ACTION_SILENT_SMS_DETECTION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only this action, so getAction is not null here. The flag is
                // read on each delivery, so disabling stops reports without unregistering the
                // receiver.
                if (mIsEnabled && intent.getAction().equals(ACTION_SILENT_SMS_DETECTION)) {
                    int type = intent.getIntExtra(EXTRA_TYPE, TYPE_DEFUALT);
                    onSilentSmsDetection(type);
                }
            }
        };
        // Only the telephony side, which holds BROADCAST_SMS, reports silent SMS.
        mContext.registerReceiver(receiver, filter, Manifest.permission.BROADCAST_SMS, null);
    }

    /**
     * silent sms detection workflow
     * @param type Type 0, ping 3 or ping 4; any other type is rejected.
     */
    private void onSilentSmsDetection(int type) {
        Log.w(TAG, "onSilentSmsDetection");
        String policyName;
        // The extra values differ from the names. For example, 1 maps to "Silent Sms ping 3" and 2
        // maps to "Silent Sms ping 4", while any other value, such as 3, is logged and dropped.
        switch (type) {
            case TYPE_ZERO:
                policyName = SILENT_SMS_DETECTION_ID_TYPE_0;
                break;
            case TYPE_PING_3:
                policyName = SILENT_SMS_DETECTION_ID_TYPE_3;
                break;
            case TYPE_PING_4:
                policyName = SILENT_SMS_DETECTION_ID_TYPE_4;
                break;
            default:
                Log.e(TAG, "Type can't be=" + type);
                return;
        }
        // The policy is looked up by the exact name string chosen above, so that string must match
        // a policy's name.
        Policy policy = VellerioIPSApplication.getInstance().getPolicyManager().getPolicy(policyName);
        if (policy == null) {
            Log.e(TAG, "failed to get silent sms detection policy");
            return;
        }

        // An explicit intent delivers straight to ThreatsEventReceiver, which copies these extras
        // on to IDSEventService.
        Intent intent = new Intent(mContext, ThreatsEventReceiver.class);
        intent.setAction(ThreatsEventReceiver.ACTION_VELLERIO_THREAD_DETECTED);
        intent.putExtra("sensorId", IDSSensor.SENSOR_SILENT_SMS);
        intent.putExtra("name", policyName);
        // Severity and type are the names taken from the policy, not anything carried in the
        // incoming SMS report.
        intent.putExtra("severity", policy.getSeverity().getName());
        intent.putExtra("type", policy.getThreat().getName());
        mContext.sendBroadcast(intent);
    }
}
