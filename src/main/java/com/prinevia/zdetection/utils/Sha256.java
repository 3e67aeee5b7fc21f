package com.prinevia.zdetection.utils;

import com.prinevia.zips.ZIAPAndroidInterface;

import java.io.File;

/**
 * SHA-256 of a file and hex encoding of digests. convertToHex(sha256(file)) is the same string as
 * ZIAPAndroidInterface.getFileHash(file's path).
 */
public class Sha256 {

    /**
     * Sha256.convertToHex looks up each nibble here, so the output is always lowercase.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte.
     */
    public static String convertToHex(byte[] data) {
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits Java extends into a shifted byte: 0xAB gives 'a' then
            // 'b', not a negative index.
            hex[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * The file's SHA-256 digest, or null when the file cannot be read.
     */
    public static byte[] sha256(File file) {
        return ZIAPAndroidInterface.getFileHashChars(file.getPath()).getDigest();
    }
}
