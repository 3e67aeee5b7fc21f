/*
 * Saves the sinkhole settings from a server command into private shared preferences, then logs
 * them. The settings are converted to a JSON string and stored under "SinkholeSettings". The save
 * time in epoch milliseconds is stored under "update_time". Each command overwrites both keys.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.commandcontracts.ZipsCommandHandler;
import com.prinevia.zdetection.json.ZdsJsonConverter;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud.SinkholeSettings;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;

/**
 * This class handles a ZIPS command of the type: COMMAND_SINKHOLE_SETTINGS
 *
 */
public class SinkholeSettingsCommand implements ZipsCommandHandler {
    private final String logPrefix = "UpdateSinkholeSettings: ";

    @Override
    public zips_command_names forCommand() {
        return zips_command_names.COMMAND_SINKHOLE_SETTINGS;
    }

    @Override
    public void handle(Context context, zIPSCommand zipsCommand, String data) {
        //- - - - - - - - - - - - - - - -
        //-- Save the settings
        SinkholeSettings sinkholeSettings = zipsCommand.getSinkholeSettings();
        SharedPreferences settings = context.getSharedPreferences("sinkhole_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        // Readers of these settings must use the same file name and keys; the value is the
        // converter's JSON output, not the protobuf form.
        edit.putString("SinkholeSettings", ZdsJsonConverter.convert(sinkholeSettings).toString());
        edit.putLong("update_time",System.currentTimeMillis());
        edit.apply();

        //- - - - - - - - - - - - - - - -
        //-- Log the update
        logSinkhole("handle()");
        // Despite the "json=" label, this logs the message's own toString output, not the
        // converted JSON that was stored.
        logSinkhole("\tjson=" + sinkholeSettings.toString());
    }

    private void logSinkhole(String text) {
        ZLog.i("UpdateSinkholeSettings: " + text);
    }
}
