/*
 * Turns a reported attack event into a stored Threat, a user notification and a set of device
 * responses. handle converts the event into a Threat and asks shouldProcessThreat whether it only
 * repeats an already recorded suspected APK. If it does not, handle inserts the threat through the
 * content provider and notifies listeners. It then walks the response list twice: once for regular
 * responses, which subclasses implement through the four abstract methods, and once for KNOX
 * responses, which go to KnoxManager. The class holds no fields; everything comes from the event
 * and from stored threats.
 */
package com.prinevia.zdetection.internal.internalevent;

import nl.qbusict.cupboard.CupboardFactory;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.common.ThreatInternalIds;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkPathUtils;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.File;
import java.util.List;

public abstract class ReportAttackHandler implements ZipsEventHandler {

    /**
     * Prefixes each line so that report-handling output can be picked out of the shared log.
     */
    private static void logReportMessage(String fmt, Object... args){
        ZLog.i("ReportAttack: " + fmt, args);
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK;
    }

    //Some threats can happen over and over for downloaded apks, and if they already detected it is not neccesary to keep detecting it.
    private boolean shouldProcessThreat(Context context,  Threat threat){
        // Starts as true, so these threats are processed unchanged: any threat other than
        // APK_SUSPECTED, and any APK_SUSPECTED threat that is neither installed nor downloaded
        // malware.
        boolean shouldProcess = true;
        if( threat.threatInternalId == ThreatType.APK_SUSPECTED.getValue()) {
            String appName = threat.getPackageName();
            String sourcePath = threat.getMalwareSource();
            boolean threatDetectedLocally = threat.getDetectedLocally();

            logReportMessage("\tPackage: " + appName);
            logReportMessage("\tSource: " + sourcePath);
            logReportMessage("\tDetected Locally: " + threatDetectedLocally);
            logReportMessage("\tPath: " + threat.getMalwarePath());

            // Both the package name and the malware source are required; without them the
            // signature lookup and the repeat check below have nothing to key on.
            if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(sourcePath)) {
                logReportMessage("\tThreat for malware has no package value. Ignoring Report.");
                shouldProcess = false;
            }
            else {
                String signature = ApkPathUtils.getPackageSignature(appName);

                boolean isWhiteListed = ZDetectionInternal.isAppWhiteListed(signature);
                boolean isBlackListed = ZDetectionInternal.isAppBlackListed(signature);
                logReportMessage("\twhitelisted: " + isWhiteListed);
                logReportMessage("\tblacklisted: " + isBlackListed);
                // A whitelisted signature is skipped only when it is not also blacklisted, so a
                // signature on both lists is still processed.
                if ( isWhiteListed && !isBlackListed ) {
                    logReportMessage("\tThis apk is white listed. Don't process threat.");
                    shouldProcess = false;
                }
                else {

                    Threat existingAppThreat = ThreatUtil.getLatestAppThreat(appName, threat.getMalwarePath(), ThreatType.APK_SUSPECTED);
                    logReportMessage("\tThreat exists: " + (existingAppThreat != null));
                    // With no earlier threat the time is 0, so the comparisons below pass and the
                    // first report for an app is processed.
                    long tstamp = (existingAppThreat != null) ? (existingAppThreat.getAttackTime()) : 0;
                    logReportMessage("\tThreat time: " + ZipsStatistics.formatDate(context, tstamp));
                    if (ThreatUtil.isInstalledMalware( threat )) {
                        try {
                            PackageManager pm = context.getPackageManager();
                            PackageInfo pInfo = pm.getPackageInfo(appName, 0);
                            // The later of install and update time marks when the current APK
                            // arrived. Example: an earlier threat at 1000, firstInstallTime 500
                            // and lastUpdateTime 1200 give 1200, and 1000 <= 1200 processes the
                            // report because the app changed after the last detection. An earlier
                            // threat at 1500 would be dropped as a repeat.
                            long lastInstalledTime = Math.max(pInfo.firstInstallTime, pInfo.lastUpdateTime);
                            logReportMessage("\tAPK time: " + ZipsStatistics.formatDate(context, lastInstalledTime));
                            shouldProcess = tstamp <= lastInstalledTime;
                            logReportMessage("\tProcess threat: " + shouldProcess);

                        } catch (PackageManager.NameNotFoundException e) {
                            logReportMessage("\tAPK is no longer installed. Ignoring Report");
                            shouldProcess = false;
                        }
                    }
                    else if (ThreatUtil.isDownloadedMalware( threat )) {
                        File f = new File(threat.getMalwarePath());
                        if (!f.exists()) {
                            logReportMessage("\tAPK is no longer in downloads. Ignoring Report");
                            shouldProcess = false;
                        }
                        else {
                            logReportMessage("\tAPK time: " + ZipsStatistics.formatDate(context, f.lastModified()));
                            // Same rule as for installed apps, but using the file's modification
                            // time: a report is dropped when the stored threat is newer than the
                            // file.
                            shouldProcess = tstamp <= f.lastModified();
                            logReportMessage("\tProcess threat: " + shouldProcess);
                        }
                    }
                }
            }
        }
        return shouldProcess;

    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String correlationId) {
        // packageName, ssid and pid are read up front because the responses below use them as
        // their targets.
        ZipsInternal.zEventReportAttack attack = event.getActionReportAttack();
        String packageName = attack.getAttackInformation().getPackageName();
        String ssid = attack.getAttackInformation().getSsid();
        int pid = attack.getAttackInformation().getProcessPid();
        Threat threat = ThreatInternalIds.toThreat(attack);

        logReportMessage("handle(): " + threat.getHumanThreatType() + " ThreatType=" + threat.getThreatType());

        // Only threats that pass the filter are stored, shown or answered; a rejected report
        // leaves nothing behind but its log lines.
        if( this.shouldProcessThreat(context,threat) ) {
            // Insert the new Threat into the database using the content provider.
            Uri threatUri = CupboardFactory.getInstance().withContext(context).put(ZDetectionProvider.getContentUriThreats(context), threat);
            // The same response list drives the alert flag and both response loops below, so a
            // response listed twice runs twice.
            List<ZipsZcloud.response_type> attackResponeTypes = attack.getAttackInformation().getResponsesList();

            if (attackResponeTypes.contains(ZipsZcloud.response_type.ALERT_USER)) {
                // The flag is set after the put call, on the object that is then passed to
                // notifyNewThreat.
                threat.setAlertVisible(true);
            }

            logReportMessage("\tAlertUser=" + threat.isAlertVisible());
            ZDetectionInternal.notifyNewThreat(threatUri, threat);

            // Stays true unless KNOX_BLOCK_ANDROID_ACTIONS appears anywhere in the list.
            boolean processThreat = true;

            // KNOX_BLOCK_ANDROID_ACTIONS suppresses the regular (non-KNOX) responses.
            for (ZipsZcloud.response_type action : attackResponeTypes) {
                if(action == ZipsZcloud.response_type.KNOX_BLOCK_ANDROID_ACTIONS){
                    processThreat = false;
                    break;
                }
            }

            //
            // Do we have processed any regular threat responses?
            //
            if( processThreat ) {
                // Anything that is not knox specific
                for (ZipsZcloud.response_type action : attackResponeTypes) {
                    // Each response has its own try block, so one failing response does not stop
                    // the rest.
                    try {
                        // Responses not matched here, including every KNOX one, fall through the
                        // switch with no effect.
                        switch (action) {
                            case DISABLE_BLUETOOTH:
                                disableBluetooth();
                                break;
                            case DISCONNECT_WIFI:
                                disconnectWifi(context);
                                break;
                            case KILL_PROCESS:
                                killProcess(context,packageName,pid);
                                break;
                            case NETWORK_SINKHOLE:
                                startNetworkSinkhole(context);
                                break;
                        }
                    } catch (Throwable u) {
                        ZLog.errorException("Error applying action for threat, error thrown. Continuing to next action..", u);
                    }
                }
            }

            //
            // Any KNOX specific responses?
            //
            for (ZipsZcloud.response_type action : attackResponeTypes) {
                // KNOX responses run whether or not the regular ones were suppressed, again with
                // one try block per response.
                try {
                    switch (action) {
                        case KNOX_ACTION_NETWORK:
                            logReportMessage("\tApplying KNOX Firewall to package " + packageName);
                            KnoxManager.denyPackageTraffic(context,packageName);
                            break;
                        case KNOX_BLOCK_ALL_NETWORK:
                            logReportMessage("\tApplying KNOX_BLOCK_ALL_NETWORK threat response");
                            KnoxManager.blockAllNetworkWithFirewall(context);
                            break;
                        case KNOX_BLOCK_BLUETOOTH:
                            logReportMessage("\tApplying KNOX_BLOCK_BLUETOOTH threat response");
                            KnoxManager.blockAllBluetooth(context);
                            break;
                        case KNOX_BLOCK_CELLULAR_DATA:
                            logReportMessage("\tApplying KNOX_BLOCK_CELLULAR_DATA threat response");
                            KnoxManager.blockCellularData(context);
                            break;
                        case KNOX_BLOCK_PHONECALLS:
                            logReportMessage("\tApplying KNOX_BLOCK_PHONECALLS threat response");
                            KnoxManager.blockPhonecalls(context);
                            break;
                        case KNOX_BLOCK_SMS:
                            logReportMessage("\tApplying KNOX_BLOCK_SMS threat response");
                            KnoxManager.blockSMS(context);
                            break;
                        case KNOX_BLOCK_WIFI_SSID:
                            logReportMessage("\tApplying KNOX_BLOCK_WIFI_SSID threat response for ssid " + ssid);
                            KnoxManager.blockWifiSSID(context, ssid);
                            break;
                        case KNOX_DISABLE_APP:
                            logReportMessage("\tApplying KNOX_DISABLE_APP threat response for package " + packageName);
                            KnoxManager.disableApplication(context,packageName);
                            break;
                        case KNOX_UNINSTALL_APP:
                            logReportMessage("\tApplying KNOX_UNINSTALL_APP threat response with KEEP DATA ON for package " + packageName);
                            // true asks KnoxManager to keep the app's data when uninstalling, as
                            // the log line states.
                            KnoxManager.uninstallApplication(context,packageName,true);
                            break;
                    }
                } catch (Throwable u) {
                    ZLog.errorException("Error applying action for threat, error thrown. Continuing to next action..", u);
                }
            }
        }
    }

    /**
     * Implemented by subclasses; handle calls these four only from the regular-response loop.
     */
    abstract void disconnectWifi(Context context);

    abstract void killProcess(Context context, String packageName, int pid);

    abstract void disableBluetooth();

    abstract void startNetworkSinkhole(Context context);

}
