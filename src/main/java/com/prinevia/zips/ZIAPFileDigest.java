/*
 * Holds the results that getFileHashChars fills in (file size, SHA-256 and MD5 digests, CRC-16
 * value) and exposes them through getters.
 */
package com.prinevia.zips;

public class ZIAPFileDigest
{
    int _size;
    byte[] _digest;
    byte[] _md5Digest;
    int _crc16;

    public int getCRC16()
    {
        return _crc16;
    }

    public byte[] getDigest()
    {
        return _digest;
    }

    public byte[] getMD5Digest()
    {
        return _md5Digest;
    }

    public int getSize()
    {
        return _size;
    }
}
