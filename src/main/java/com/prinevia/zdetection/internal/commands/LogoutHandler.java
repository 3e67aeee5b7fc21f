/*
 * Handles the logout command by wiping local session state, stopping all detection, and then
 * passing the server's logout message to ZDetectionInternal. clearSession is public and static, so
 * it can be called outside a command. It clears the zcloud preferences, the auth token, the
 * license key, the login and malware-scan statistics, the stored threats and the activation files.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.ContentResolver;
import android.content.Context;

import com.prinevia.config.ConfigController;
import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.io.File;

public class LogoutHandler implements CommandHandler
{
    /**
     * These are file names in the app's files directory that clearSession deletes.
     */
    private static final String[] ACTIVATION_FILES = {"config.json", "zdetection_config.json"};

    public static void clearSession(Context context)
    {
        // clear the shared preferences
        context.getSharedPreferences("zcloud",
                Context.MODE_PRIVATE).edit().clear().commit();

        // Failures while clearing the token, the license key or the threats are swallowed, so the
        // remaining cleanup steps still run.
        try
        {
            ZDetectionInternal.clearAuthToken(context);
        }
        catch (Exception e)
        {

        }

        try
        {
            ConfigController.clearLicenseKey(context);
        }
        catch (Exception e)
        {

        }

        // reset login and malware scan dates
        ZipsStatistics.setStat("STAT_LOGIN_DATE", 0L);
        ZipsStatistics.setStat("STAT_MALWARE_DATE", 0L);
        ZipsStatistics.setStat("STAT_MANUAL_MALWARE_DATE", 0L);

        // remove the stored threats
        try
        {
            ContentResolver cntResolver = context.getContentResolver();
            cntResolver.delete(ZDetectionProvider.getContentUriThreats(context), null, null);
        }
        catch (Exception e)
        {

        }

        // Delete the activation files
        File dir = context.getFilesDir();
        for (String aConfig : ACTIVATION_FILES)
        {

            // delete returns false for a file that is absent, so a missing file is logged as an
            // error but does not stop the loop.
            if (new File(dir, aConfig).delete())
                ZLog.i("Correctly deleted : ", aConfig);
            else
                ZLog.e("Activation file was not deleted : ", aConfig);
        }
        // The license key is cleared a second time here without a try block, so any exception from
        // this call reaches the caller.
        ConfigController.clearLicenseKey(context);
    }

    @Override
    public ZipsProto.NativeCommand getCommand()
    {
        return ZipsProto.NativeCommand.COMMAND_LOGOUT;
    }

    @Override
    public void handle(Context context, ZipsProto.NativeCommandData nativeCommandData, String senderId)
    {
        ZLog.i(
                "Running command: logout"
                , "message",nativeCommandData.getLogout().getMessage()
                , "error",nativeCommandData.getLogout().getErrorCode().name()
                );

        ZLog.e("Logging out user");

        // The session is cleared before detection stops and before the logout notice is sent.
        clearSession(context);
        ZDetectionInternal.stopAllDetection();

        ZDetectionInternal.notifyServerLogout(nativeCommandData.getLogout().getMessage());
    }
}
