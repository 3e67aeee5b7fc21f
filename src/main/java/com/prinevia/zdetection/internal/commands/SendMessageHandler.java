/*
 * Handles the send-message command with a handle method that ignores its input, so such commands
 * are accepted but cause no action.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;

public class SendMessageHandler implements CommandHandler
{

    @Override
    public ZipsProto.NativeCommand getCommand()
    {
        return ZipsProto.NativeCommand.COMMAND_SEND_MESSAGE;
    }

    @Override
    public void handle(Context context, ZipsProto.NativeCommandData nativeCommandData, String senderId)
    {
        // do nothing
    }

}
