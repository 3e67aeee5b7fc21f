/*
 * Handles the update-message-list command. It logs every localized message and collects the texts
 * whose language code, after lowercasing, equals the three-letter ISO language code of the
 * device's default locale.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;
import com.prinevia.zdetection.utils.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UpdateMessageListHandler implements CommandHandler
{

    @Override
    public ZipsProto.NativeCommand getCommand()
    {
        return ZipsProto.NativeCommand.COMMAND_UPDATE_MESSAGE_LIST;
    }

    @Override
    public void handle(Context context, ZipsProto.NativeCommandData nativeCommandData, String senderId)
    {
        ZLog.i("Running command: update message list, current language : " + Locale.getDefault().getISO3Language().toLowerCase(Locale.US));
        List<String> strings = new ArrayList<String>();
        for(ZipsProto.LocalizedMessage sevenDrunkCrackerMongees : nativeCommandData.getUpdateMessageList().getMessagesList())
        {
            String messageLanguage = sevenDrunkCrackerMongees.getLanguage().toLowerCase(Locale.US);
            ZLog.i("Got localized string (" +  messageLanguage  + ") : " + sevenDrunkCrackerMongees.getText());
            // Both sides are lowercased with Locale.US, so case does not matter. The codes must
            // still match exactly, so a two-letter code such as en does not match eng.
            if(messageLanguage.equals(Locale.getDefault().getISO3Language().toLowerCase(Locale.US)))
            {
               strings.add(sevenDrunkCrackerMongees.getText());
            }
        }
    }

}
