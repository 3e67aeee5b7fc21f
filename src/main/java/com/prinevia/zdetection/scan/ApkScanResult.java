/*
 * Wraps a protobuf-encoded ApkInformation message that parse decodes once, and exposes its malware
 * flag, malware name, APK hash and risk scale through getters that read from the decoded message.
 */
package com.prinevia.zdetection.scan;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.internal.ZipsInternal;

public class ApkScanResult {
    private ZipsInternal.ApkInformation apkInformation;

    private ApkScanResult(final ZipsInternal.ApkInformation apkInformation) {
        this.apkInformation = apkInformation;
    }

    /**
     * Throws InvalidProtocolBufferException when the bytes do not form a valid message. Because
     * the constructor is private, this is the only way code outside the class can get an instance.
     */
    public static ApkScanResult parse(byte[] protobuf) throws InvalidProtocolBufferException {
        ZipsInternal.ApkInformation information = ZipsInternal.ApkInformation.parseFrom(protobuf);
        return new ApkScanResult(information);
    }

    public boolean isMalware() {
        return apkInformation.getIsMalware();
    }

    public String getMalwareName() {
        return apkInformation.getMalwareName();
    }

    public String getApkHash() {
        return apkInformation.getApkHash();
    }

    public int getApplicationRiskScale() {
        return apkInformation.getApplicationRiskScale();
    }
}
