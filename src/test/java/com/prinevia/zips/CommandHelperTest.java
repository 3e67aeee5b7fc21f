package com.prinevia.zips;

import static org.junit.Assert.assertEquals;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;

public class CommandHelperTest {
    @Test
    public void cloudCommandBytesGiveBackItsTypeIdNameAndPayload() throws Exception {
        byte[] bytes = ZipsProto.ZCloudCommand.newBuilder()
                .setHeader(ZipsProto.ZCloudCommandHeader.newBuilder()
                        .setCommandId("cmd-17")
                        .setCommandType(ZipsProto.CommandType.GENERIC_COMMAND)
                        .setGenericType(ZipsProto.NativeCommand.COMMAND_LOGIN_RESPONSE)
                        .setZipsCommandName(ZipsZcloud.zips_command_names.COMMAND_WIPE))
                .setNativeCommandData(ZipsProto.NativeCommandData.newBuilder()
                        .setLoginResponse(ZipsProto.LoginResponse.newBuilder().setAuthToken("token-1")))
                .setZipsCommand(ZipsZcloud.zIPSCommand.newBuilder()
                        .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                                .setDangerzoneEnabled(true)))
                .build().toByteArray();

        CommandHelper helper = CommandHelper.getCommandHelper(bytes);

        assertEquals("cmd-17", helper.getCommandId());
        assertEquals(ZipsProto.CommandType.GENERIC_COMMAND, helper.getCommandType());
        assertEquals(ZipsProto.NativeCommand.COMMAND_LOGIN_RESPONSE, helper.getGenericType());
        assertEquals(ZipsZcloud.zips_command_names.COMMAND_WIPE, helper.getZipsCommand());
        assertEquals("token-1", helper.getGeneralCmd().getLoginResponse().getAuthToken());
        assertEquals(true, helper.getZipsCmd().getUpdateAppSettings().getDangerzoneEnabled());
    }
}
