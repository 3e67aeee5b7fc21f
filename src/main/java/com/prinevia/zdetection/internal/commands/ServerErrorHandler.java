/*
 * Handles the error-occurred command. Only the UNAUTH error code acts: it clears the zcloud
 * preferences, stops detection, waits five seconds and then re-initialises detection to log in
 * again. Every other error code is ignored without logging.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;
import com.prinevia.zdetection.utils.ZLog;

public class ServerErrorHandler implements CommandHandler
{

    @Override
    public ZipsProto.NativeCommand getCommand()
    {
        return ZipsProto.NativeCommand.COMMAND_ERROR_OCCURED;
    }

    @Override
    public void handle(Context context, ZipsProto.NativeCommandData nativeCommandData, String senderId)
    {
        if(nativeCommandData.getError().getErrorCode() == ZipsProto.ErrorCode.UNAUTH)
        {
            ZLog.i(
                    "Running command: SERVER ERROR"
                    , "message",nativeCommandData.getError().getMessage()
                    , "error",nativeCommandData.getError().getErrorCode().name()
                    , "code",nativeCommandData.getError().getErrorCode().getNumber()
                    );
            ZLog.e("!! SERVER ERROR : UNAUTH : LOGGING OUT USER !!");
            context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).edit().clear().commit();
            ZDetectionInternal.stopAllDetection();

            try
            {
                // The sleep blocks the calling thread for 5000 ms. If the thread is interrupted,
                // the stack trace is printed and re-initialisation goes ahead anyway.
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            ZLog.i("Queuing standard re-login");
            // Re-initialisation uses the application context rather than the given context, and
            // passes null as the second argument.
            ZDetectionInternal.init(context.getApplicationContext(), null);
        }
    }

}
