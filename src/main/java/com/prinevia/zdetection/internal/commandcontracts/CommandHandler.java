package com.prinevia.zdetection.internal.commandcontracts;

import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;

/**
 * A handler for one NativeCommand type; getCommand tells which messages are sent to handle.
 */
public interface CommandHandler
{
    /**
     * The command this {@link CommandHandler} is intended for.
     * @return
     *      a {@link ZipsProto.NativeCommand} representing this {@link CommandHandler}'s command.
     */
    public ZipsProto.NativeCommand getCommand();

    /**
     * The method called when a {@link ZipsProto.NativeCommand} message
     * is received by this {@link CommandHandler}.
     * @param context
     *      The caller's {@link Context}.
     * @param nativeCommandData
     *      The {@link ZipsProto.NativeCommandData} message that was received.
     * @param senderId
     *      The message's sender ID.
     */
    public void handle(final Context context, final ZipsProto.NativeCommandData nativeCommandData, String senderId);

}
