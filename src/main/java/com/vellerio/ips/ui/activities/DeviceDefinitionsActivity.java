/*
 * Lists device settings that the settings sensors report as vulnerable. Each resume shows a
 * looping scanning animation and starts a scan with this activity as the listener. On completion,
 * an empty result switches to a "no issues" animation. Otherwise the found-issues animation plays,
 * and once it has run the empty view gives way to a RecyclerView of the flagged sensors. Tapping a
 * row runs that sensor's action. getHandler exposes the activity's Handler to callers of the
 * listener.
 */
package com.vellerio.ips.ui.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.settings.ISettingsSensor;
import com.vellerio.ips.sensor.settings.SettingsSensorManager;
import com.vellerio.ips.ui.view.DividerItemDecoration;
import com.vellerio.ips.ui.view.RecyclerArrayAdapter;

import java.util.List;

/**
 * Shows a list of device settings issue
 */
public class DeviceDefinitionsActivity extends AppCompatActivity implements SettingsSensorManager.VulnerableSensorsListener{

	private RecyclerView mRecyclerView;
	private DefaultItemAnimator mAnimation;
	private SettingsSensorAdapter mSettingsSensorAdapter;
	/**
	 * Created in onCreate on the main thread. It delays the switch to the result list and is also
	 * returned from getHandler.
	 */
	private Handler mHandler;

	/**
	 * The empty view doubles as the scanning/result animation area until a non-empty result is
	 * shown.
	 */
	private View mEmptyView;
	private ImageView mEmptyViewImage;
	private TextView mEmptyViewText;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_definition_recycleview);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mHandler = new Handler();

		mEmptyView = findViewById(R.id.empty_view);
		mEmptyViewImage = (ImageView)findViewById(R.id.empty_view_image);
		mEmptyViewText = (TextView)findViewById(R.id.empty_view_text);
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// The list's size does not depend on its items, so adapter changes need not re-measure the
		// RecyclerView.
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		mAnimation = new DefaultItemAnimator();
		mRecyclerView.setItemAnimator(mAnimation);
		// A divider drawable separates the rows.
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getDrawable(R.drawable.line_divider),false,true));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume restarts the scanning animation and a fresh scan, so returning to the screen
		// rescans.
		mEmptyViewText.setText(getString(R.string.security_center_protection_device_definitions_subtitle_scanning));
		mEmptyViewImage.setBackgroundResource(R.drawable.scanning_animation_loop);
		// The cast only works because the background set just above is a frame animation.
		AnimationDrawable frameAnimation = (AnimationDrawable) mEmptyViewImage.getBackground();
		frameAnimation.start();

		// scan the settings sensors for vulnerabilities
		VellerioIPSApplication.getInstance().getSettingsSensorManager().scanVulnerableSensors(this);

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen instead of navigating to a parent.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onVulnerableSensorsScanCompleted(final List<ISettingsSensor> threatDetectedSensors) {
		// The list must be non-null. When it is empty, no adapter is set and only the empty view
		// is shown.
		if(threatDetectedSensors.isEmpty()) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyViewText.setText(getString(R.string.device_security_definitions_empty_view_text));
			mEmptyViewImage.setBackgroundResource(R.drawable.scanning_animation_loop_to_not_found_issues);
			AnimationDrawable frameAnimation = (AnimationDrawable) mEmptyViewImage.getBackground();
			frameAnimation.start();
		} else {
			/** start found animation found **/
			mEmptyViewImage.setBackgroundResource(R.drawable.scanning_animation_loop_to_found_issues);
			// This is final so the delayed runnable can read its frame count.
			final AnimationDrawable frameAnimation = (AnimationDrawable) mEmptyViewImage.getBackground();
			frameAnimation.start();

			/** wait on display complete*/
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// set adapter with scan result
					mRecyclerView.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.GONE);
					// Each completed scan builds a new adapter, replacing any list from an earlier
					// scan.
					mSettingsSensorAdapter = new SettingsSensorAdapter(threatDetectedSensors);
					mRecyclerView.setAdapter(mSettingsSensorAdapter);
				}
			},frameAnimation.getNumberOfFrames() * getResources().getInteger(R.integer.device_definitions_animation_frame_time_millis) + 100);
		}
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Holds the flagged sensors passed in at construction and binds one row per sensor.
	 */
	private class SettingsSensorAdapter extends RecyclerArrayAdapter<ISettingsSensor, SettingsSensorAdapter.DeviceDefinitionViewHolder> {

		/**
		 * The scan result is loaded once through addAll; the adapter is not refilled later.
		 */
		public SettingsSensorAdapter(List<ISettingsSensor> threatDetectedSensors) {
			// fill a list
			addAll(threatDetectedSensors);
		}

		@Override
		public DeviceDefinitionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_seneor_item, parent, false);
			return new DeviceDefinitionViewHolder(view);
		}

		@Override
		public void onBindViewHolder(DeviceDefinitionViewHolder holder, int i) {
			// Rows are bound by position, so row i shows the i-th sensor of the scan result.
			holder.bindApp(getItem(i));
		}

		class DeviceDefinitionViewHolder extends RecyclerView.ViewHolder {
			private TextView descriptionTextView;
			private TextView titleTextView;
			private View container;

			public DeviceDefinitionViewHolder(View itemView) {
				super(itemView);
				// The whole row view is kept so a tap anywhere on it triggers the action.
				container = itemView;
				titleTextView = (TextView) itemView.findViewById(R.id.title);
				descriptionTextView = (TextView) itemView.findViewById(R.id.description);
			}

			public void bindApp(final ISettingsSensor settingsSensor) {
				titleTextView.setText(settingsSensor.getTitle());
				descriptionTextView.setText(settingsSensor.getDescription());

				// A new listener is set on every bind, so a recycled row always acts on the sensor
				// it currently shows.
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						settingsSensor.doAction();
					}
				};
				container.setOnClickListener(onClickListener);
			}

		}
	}

}
