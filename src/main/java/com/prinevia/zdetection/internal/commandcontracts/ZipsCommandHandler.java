/*
 * Contract for a handler of one zIPS cloud command: forCommand names the command, and handle
 * processes it.
 */
package com.prinevia.zdetection.internal.commandcontracts;

import android.content.Context;

import com.prinevia.zips.zcloud.ZipsZcloud;

public interface ZipsCommandHandler
{
    public ZipsZcloud.zips_command_names forCommand();
    void handle(final Context context, final ZipsZcloud.zIPSCommand command, String senderId);
}
