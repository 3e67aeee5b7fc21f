/*
 * Tracks the BlueBorne-vulnerable flag that the server sends and reports only changes back to it.
 * The last flag is kept in private shared preferences. When the new flag differs from the stored
 * one, handle builds one event and sends it through Zcloud. A vulnerable device gets a
 * threat-detected event. A device that is no longer vulnerable gets a mitigated event, after the
 * stored BlueBorne threats are removed. The new flag is saved on every call, so repeated identical
 * commands send nothing.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.commandcontracts.ZipsCommandHandler;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventBlueborneMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names;

import java.util.List;

public class BlueBorneVulnerableCommand implements ZipsCommandHandler {
    @Override
    public zips_command_names forCommand() {
        return zips_command_names.COMMAND_BLUEBORNE_VULNERABLE;
    }

    @Override
    public void handle(Context context, zIPSCommand zipsCommand, String data) {
        logBlueBorne("handle():");
        boolean newVulnerableState = zipsCommand.getBlueborneVulnerable().getVulnerable();

        logBlueBorne("\tisVulnerable=" + newVulnerableState);

        // The stored flag defaults to false, so the very first command reporting "not vulnerable"
        // sends no event and deletes nothing.
        if (isVulnerableStored(context) != newVulnerableState) {
            zips_event_names event_name;
            zIPSEvent zipsEvent;

            if (newVulnerableState) {
                //-- Notify of vulnerable
                zEventThreatDetected detectedEvent = zEventThreatDetected.newBuilder().setType(threat_type.BLUEBORNE_VULNERABLE).build();
                zipsEvent = zIPSEvent.newBuilder().setThreatDetected(detectedEvent).build();
                event_name = zips_event_names.EVENT_THREAT_DETECTED;

            } else {
                //-- Notify of no-longer vulnerable

                // 1) delete the threat from database
                logBlueBorne("\tChecking for BB threat in logs..");
                // The whole list is scanned and every BlueBorne entry is removed, not just the
                // first, in case several were logged.
                List<Threat> threatList = ThreatUtil.getAllThreats();
                for (Threat threat : threatList) {
                    if (threat.getThreatType() == ThreatType.BLUEBORNE_VULNERABLE) {
                        logBlueBorne("\tDeleting the BlueBorne Threat from logs..");
                        ThreatUtil.removeThreatLogs(context, threat);
                    }
                }
                // 2) notify the server
                zEventBlueborneMitigated mitigatedEvent = zEventBlueborneMitigated.newBuilder().build();
                zipsEvent = zIPSEvent.newBuilder().setBlueborneMitigated(mitigatedEvent).build();
                event_name = zips_event_names.EVENT_BLUEBORNE_MITIGATED;
            }

            //-- Report the new vulnerable state so the server is updated
            Zcloud.notifyZipsEvent(event_name, zipsEvent);
        }

        //-- Store the (new) vulnerable state
        saveVulnerableState(context, newVulnerableState);
    }

    public boolean isVulnerableStored(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE);
        // Returns false when nothing has been saved yet. The file and key names must match those
        // in saveVulnerableState.
        return preferences.getBoolean("vulnerable_bb", false);
    }

    private void saveVulnerableState(Context context, boolean newVulnerableState) {
        SharedPreferences preferences = context.getSharedPreferences("vulnerable_bb", Context.MODE_PRIVATE);
        // apply() writes asynchronously; the in-memory preferences already hold the new value for
        // the next isVulnerableStored call.
        preferences.edit().putBoolean("vulnerable_bb", newVulnerableState).apply();
    }

    private static void logBlueBorne(String message, Object... params) {
        ZLog.i("VulnerableBlueBorneCommand: " + message, params);
    }
}
