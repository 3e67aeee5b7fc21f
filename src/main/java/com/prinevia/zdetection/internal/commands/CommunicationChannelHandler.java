/*
 * Handles the set-communication-channel command. It builds an HTTPS URL from the message's host
 * and port with the path /srx, logs that URL, and passes it to the zcloud runner service through
 * ServiceHelper.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;
import com.prinevia.zdetection.service.ServiceHelper;
import com.prinevia.zdetection.service.ZcloudRunnable;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;

public class CommunicationChannelHandler implements CommandHandler
{

    private void applyChannel(Context context, final String channel)
    {
        // The setter is called from runOnBind, the callback that receives the bound service,
        // instead of directly in this method.
        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable()
        {
            @Override
            public void runOnBind(ZcloudRunnerService zcloudRunnerService)
            {
                zcloudRunnerService.setCommunicationChannel(channel);
            }
        });
    }

    private static void logChannelChange(String message)
    {
        ZLog.i("CommunicationChannelChange: " + message);
    }

    @Override
    public ZipsProto.NativeCommand getCommand()
    {
        return ZipsProto.NativeCommand.COMMAND_SET_COMUNICATION_CHANNEL;
    }

    @Override
    public void handle(final Context context, ZipsProto.NativeCommandData nativeCommandData, String senderId)
    {
        String url = new StringBuilder()
                .append("https://")
                .append(nativeCommandData.getSetCommunicationChannel().getHost())
                .append(":")
                .append(nativeCommandData.getSetCommunicationChannel().getPort())
                .append("/srx")
                .toString();

        logChannelChange("handle(): url=" + url);

        applyChannel(context, url);
    }
}
