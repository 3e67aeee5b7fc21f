package com.vellerio.ips.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.ui.whitelist.ViewPagerAdapter;

/**
 * The main screen, opened from the launcher and from the protection state notification: the
 * protection state, the way to the device settings screen, and the Wi-Fi and app whitelists.
 */
public class SecurityCenterActivity extends AppCompatActivity {

    private TextView mProtectionState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_center);
        // onCreate always runs before onResume, so this view is set by the time onResume writes
        // the state.
        mProtectionState = (TextView) findViewById(R.id.protection_state);

        findViewById(R.id.device_definitions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SecurityCenterActivity.this, DeviceDefinitionsActivity.class));
            }
        });

        // Tab 0 is the Wi-Fi whitelist, tab 1 the app whitelist.
        CharSequence[] titles = {getString(R.string.security_center_whitelist_wifi_title),
                getString(R.string.security_center_whitelist_apps_title)};
        ViewPager pager = (ViewPager) findViewById(R.id.whitelist_pager);
        // The page count is titles.length, so every whitelist tab needs a title in this array.
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), titles, titles.length));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same state as the sticky notification shows: whether the ZIPS sensor is enabled.
        boolean isOn = VellerioIPSApplication.getInstance().getSensorManager()
                .getSensor(IDSSensor.SENSOR_ZIPS).isEnable();
        // The state is set on every resume, not once in onCreate, so it is current after returning
        // from another screen such as device settings.
        mProtectionState.setText(isOn ? R.string.security_center_protection_state_description_on
                : R.string.security_center_protection_state_description_off);
    }
}
