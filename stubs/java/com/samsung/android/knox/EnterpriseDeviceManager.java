// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.EnterpriseDeviceManager.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.security.DeviceSecurityPolicy;

public class EnterpriseDeviceManager {
    // One per process, so policy state lasts across getInstance calls.
    private static EnterpriseDeviceManager instance;

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final Firewall firewall = new Firewall();

    private EnterpriseDeviceManager() {
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnterpriseDeviceManager();
        }
        return instance;
    }

    /**
     * Always 0 in this stub, unlike Knox, which gives the device's Knox API level.
     */
    public static int getAPILevel() {
        return 0;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return deviceSecurityPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }
}
