/*
 * Wraps one parsed ZCloudCommand so callers can read its fields without walking the protobuf
 * structure. Serialized bytes are parsed once in the static factory, and each getter then reads
 * either a header field (id, type, generic type, zips command name) or one of the two payload
 * messages.
 */
package com.prinevia.zips;

import com.prinevia.protocol.zips.ZipsProto;
import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Helper class to make it easier to get the data from a ZCloudCommand
 */
public class CommandHelper {


    private ZipsProto.ZCloudCommand zCloudCommand;

    private CommandHelper(ZipsProto.ZCloudCommand zCloudCommand) {
        this.zCloudCommand = zCloudCommand;
    }

    /**
     * The private constructor makes this factory the only way in, so malformed bytes fail here
     * with InvalidProtocolBufferException rather than inside a getter.
     */
    public static CommandHelper getCommandHelper(byte[] zCloudCommand) throws InvalidProtocolBufferException {
        return new CommandHelper(ZipsProto.ZCloudCommand.parseFrom(zCloudCommand));
    }


    public String getCommandId() {
        return zCloudCommand.getHeader().getCommandId();
    }

    /**
     * Protobuf getters return default values for unset fields rather than null, so a missing
     * header yields empty or default values.
     */
    public ZipsProto.CommandType getCommandType() {
        return zCloudCommand.getHeader().getCommandType();
    }

    public ZipsProto.NativeCommandData getGeneralCmd() {
        return zCloudCommand.getNativeCommandData();
    }

    public ZipsProto.NativeCommand getGenericType() {
        return zCloudCommand.getHeader().getGenericType();
    }

    public ZipsZcloud.zIPSCommand getZipsCmd() {
        return zCloudCommand.getZipsCommand();
    }

    public ZipsZcloud.zips_command_names getZipsCommand() {
        return zCloudCommand.getHeader().getZipsCommandName();
    }




}
