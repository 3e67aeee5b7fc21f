package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Answers the get-MAC event with the Wi-Fi interface MAC address, or "" when none is given.
 */
public class MacAddressHandler implements ZipsEventHandler {

    private String getMacAddress(Context context) {
        // The application context is used to fetch WifiManager.
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final String macAddress = wifiInfo.getMacAddress();
        // Null is mapped to "" so the protobuf setter, which rejects null, never gets it.
        return macAddress == null ? "" : macAddress;
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_MAC_ADDRESS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        ZLog.i("Running command: Get Mac Address");
        String macAddress = getMacAddress(context);
        ZipsInternal.zCommandGetMacAddress cmdGetMacAddress = ZipsInternal.zCommandGetMacAddress.newBuilder().setMacAddress(macAddress).setTimestamp(System.currentTimeMillis()).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_MAC_ADDRESS, ZipsInternal.zIPSCommand.newBuilder().setResponseGetMacAddress(cmdGetMacAddress).build());
    }

}
