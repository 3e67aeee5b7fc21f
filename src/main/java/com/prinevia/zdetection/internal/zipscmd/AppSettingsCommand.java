/*
 * Applies a server command that updates the app settings. handle reads the settings payload and
 * writes the detection-engine state to the settings content provider. It then records the feature
 * switches and the threshold through ZipsStatistics, starts or stops the danger-zone controller,
 * and stores each non-empty URL in UrlStore. The private setters and the URL stores run in a fixed
 * order within one call. setDetectionStateConfig is public and takes the change source as a
 * parameter; handle always passes true for it.
 */
package com.prinevia.zdetection.internal.zipscmd;

import nl.qbusict.cupboard.CupboardFactory;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.ZipsCommandHandler;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud.zCommandUpdateAppSettings;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;

/**
 * This class handles a ZIPS command of the type: COMMAND_UPDATE_APP_SETTINGS
 *
 */
public class AppSettingsCommand implements ZipsCommandHandler {
    @Override
    public zips_command_names forCommand() {
        return zips_command_names.COMMAND_UPDATE_APP_SETTINGS;
    }

    @Override
    public void handle(Context context, zIPSCommand zipsCommand, String data) {
        // Every setting below is read from this one payload, so each call re-applies the whole set
        // rather than only the changed fields.
        zCommandUpdateAppSettings appSettings = zipsCommand.getUpdateAppSettings();

        logAppSettings("handle()");

        //-- Update the detection-engine-state
        setDetectionStateConfig(context, appSettings.getDetectionEngineState(), true);

        //-- Update DangerZone settings
        setDangerZoneConfig(context, appSettings);

        //-- Update Site Insight settings
        setSiteInsightConfig(appSettings);

        //-- Update Cogito settings
        setCogitoConfig(appSettings);

        //-- Store the DangerZone URL, if available
        if (!TextUtils.isEmpty(appSettings.getDangerZonePrefixUrl()))
        {
            // TextUtils.isEmpty is true for both null and "", so an empty URL in the command
            // leaves whatever UrlStore held before instead of clearing it.
            UrlStore.setUrl("STAT_DANGERZONE_URL", appSettings.getDangerZonePrefixUrl());
        }
        else
        {
            logAppSettings("\tDangerZone url is empty");
        }

        //-- Store the Site Insight URL, if available
        if (!TextUtils.isEmpty(appSettings.getSiteInsightPrefixUrl()))
        {
            UrlStore.setUrl("STAT_SITEINSIGHT_URL", appSettings.getSiteInsightPrefixUrl());
        }
        else
        {
            logAppSettings("\tSite Insight url is empty");
        }

        //-- Store the malware scan URLs, if available
        if (!TextUtils.isEmpty(appSettings.getMalwareUrl()))
        {
            // Unlike the two URLs above, empty malware and filter-scan URLs are skipped without a
            // log line.
            UrlStore.setUrl("MALWARE_URL", appSettings.getMalwareUrl());
        }
        if (!TextUtils.isEmpty(appSettings.getFilterScanUrl()))
        {
            UrlStore.setUrl("FILTER_SCAN_URL", appSettings.getFilterScanUrl());
        }
    }

    // # # # # # # # # # #  # # # # # # # # #
    // # # # # # # # # # #  # # # # # # # # #
    // #  (Private Methods)

    private static void logAppSettings(String text) {
        ZLog.i("UpdateAppSettings: " + text);
    }

    private void setDangerZoneConfig(final Context context, zCommandUpdateAppSettings appSettings) {
        // The enabled flag drives three effects: the stored stat, the location request and the
        // controller start or stop.
        logAppSettings("\tsetDangerZoneConfig: " + appSettings.getDangerzoneEnabled());

        //-- Store the Danger Zone state
        ZipsStatistics.setBooleanStat("STAT_DANGERZONE_ENABLED", appSettings.getDangerzoneEnabled());

        //-- Location service is required when Danger-Zone enabled
        boolean bNotify = appSettings.getDangerzoneEnabled();
        // Location is flagged as required and the fine-location permission is raised only when
        // enabling; disabling leaves STAT_LOCATION_REQUIRED as it was.
        if (bNotify) {

            //-- Flag that location is required
            ZipsStatistics.setBooleanStat("STAT_LOCATION_REQUIRED", true);

            //-- Notify the system
            ZDetectionInternal.notifyPermissionsRequired("android.permission.ACCESS_FINE_LOCATION");
        }

        //-- Enable or disable Danger Zone?
        DangerZoneController dzController = ZDetection.getDangerZoneController(context);
        // With no controller the enabled stat has still been updated, so the stored flag and the
        // running state can differ until a later command arrives.
        if (dzController != null) {
            if (appSettings.getDangerzoneEnabled()) {
                dzController.start();

            } else {
                dzController.stop();
            }
        }
        else {
            logAppSettings("\tDangerZoneController - can't start or stop now.");
        }
    }

    private void setSiteInsightConfig(zCommandUpdateAppSettings appSettings) {
        logAppSettings("\tsetSiteInsightConfig: " + appSettings.getSiteinsightEnabled());
        ZipsStatistics.setBooleanStat("STAT_SITEINSIGHT_ENABLED", appSettings.getSiteinsightEnabled());
    }

    private void setCogitoConfig(zCommandUpdateAppSettings appSettings) {
        logAppSettings("\tsetCogitoConfig: ");
        logAppSettings("\t\tEnabled=" + appSettings.getCogitoEnabled());
        logAppSettings("\t\tThreshold=" + appSettings.getCogitoThreshold());

        ZipsStatistics.setBooleanStat("STAT_COGITO_ENABLED", appSettings.getCogitoEnabled());
        // The threshold goes through setStat rather than setBooleanStat because it is stored as a
        // value, not a switch.
        ZipsStatistics.setStat("STAT_COGITO_THRESHOLD", appSettings.getCogitoThreshold());
    }

    //- - - - - - - - - - - - - - - - - - - - - - - -
    public void setDetectionStateConfig(Context context, boolean state, boolean changeFromServer) {
        logAppSettings("\tsetDetectionStateConfig: enabled=" + state + "\tfromServer=" + changeFromServer);

        // Two settings rows are updated, each addressed by appending the config's text key to the
        // settings URI, with the result written to the "value" column. The engine state comes
        // first and is stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("value", state ? 1 : 0);
        Uri uri = ZDetectionProvider.getContentUriSettings(context).buildUpon()
                .appendPath(ZConfigs.DETECTION_ENGINE_STATE.getTextKey()).build();
        CupboardFactory.getInstance().withContext(context).update(uri, values, null);

        //-- Store how the state was changed
        values = new ContentValues();
        // The source flag is inverted: 0 means the change came from the server and 1 means it did
        // not. For example, handle passes true, so DETECTION_MODIFIED_FROM becomes 0.
        values.put("value", changeFromServer ? 0 : 1);
        uri = ZDetectionProvider.getContentUriSettings(context).buildUpon()
                .appendPath(ZConfigs.DETECTION_MODIFIED_FROM.getTextKey()).build();
        CupboardFactory.getInstance().withContext(context).update(uri, values, null);
    }
}
