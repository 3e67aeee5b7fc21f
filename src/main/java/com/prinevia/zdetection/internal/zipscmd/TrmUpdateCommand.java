package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.SupportedFeatures.FEATURE;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.ZipsCommandHandler;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.SafetyNetChecker;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.TRMUpdate;
import com.prinevia.zips.zcloud.ZipsZcloud.ThreatCollect;
import com.prinevia.zips.zcloud.ZipsZcloud.ThreatResponse;
import com.prinevia.zips.zcloud.ZipsZcloud.response_type;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles a ZIPS command of the type: COMMAND_SET_THREAT_RESPONSE
 *
 */
public class TrmUpdateCommand implements ZipsCommandHandler {
    @Override
    public zips_command_names forCommand() {
        return zips_command_names.COMMAND_SET_THREAT_RESPONSE;
    }

    @Override
    public void handle(Context context, zIPSCommand command, String data) {
        logTrm("handle()");

        //- - - - - - - - - - - - - - - - - - - -
        TRMUpdate trmUpdate = command.getTrmUpdate();
        logTrm("\tCalling ThreatResponseManager.updateTRM(...)");
        // Logged for every TRM command, whether or not its contents differ from the last one.
        ZipsStatistics.logEvent("Downloaded TRM");

        //Get our supported features.
        setSupportedFeatures(trmUpdate.getSupportedFeaturesList());

        // Feature flags are reset and re-set before the response manager sees the update, so
        // anything it reads from SupportedFeatures already reflects this TRM.
        ZDetectionInternal.getThreatResponseManager().updateTRM(trmUpdate);

        //-- Set SafetyNet API Key now that we've got it
        SafetyNetChecker.setApiKey(context, command.getTrmUpdate().getAndroidApiKey());

        //-- Set Knox License Key now that we've got it
        KnoxManager.setApiKey(context, command.getTrmUpdate().getKnoxLicenseKey());

        //- - - - - - - - - - - - - - - - - - - -
        //-- Initialize the response to the threats
        this.initializeResponseList(context, command.getTrmUpdate().getThreatResponsesList());

        //-- Update the Danger Zone URL
        if (!TextUtils.isEmpty(command.getTrmUpdate().getDangerZoneUrl())) {
            UrlStore.setUrl("STAT_DANGERZONE_URL", command.getTrmUpdate().getDangerZoneUrl());
        }

        //-- Update the Customer Name
        try {
            // If the lookup of the customer name throws, the exception is caught and logged, and
            // processing carries on with the threat-collect list.
            ZipsStatistics.setStat("STAT_CUSTOMER_NAME", command.getTrmUpdate().getCustomerInfo().getName());
            logTrm("Updated customer name: " + command.getTrmUpdate().getCustomerInfo().getName());
        } catch (Exception e) {
            //-- this trm does not have a customer name
            ZLog.infoException("No customer name set in TRM", e);
        }

        // Check the threatCollectList.
        applyThreatCollectList(context, trmUpdate);

        // The download time is recorded only after every setting above has been applied, so an
        // exception earlier in this method leaves the previous date in place.
        ZipsStatistics.setStat("STAT_TRM_DOWNLOAD_DATE", System.currentTimeMillis());
        // Queues message 4570 with a 30000 ms (30 second) delay once the TRM has been applied.
        ZcloudRunnerService.queueMsg(4570, 30000L);
    }

    private void applyThreatCollectList(Context context, TRMUpdate trm) {
        logTrm("checkThreatCollectionList:");
        for (ThreatCollect tc : trm.getThreatCollectList()) {
            threat_type threat = tc.getThreat();
            logTrm("\tThreat:" + tc.getThreat() + " collect=" + tc.getCollect());

            // Each ThreatCollect entry only sets its own switch; threats not listed here are
            // ignored, and a threat missing from the list leaves its earlier setting unchanged.
            if (threat == threat_type.DANGERZONE_CONNECTED) {
                ZDetection.getDangerZoneController(context).setRequestConnectMode(tc.getCollect());

            } else if (threat == threat_type.DANGERZONE_NEARBY) {
                ZDetection.getDangerZoneController(context).setRequestProximityMode(tc.getCollect());

            } else if (threat == threat_type.ROGUE_ACCESS_POINT_NEARBY) {
                ZipsStatistics.setBooleanStat("STAT_ROGUE_ACCESS_NEARBY_ENABLED", tc.getCollect());

            } else if (threat == threat_type.BLUEBORNE_VULNERABLE) {
                ZipsStatistics.setBooleanStat("STAT_BLUEBORNE_ENABLED", tc.getCollect());

            } else if (threat == threat_type.ANDROID_NOT_UPDATED) {
                ZipsStatistics.setBooleanStat("STAT_ANDROID_NOT_UPDATED_ENABLED", tc.getCollect());

            } else if (threat == threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION) {
                ZipsStatistics.setBooleanStat("STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED", tc.getCollect());

            } else if (threat == threat_type.GOOGLE_PLAY_PROTECT_DISABLED) {
                ZipsStatistics.setBooleanStat("STAT_VERIFY_APPS_ENABLED", tc.getCollect());
            }
        }
    }

    /**
     * Turns off all features, then enables each feature of the SupportedFeatures
     * list that this version of ZDetection knows about.
     */
    private void setSupportedFeatures(List<ZipsZcloud.SupportedFeatures> supportedFeatures) {
        // Every feature is cleared first, so an empty list leaves all features off, and a feature
        // dropped from a later TRM is switched off.
        logTrm("setSupportedFeatures: size=" + supportedFeatures.size());
        ZipsStatistics.logEvent("Supported Features: " + supportedFeatures.size());

        //- - - - - - - - - - - - - - - - - - - - - - - - -
        //-- All features are turned off until the TRM sets them
        SupportedFeatures.setAllFeatures(false);

        //- - - - - - - - - - - - - - - - - - - - - - - - -
        //-- Determine which features are supported
        FEATURE feature;
        // Duplicate entries are harmless because setSupported only ever sets a feature to true.
        for (ZipsZcloud.SupportedFeatures sf : supportedFeatures) {
            logTrm("\tEnabling: " + sf.name());
            ZipsStatistics.logEvent("Enabling: " + sf.name());

            //- - - - - - - - - - - - - - - - -
            //-- Translate from ZipsZcloud SupportedFeatures to a ZDetection FEATURE
            if (sf == ZipsZcloud.SupportedFeatures.VULNERABLE_OS) {
                feature = FEATURE.VULNERABLE_OS;

            } else if (sf == ZipsZcloud.SupportedFeatures.COMBINED_WHITELIST_BLACKLIST) {
                feature = FEATURE.COMBINED_WHITE_BLACKLIST;

            } else if (sf == ZipsZcloud.SupportedFeatures.BLUEBORNE_VULNERABLE_SUPPORT) {
                feature = FEATURE.VULNERABLE_BLUEBORNE;

            } else if (sf == ZipsZcloud.SupportedFeatures.MALWARE_FILTER_SCAN_SUPPORT) {
                feature = FEATURE.FILTER_SCAN;

            } else {
                //-- ZipsZcloud has an enum that ZDetection does not know about
                continue;
            }

            //- - - - - - - - - - - - - - - - -
            SupportedFeatures.setSupported(feature, true);
        }
    }

    /**
     * Parse and initialize any responses required.
     */
    private void initializeResponseList(Context context, List<ThreatResponse> responseList) {
        logTrm("initializeResponseList()");

        // Both flags start false, so an empty response list requests no permissions and stores
        // false for the VPN stat.
        boolean requiresKnox    = false;
        boolean requiresVpn     = false;

        //- - - - - - - - - - - - - - - -
        //-- Iterate through the threat-response list
        for (ThreatResponse tr : responseList) {
            logTrm("\t\tResponse for threat: " + tr.getThreat());

            //-- Does the threat-response have a Knox Action?
            for (response_type rt : tr.getResponsesList()) {
                logTrm("\t\t\tResponse Type: " + rt);

                // Any one Knox response type anywhere in the list is enough; the whole list is
                // still scanned so a sinkhole response is not missed.
                if (rt == response_type.KNOX_ACTION_NETWORK ||
                    rt == response_type.KNOX_BLOCK_ALL_NETWORK ||
                    rt == response_type.KNOX_BLOCK_BLUETOOTH ||
                    rt == response_type.KNOX_BLOCK_CELLULAR_DATA ||
                    rt == response_type.KNOX_BLOCK_PHONECALLS ||
                    rt == response_type.KNOX_BLOCK_SMS ||
                    rt == response_type.KNOX_BLOCK_WIFI_SSID ||
                    rt == response_type.KNOX_DISABLE_APP ||
                    rt == response_type.KNOX_UNINSTALL_APP) {
                    requiresKnox = true;

                } else if (rt == response_type.NETWORK_SINKHOLE) {
                    //-- VPN is needed for the Sinkhole service
                    requiresVpn = true;
                }
            }
        }

        //- - - - - - - - - - - - - - - -
        List<String> permissions = new ArrayList<>();

        //-- If a Knox response was found in the threat-response-list, we need to ensure we have the Knox permissions
        if (requiresKnox) {
            logTrm("\tFound Knox Action. Tell Config to initialize.");
            // Knox and device admin are requested only when the Knox permission has never been
            // requested, so a repeated TRM does not ask again; a count of zero or below counts as
            // never requested.
            ZPermissionChecker permChecker = new ZPermissionChecker(context, false);

            //-- Check if permission is already requested
            if (permChecker.getPermissionRequestCount("prinevia.mock.permission.knox") <= 0) {

                //-- Device admin is requested together with Knox
                permissions.add("prinevia.mock.permission.deviceadmin");

                //-- Add the Knox permission to the list
                permissions.add("prinevia.mock.permission.knox");
            }
        }

        //-- If a VPN is needed, we need to ensure we have the BIND_VPN_SERVICE permission
        if (requiresVpn) {
            logTrm("\tVPN Service is required...");
            // The VPN permission is added on every TRM that has a sinkhole response, with no
            // request-count check.
            permissions.add("android.permission.BIND_VPN_SERVICE");
        }
        // Written on every TRM, so the stat is reset to false when a later TRM has no sinkhole
        // response.
        ZipsStatistics.setBooleanStat("STAT_VPN_IN_TRM_RESPONSE", requiresVpn);

        //-- Finally, if there are any permissions waiting, notify that they are required
        if (!permissions.isEmpty()) {
            // A single notification carries every pending permission; none is sent when the list
            // is empty.
            ZDetectionInternal.notifyPermissionsRequired(permissions.toArray(new String[]{}));
        }
    }

    private static void logTrm(String text) {
        ZLog.i("SetTRM: " + text);
    }
}
