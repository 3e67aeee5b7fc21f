package com.prinevia.zips;

/**
 * CRC-16 (the reflected 0x8005 polynomial, "CRC-16/ARC") computed over a file in chunks: each call
 * carries on from the crc of the chunks before, starting from 0.
 */
class zCRC16
{
    private static final int[] TABLE = new int[256];

    static
    {
        for (int i = 0; i < 256; i++)
        {
            int crc = i;
            for (int bit = 0; bit < 8; bit++)
            {
                // 0xA001 is 0x8005 with its bits reversed, the form a right-shifting table needs.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
            TABLE[i] = crc;
        }
    }

    /**
     * Adds the first len bytes of buf to crc and returns the new value (16 bits).
     */
    static int crc16(byte[] buf, int len, int crc)
    {
        crc &= 0xFFFF;
        for (int i = 0; i < len; i++)
        {
            // len must not exceed buf.length. With len 0 the crc comes back unchanged apart from
            // the 16-bit mask.
            crc = (crc >>> 8) ^ TABLE[(crc ^ buf[i]) & 0xFF];
        }
        return crc;
    }
}
