/*
 * Handles the login-response command by taking the auth token from the response and storing it on
 * the zcloud runner service, which ServiceHelper supplies to the runnable.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;
import com.prinevia.zdetection.service.ServiceHelper;
import com.prinevia.zdetection.service.ZcloudRunnable;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;

public class LoginResponseHandler implements CommandHandler
{

    @Override
    public ZipsProto.NativeCommand getCommand()
    {
        return ZipsProto.NativeCommand.COMMAND_LOGIN_RESPONSE;
    }

    @Override
    public void handle(final Context context, final ZipsProto.NativeCommandData nativeCommandData, String senderId)
    {
        // The response is held in a final local so that the anonymous runnable below can capture
        // it.
        final ZipsProto.LoginResponse response = nativeCommandData.getLoginResponse();
        ZLog.i("Running command: handle login response");

        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable()
        {
            @Override
            public void runOnBind(ZcloudRunnerService zcloudRunnerService)
            {
                zcloudRunnerService.setAuthToken(response.getAuthToken());
            }
        });
    }

}
