/*
 * Asks the server for policies when an intent reports a policies version that differs from the
 * local one. The request carries a UserDetails object built from the device serial, the device id
 * and the current local version code. This service is its own listener: a response replaces the
 * policies in the policy manager, and a failure is only logged. getHandler hands the request the
 * Handler created in the constructor.
 */
package com.vellerio.ips.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.models.UserDetails;
import com.vellerio.ips.network.BaseRequest;
import com.vellerio.ips.network.PoliciesRequest;
import com.vellerio.ips.policy.model.Policies;
import com.vellerio.ips.utils.DeviceUtils;

public class PolicyManagementService extends IntentService implements BaseRequest.RequestListener<Policies> {
    private static final String TAG = PolicyManagementService.class.getSimpleName();
    private static final String SERVICE_NAME = PolicyManagementService.class.getSimpleName();
    public static final String POLICIES_VERSION_INTENT_KEY = "version";
    /**
     * Created once per service instance and reused for every intent this instance handles.
     */
    private PoliciesRequest mPoliciesRequest;
    private Handler mHandler;

    public PolicyManagementService() {
        super(SERVICE_NAME);
        mPoliciesRequest = new PoliciesRequest();
        // A Handler built with no Looper argument binds to the Looper of the thread that
        // constructs the service.
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as 0. Any mismatch triggers a request, whether the version is
        // newer or older. For example, with local version 3, an intent with 5 sends a request, and
        // an intent with 3 sends nothing.
        int mPoliciesVersion = intent.getIntExtra(POLICIES_VERSION_INTENT_KEY, 0);
        if (mPoliciesVersion != VellerioIPSApplication.getInstance().getPolicyManager().getPoliciesVersionCode()) {
            sendPoliciesRequest();
        }
    }

    public void sendPoliciesRequest() {
        Log.d(TAG, "sendPoliciesRequest");
        UserDetails userDetails = getUserDetails();
        mPoliciesRequest.execute(userDetails, this);
    }

    @NonNull
    private UserDetails getUserDetails() {
        UserDetails userDetails = new UserDetails();
        userDetails.setSerial(Build.SERIAL);
        userDetails.setImei(DeviceUtils.getDeviceId(getApplicationContext()));
        // The version reported to the server is the local one, not the version carried by the
        // intent.
        userDetails.setPolicesVersion(VellerioIPSApplication.getInstance().getPolicyManager().getPoliciesVersionCode());
        Log.d(TAG, userDetails.toString());
        return userDetails;
    }

    @Override
    public void onResponse(Policies policies) {
        VellerioIPSApplication.getInstance().getPolicyManager().updatePolicies(policies);
    }

    @Override
    public void onFailure(Throwable t) {
        Log.e(TAG, "Failed to get polices from server", t);
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }
}
