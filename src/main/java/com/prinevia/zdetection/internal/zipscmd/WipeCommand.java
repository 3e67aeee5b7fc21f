/*
 * Registers the handler for the wipe command. Its handle method has an empty body, so receiving
 * this command changes no state and sends nothing.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.internal.commandcontracts.ZipsCommandHandler;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;

/**
 * This class handles a ZIPS command of the type: COMMAND_WIPE
 *
 */
public class WipeCommand implements ZipsCommandHandler {
    @Override
    public zips_command_names forCommand() {
        return zips_command_names.COMMAND_WIPE;
    }

    @Override
    public void handle(Context context, zIPSCommand zipsCommand, String data) {
    }
}
