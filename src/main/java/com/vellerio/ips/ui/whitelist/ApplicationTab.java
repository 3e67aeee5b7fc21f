/*
 * Lists apps in a whitelist tab and lets the user remove them. onCreate starts an
 * ApplicationLoader and creates an AppLoaderObserver whose onContentChanged callback restarts the
 * loader, so changes are loaded again. onLoadFinished switches between the empty view and the
 * list, then replaces the adapter's data. Each bound row shows the icon and name, queries the
 * app's storage size from the system, and wires a delete button. The views come from
 * BaseWhitelistFragment.onCreateView, and onCreateView here calls it before creating the adapter.
 * onDestroy unregisters the observer through the application context.
 */
package com.vellerio.ips.ui.whitelist;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.actions.RemoveAppFromWhitelistAction;
import com.vellerio.ips.loaders.ApplicationLoader;
import com.vellerio.ips.loaders.ContentObserverListener;
import com.vellerio.ips.receivers.AppLoaderObserver;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.ui.view.RecyclerArrayAdapter;

import java.util.List;
import java.util.UUID;

public class ApplicationTab extends BaseWhitelistFragment implements ContentObserverListener, LoaderManager
    .LoaderCallbacks<List<WLAppInfo>> {

  private ApplicationAdapter mAdapter;
  private AppLoaderObserver mAppObserver;

  public ApplicationTab() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The observer gets the application context and this fragment as listener; onDestroy
    // unregisters it through the same application context.
    mAppObserver = new AppLoaderObserver(getActivity().getApplicationContext(), this);
    // APPS_LOADER_ID is also used by onContentChanged, so the restart replaces this same loader.
    getLoaderManager().initLoader(APPS_LOADER_ID, null, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The loader does not deliver unchanged data again, so a list already shown stays.
    mEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    // The app-specific empty message and image are set on every resume, over the shared empty view
    // from the base layout.
    mEmptyViewText.setText(R.string.empty_app_list);
    mEmptyViewImage.setImageResource(R.drawable.ic_noapp_list);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the field after unregistering means a second onDestroy does not unregister again.
    if (mAppObserver != null) {
      getContext().getApplicationContext().unregisterReceiver(mAppObserver);
      mAppObserver = null;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
      savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    // The adapter starts with null data until the loader delivers a list.
    mAdapter = new ApplicationAdapter(null);
    mRecyclerView.setAdapter(mAdapter);
    return v;
  }

  @Override
  public void onContentChanged() {
    // restartLoader drops the current loader and builds a new one through onCreateLoader, so the
    // app list is read again.
    getLoaderManager().restartLoader(APPS_LOADER_ID, null, this);
  }

  @Override
  public Loader<List<WLAppInfo>> onCreateLoader(int id, Bundle args) {
    ApplicationLoader appLoader = new ApplicationLoader(getActivity());
    return appLoader;
  }

  @Override
  public void onLoadFinished(Loader<List<WLAppInfo>> loader, List<WLAppInfo> appInfo) {
    Log.d("VellerioIPSApplication", "========="+appInfo);
    // A null list and an empty list are treated alike: the empty view is shown and the recycler is
    // hidden.
    if (appInfo == null || appInfo.isEmpty()) {
      // display empty view;
      mEmptyView.setVisibility(View.VISIBLE);
      mRecyclerView.setVisibility(View.GONE);
    } else {

      mRecyclerView.setVisibility(View.VISIBLE);
      mEmptyView.setVisibility(View.GONE);

    }
    // setAll also receives null or empty lists, so the previous rows are replaced even when
    // nothing is shown.
    mAdapter.setAll(appInfo);

  }

  @Override
  public void onLoaderReset(Loader<List<WLAppInfo>> loader) {
    // Only the visibility changes on reset; the adapter keeps whatever items it last received.
    mEmptyView.setVisibility(View.VISIBLE);
    mRecyclerView.setVisibility(View.GONE);
  }

  public class ApplicationAdapter extends RecyclerArrayAdapter<WLAppInfo, AppViewHolder> {

    public ApplicationAdapter(List<WLAppInfo> data) {
      super();
      setAll(data);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.app_item, parent, false);

      AppViewHolder vh = new AppViewHolder(v);
      return vh;
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
      WLAppInfo appInfo = getItem(position);
      // The position is passed along, but bindApp does not use it.
      holder.bindApp(appInfo, position);
    }
  }

  private class AppViewHolder extends RecyclerView.ViewHolder {
    private final Button mDeleteImage;
    private final ImageView mIcon;
    private final TextView mName;
    private final TextView mSize;
    private WLAppInfo mApp;

    public AppViewHolder(View itemView) {
      super(itemView);
      mDeleteImage = (Button) itemView.findViewById(R.id.del_app);
      mIcon = (ImageView) itemView.findViewById(R.id.app_icon);
      mName = (TextView) itemView.findViewById(R.id.app_name);
      mSize = (TextView) itemView.findViewById(R.id.app_size);

    }

    public void bindApp(final WLAppInfo app, int position) {
      mApp = app;
      // The listener is set again on every bind and captures the app bound at that time, so a
      // recycled holder removes the app it now shows.
      mDeleteImage.setOnClickListener((view) -> {
        RemoveAppFromWhitelistAction removeAppFromWhitelist = new RemoveAppFromWhitelistAction();
        removeAppFromWhitelist.execute(getActivity(), app.getPackageName(), IDSSensor.SENSOR_ZIPS);
      });
      mIcon.setImageDrawable(app.getIcon());
      mName.setText(app.getName());
      // The size text is cleared first so that a recycled row never shows the previous app's size
      // while the new one is computed.
      mSize.setText("");

      // Storage size is queried for each app bound, since the size text was just emptied.
      if (mSize.getText().equals("")) {
        // These queries run on the calling thread each time a row is bound.
        StorageStatsManager storageStatsManager = (StorageStatsManager) getActivity().getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        // Stays empty if no volume returns stats, so the row then shows no size.
        String size_total = "";
        // use the size from the first volume that reports stats for this package
        for (StorageVolume storageVolume : storageVolumes) {
          String uuidStr = storageVolume.getUuid();
          try {
            // A volume with no UUID string is the primary storage, which the stats service knows as
            // UUID_DEFAULT. A volume id that is no UUID (a short serial) throws and is skipped.
            UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
            UserHandle user = android.os.Process.myUserHandle();
            StorageStats stats = null;
            try {
              stats = storageStatsManager.queryStatsForPackage(uuid, app.getPackageName(), user);

              // Counts app and data bytes but not cache. For example, 10,000,000 app bytes plus
              // 5,000,000 data bytes gives 15,000,000, which Formatter renders as a localized size
              // string.
              long storageTotal = stats.getAppBytes() + stats.getDataBytes();
              size_total = formatFileSize(storageTotal);
              // Stops at the first volume that answers.
              break;
            } catch (Exception e) {
              // A failed query on one volume is logged, and the loop moves on to the next volume.
              Log.e("VellerioIPSApplication", e.getMessage());
            }

          } catch (Exception e) {
          }
        }
        mSize.setText(size_total);

      }


    }

    private String formatFileSize(long size) {
      // Formats with the application instance as context, so the result does not depend on the
      // activity still being attached.
      return Formatter.formatFileSize(VellerioIPSApplication.getInstance(), size);
    }
  }
}
