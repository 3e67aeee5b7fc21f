package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;
import com.prinevia.zdetection.internal.commandcontracts.ZipsCommandHandler;
import com.prinevia.zdetection.internal.commands.CommunicationChannelHandler;
import com.prinevia.zdetection.internal.commands.LoginResponseHandler;
import com.prinevia.zdetection.internal.commands.LogoutHandler;
import com.prinevia.zdetection.internal.commands.SendMessageHandler;
import com.prinevia.zdetection.internal.commands.ServerErrorHandler;
import com.prinevia.zdetection.internal.commands.UpdateCollectionPolicyHandler;
import com.prinevia.zdetection.internal.commands.UpdateMessageListHandler;
import com.prinevia.zdetection.internal.commands.UpdateSubscriptionStateHandler;
import com.prinevia.zdetection.internal.zipscmd.AppSettingsCommand;
import com.prinevia.zdetection.internal.zipscmd.BlueBorneVulnerableCommand;
import com.prinevia.zdetection.internal.zipscmd.SinkholeSettingsCommand;
import com.prinevia.zdetection.internal.zipscmd.TrmUpdateCommand;
import com.prinevia.zdetection.internal.zipscmd.WipeCommand;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.EnumMap;
import java.util.Map;

/**
 * Sends each cloud command that Zcloud receives to the handler registered for its name: the zIPS
 * commands to the zipscmd handlers, the generic (native) commands to the commands handlers. Every
 * command name has a handler; an unknown number parses as the enum's first value.
 */
public class CommandDispatcher {

    /**
     * EnumMaps keyed by command. Each handler names its own command through forCommand or
     * getCommand.
     */
    private final Map<ZipsZcloud.zips_command_names, ZipsCommandHandler> zipsHandlers =
            new EnumMap<>(ZipsZcloud.zips_command_names.class);
    private final Map<ZipsProto.NativeCommand, CommandHandler> genericHandlers =
            new EnumMap<>(ZipsProto.NativeCommand.class);

    public CommandDispatcher() {
        // Order matters only if two handlers name the same command; then the later one replaces
        // the earlier.
        register(new AppSettingsCommand());
        register(new BlueBorneVulnerableCommand());
        register(new SinkholeSettingsCommand());
        register(new TrmUpdateCommand());
        register(new WipeCommand());

        // These take the CommandHandler overload, chosen by each class's declared type.
        register(new CommunicationChannelHandler());
        register(new LoginResponseHandler());
        register(new LogoutHandler());
        register(new SendMessageHandler());
        register(new ServerErrorHandler());
        register(new UpdateCollectionPolicyHandler());
        register(new UpdateMessageListHandler());
        register(new UpdateSubscriptionStateHandler());
    }

    private void register(ZipsCommandHandler handler) {
        // put replaces any handler already registered for that command.
        zipsHandlers.put(handler.forCommand(), handler);
    }

    private void register(CommandHandler handler) {
        genericHandlers.put(handler.getCommand(), handler);
    }

    public void dispatchZipsCommand(Context context, ZipsZcloud.zips_command_names name,
                                    ZipsZcloud.zIPSCommand command, String commandId) {
        // The name picks the handler. The command id is passed on unchanged.
        zipsHandlers.get(name).handle(context, command, commandId);
    }

    /**
     * Generic commands come without a command id, so the handlers get an empty one.
     */
    public void dispatchGenericCommand(Context context, ZipsProto.NativeCommand command,
                                       ZipsProto.NativeCommandData data) {
        genericHandlers.get(command).handle(context, data, "");
    }
}
