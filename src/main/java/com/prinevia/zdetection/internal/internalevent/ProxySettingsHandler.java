package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Reports the JVM http proxy system properties; an unset property is sent as "".
 */
public class ProxySettingsHandler implements ZipsEventHandler {

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_GET_PROXY_SETTINGS;
    }


    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        ZLog.i("Running command: Get proxy settings");
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // The protobuf setters reject null, so unset properties must be turned into "".
        proxyHost = proxyHost == null ? "" : proxyHost;
        proxyPort = proxyPort == null ? "" : proxyPort;
        ZipsInternal.zCommandGetProxySettings response = ZipsInternal.zCommandGetProxySettings.newBuilder()
                .setProxyHost(proxyHost)
                .setProxyPort(proxyPort).build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_PROXY_SETTINGS, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetProxySettings(response)
                .build());
    }
}
