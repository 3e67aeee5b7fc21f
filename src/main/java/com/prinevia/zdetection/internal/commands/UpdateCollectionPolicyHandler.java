/*
 * Applies a collection-policy update by walking each policy and recording the results as
 * statistics. A policy with a location accuracy stores its level as STAT_PRIVACY_ACCURACY. A
 * policy triggered periodically or at login stores a block-scan flag derived from its
 * installed-apps bit. After the loop, the method records whether any policy needed location,
 * requests the fine-location permission if one did, and stores the policy name and the download
 * time.
 */
package com.prinevia.zdetection.internal.commands;

import android.Manifest;
import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.util.List;

public class UpdateCollectionPolicyHandler implements CommandHandler
{

    private void logPolicy(String message)
    {
        ZLog.i("UpdateCollectionPolicy: " + message);
    }

    @Override
    public ZipsProto.NativeCommand getCommand()
    {
        return ZipsProto.NativeCommand.COMMAND_UPDATE_COLLECTION_POLICY;
    }

    @Override
    public void handle(Context context, ZipsProto.NativeCommandData nativeCommandData, String senderId)
    {
        String name = nativeCommandData.getUpdateCollectionPolicy().getName();
        logPolicy("handle(): name=" + name);

        List<ZipsProto.CollectionPolicy> policies = nativeCommandData.getUpdateCollectionPolicy().getPoliciesList();
        logPolicy("\tPolicy count: " + policies.size());

        // This becomes true once any policy has a location accuracy. With an empty policy list it
        // stays false, and STAT_LOCATION_REQUIRED is written as false.
        boolean hasLocation = false;

        for (ZipsProto.CollectionPolicy policy : policies)
        {
            if (policy.hasLocationAccuracy())
            {
                logPolicy("\tPolicy: " + policy.getDataTypes() + " has location set.");

                String policyString = null;

                if (policy.getLocationAccuracy() == ZipsProto.CollectionPolicy.LocationAccuracy.CITY_LEVEL)
                {
                    logPolicy("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    policyString = "CITY";
                }
                else if (policy.getLocationAccuracy() == ZipsProto.CollectionPolicy.LocationAccuracy.COUNTRY_STATE_LEVEL)
                {
                    logPolicy("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    policyString = "COUNTRY_STATE";
                }
                else if (policy.getLocationAccuracy() == ZipsProto.CollectionPolicy.LocationAccuracy.STREET_LEVEL)
                {
                    logPolicy("\tLocation accuracy type: " + policy.getLocationAccuracy());
                    policyString = "STREET";
                }
                else
                {
                    logPolicy("\tUnrecognized location accuracy type: " + policy.getLocationAccuracy());
                    policyString = "UNKNOWN";
                }

                // Each location policy overwrites this stat, so when several policies have a
                // location accuracy, the last one in the list wins.
                ZipsStatistics.setStat("STAT_PRIVACY_ACCURACY", policyString);
                hasLocation = true;

            }
            else
            {
                logPolicy("\tPolicy: " + policy.getDataTypes() + " does NOT have location set.");

            }

            boolean allowRemoteScan;
            boolean allowZblbScan;

            // bit of the installed-apps data type in the policy's data mask
            final int INSTALLED_APPS_MASK =  1 << ZipsProto.CollectionPolicy.DataType.INSTALLED_APPS.getNumber();

            // These steps isolate the installed-apps bit as 0 or 1. For example, if INSTALLED_APPS
            // has number 2, the mask is 4; data types 6 give 6 & 4 = 4, which shifted right by 2
            // is 1.
            int maskResult = policy.getDataTypes() & INSTALLED_APPS_MASK;
            maskResult = maskResult >> ZipsProto.CollectionPolicy.DataType.INSTALLED_APPS.getNumber();
            // Masking with 1 keeps only the low bit, which also cancels sign extension from the
            // arithmetic shift if the bit is bit 31.
            maskResult = maskResult & 0x1;

            if (policy.getTrigger() == ZipsProto.CollectionPolicy.Trigger.PERIODICALLY)
            {
                logPolicy("\tPolicy: " + policy.getDataTypes() + " - STAT_BLOCK_REMOTE_SCAN? bit=" + maskResult);
                // STAT_BLOCK_REMOTE_SCAN is written as true when the installed-apps bit is 0,
                // meaning the policy's data types do not include installed apps.
                allowRemoteScan = (maskResult==0);
                ZipsStatistics.setBooleanStat("STAT_BLOCK_REMOTE_SCAN", allowRemoteScan);

            }

            // These are separate ifs, so a policy with any other trigger writes neither flag. A
            // later policy with the same trigger overwrites the earlier value.
            if (policy.getTrigger() == ZipsProto.CollectionPolicy.Trigger.AT_LOGIN)
            {
                logPolicy("\tPolicy: " + policy.getDataTypes() + " - STAT_BLOCK_ZBLB_SCAN? bit=" + maskResult);
                allowZblbScan = (maskResult==0);
                ZipsStatistics.setBooleanStat("STAT_BLOCK_ZBLB_SCAN", allowZblbScan);

            }
        }
        ZipsStatistics.setBooleanStat("STAT_LOCATION_REQUIRED", hasLocation);
        if (hasLocation) ZDetectionInternal.notifyPermissionsRequired(Manifest.permission.ACCESS_FINE_LOCATION);

        ZipsStatistics.setStat("STAT_PRIVACY_NAME", name);

        // The download time is stored as epoch milliseconds taken from the system clock.
        ZipsStatistics.setStat("STAT_PRIVACY_DOWNLOAD_DATE", System.currentTimeMillis());

    }

}
