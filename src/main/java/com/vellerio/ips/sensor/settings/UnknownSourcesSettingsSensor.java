/*
 * Flags the device when installs from unknown sources are allowed, as read from the secure
 * setting. Its action opens the screen that manages which apps may install unknown apps.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellerio.ips.R;

public class UnknownSourcesSettingsSensor extends BaseSettingsSensor {

    public UnknownSourcesSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        return isNonMarketAppsAllowed();
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // A standard action, so the system resolves the handling screen; NEW_TASK lets a
        // non-Activity Context start it.
        intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private boolean isNonMarketAppsAllowed() {
        // A missing setting reads as 0 and is not flagged; only a value above 0 counts, so 1 gives
        // true and 0 gives false.
        return Settings.Secure.getInt(getContext().getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0;
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_unknown_sources_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_unknown_sources_title;
    }
}
