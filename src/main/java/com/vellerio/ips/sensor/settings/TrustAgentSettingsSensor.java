/*
 * Represents the trust-agent entry. Its action opens the system security settings screen through
 * the standard action, in a new task. Its title and description come from string resources through
 * the base class, and private constants name a Settings activity and a lock-screen setting key.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellerio.ips.R;

public class TrustAgentSettingsSensor extends BaseSettingsSensor {

    private static final String TRUST_AGENT_CLASS = "com.android.settings.Settings$TrustAgentSettingsActivity";
    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String ENABLED_TRUST_AGENTS = "lockscreen.enabledtrustagents";

    public TrustAgentSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        return false;
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // Resolved by the system from the standard action, so no component name is needed.
        intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_trust_agent_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_trust_agent_title;
    }

}
