/*
 * Serializes a command envelope to protobuf bytes for Zcloud's native notifyCommand.
 */
package com.prinevia.zips.zcloud;

import com.prinevia.protocol.zips.ZipsProto.CommandEnvelope;

public class ZCommandHelper {
    public static byte[] toByteArray(CommandEnvelope envelope){
        return envelope.toByteArray();
    }
}
