/*
 * Shows the whitelisted Wi-Fi networks as a list with a delete button on each row, and switches to
 * an empty-state view when there are none. A loader supplies the list. A WifiLoaderObserver
 * created in onCreate is given this fragment as its listener, and onContentChanged restarts the
 * loader so the list is read again. onLoadFinished and onLoaderReset swap between the list and the
 * empty view and refill the adapter, and tapping delete removes that network from the whitelist by
 * its BSSID.
 */
package com.vellerio.ips.ui.whitelist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellerio.ips.R;
import com.vellerio.ips.actions.RemoveNetworkFromWhitelistAction;
import com.vellerio.ips.loaders.ContentObserverListener;
import com.vellerio.ips.loaders.WifiLoader;
import com.vellerio.ips.receivers.WifiLoaderObserver;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.ui.view.RecyclerArrayAdapter;

import java.util.List;

public class WifiTab extends BaseWhitelistFragment implements ContentObserverListener,
        LoaderManager.LoaderCallbacks<List<WLWifiInfo>> {

    private WiFiAdapter mAdapter;
    private WifiLoaderObserver mWifiObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is built with the application context, the same context it is unregistered
        // from in onDestroy.
        mWifiObserver = new WifiLoaderObserver(getActivity().getApplicationContext(), this);

        // initLoader reuses an existing loader with this id, such as one kept across a
        // configuration change, instead of creating a new one.
        getLoaderManager().initLoader(WIFI_LOADER_ID, null, this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The empty view shows while the list is empty; the loader does not deliver unchanged
        // data again, so a list already shown stays.
        mEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        mEmptyViewText.setText(R.string.empty_wifi_list);
        mEmptyViewImage.setImageResource(R.drawable.ic_nowifi_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter starts with no data, and it must exist before onResume and onLoadFinished
        // run because both of them read it.
        mAdapter = new WiFiAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWifiObserver != null) {
            getContext().getApplicationContext().unregisterReceiver(mWifiObserver);
            // Clearing the field means a later call skips the unregister step.
            mWifiObserver = null;
        }
    }

    @Override
    public void onContentChanged() {
        // restartLoader drops the current loader and starts a new one, so the changed whitelist
        // data is read again.
        getLoaderManager().restartLoader(WIFI_LOADER_ID, null, this);
    }

    @Override
    public Loader<List<WLWifiInfo>> onCreateLoader(int id, Bundle args) {
        return new WifiLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<WLWifiInfo>> loader, List<WLWifiInfo> data) {
        // A null list is handled like an empty one and shows the empty view; in both cases the
        // data is still passed to the adapter.
        if (data != null && !data.isEmpty()) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
        mAdapter.setAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<WLWifiInfo>> loader) {
        // The loader's data can no longer be used, so the rows are cleared and the empty view is
        // shown.
        mEmptyView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mAdapter.clear();
    }

    private class WifiViewHolder extends RecyclerView.ViewHolder {

        private WLWifiInfo mWifi;

        private final Button mDeleteImage;
        private final ImageView mIcon;
        private final TextView mWifiName;
        private final TextView mWifiId;


        public WifiViewHolder(View itemView) {
            super(itemView);
            mDeleteImage = (Button) itemView.findViewById(R.id.del_wifi);

            mIcon = (ImageView) itemView.findViewById(R.id.ic_wifi);
            mWifiName = (TextView) itemView.findViewById(R.id.wifi_name);
            mWifiId = (TextView) itemView.findViewById(R.id.wifi_bssid);
        }


        public void bindWifi(WLWifiInfo wifiInfo, final int position) {
            mWifi = wifiInfo;

            // The listener reads mWifi when it is tapped, not when it is bound, so a reused holder
            // deletes whichever network it shows at that moment.
            mDeleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new RemoveNetworkFromWhitelistAction().execute(getActivity(), mWifi.getBssid(),
                            IDSSensor.SENSOR_ZIPS);
                }
            });
            mWifiName.setText(mWifi.getName());
            mWifiId.setText(mWifi.getBssid());
        }
    }

    private class WiFiAdapter extends RecyclerArrayAdapter<WLWifiInfo, WifiViewHolder> {


        public WiFiAdapter(List<WLWifiInfo> wiFiList) {
            setAll(wiFiList);
        }

        @Override
        public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false for attachToRoot lets the RecyclerView attach the row itself, while
            // the parent still supplies the row's layout parameters.
            View wifiView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_item, parent, false);
            return new WifiViewHolder(wifiView);
        }

        @Override
        public void onBindViewHolder(WifiTab.WifiViewHolder holder, int position) {
            holder.bindWifi(getItem(position), position);
        }
    }

}
