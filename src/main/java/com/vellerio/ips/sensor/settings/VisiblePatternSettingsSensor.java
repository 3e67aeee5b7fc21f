/*
 * Represents the visible-pattern entry, where isVulnerable delegates to a private helper for the
 * pattern-visibility state. Its action opens the system security settings screen in a new task,
 * and its title and description come from string resources through the base class.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellerio.ips.R;

public class VisiblePatternSettingsSensor extends BaseSettingsSensor {

    public VisiblePatternSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        return isVisiblePatternEnabled();
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // A standard action, so no component name is needed; if nothing handles it, startActivity
        // throws ActivityNotFoundException.
        intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private boolean isVisiblePatternEnabled() {
        return false;
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_visible_pattern_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_visible_pattern_title;
    }
}
