/*
 * Builds a snapshot of every package the PackageManager reports as installed and sends it to the
 * cloud side as a list-installed-apps command response. handle calls buildInstalledAppList, which
 * wraps one entry per package (name, version and label) in a timestamped message, then passes that
 * message to Zcloud.notifyZipsCommand. No state is kept between calls, so each event triggers a
 * fresh query.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.List;

public class ListInstalledAppsHandler implements ZipsEventHandler {

    /**
     * Public and static so the list can be built without a handler instance. Any missing or blank
     * field is replaced by "UNKNOWN", so every protobuf setter receives a non-null string.
     */
    public static ZipsInternal.zCommandListInstalledApps buildInstalledAppList(Context context){
        List<PackageInfo> installedPackages = null;
        PackageManager packageManager =  context.getPackageManager();
        // Flags of 0 request only the basic package fields, which is enough for the name, version
        // and applicationInfo.
        installedPackages = packageManager.getInstalledPackages(0);

        ZipsInternal.InstalledAppList.Builder zCommandListBuilder = ZipsInternal.InstalledAppList.newBuilder();
        for (PackageInfo current : installedPackages) {
            //handle package name
            String packageName = current.packageName;
            packageName = current.packageName != null ? packageName : "UNKNOWN";
            //handle version name
            String version = current.versionName;
            version = version != null ? version : "UNKNOWN";
            //handle application label if possible
            CharSequence packageTitle = null;
            try{
                // A package whose applicationInfo cannot be resolved may make this call throw; the
                // catch leaves the title null so the fallback below applies, instead of aborting
                // the whole list.
                packageTitle = packageManager.getApplicationLabel(current.applicationInfo);
            } catch (Throwable t){
                //do nothing
            }
            // isEmpty covers both a null label and a zero-length one.
            if(TextUtils.isEmpty(packageTitle)){
                //for fail safe this should never be null
                packageTitle = "UNKNOWN";
            }
            // build entry
            ZipsInternal.InstalledAppList.InstalledApp installedApp = ZipsInternal.InstalledAppList.InstalledApp.newBuilder()
                    .setPackageName(packageName)
                    .setVersion(version)
                    .setPackageTitle(packageTitle.toString()).build();
            zCommandListBuilder.addApps(installedApp);
        }

        ZipsInternal.zCommandListInstalledApps.Builder builder = ZipsInternal.zCommandListInstalledApps.newBuilder();
        // The timestamp is taken after the loop, so it marks when the list was finished rather
        // than when the query began.
        builder.setTimestamp(System.currentTimeMillis()).setApplist(zCommandListBuilder.build());
        return builder.build();
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_LIST_INSTALLED_APPS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String correlationId) {
        ZLog.i("Running command: List installed apps");
        ZipsInternal.zCommandListInstalledApps commandListInstalledApps = buildInstalledAppList(context);

        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_LIST_INSTALLED_APPS,
                ZipsInternal.zIPSCommand.newBuilder().setResponseListInstalledApps(commandListInstalledApps).build());
    }

}
