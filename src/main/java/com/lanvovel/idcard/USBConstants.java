package com.lanvovel.idcard;

/**
 * The reader's command table. Entry k is the packet 0x38, 1, 0, 1, k (command, length, 0, length,
 * payload), padded with zeros to the 64 bytes that each bulk transfer sends.
 */
class USBConstants
{
    static final byte[][] snd1 = new byte[30][64];

    static {
        for (int k = 0; k < snd1.length; ++k) {
            snd1[k][0] = 0x38;
            snd1[k][1] = 1;
            snd1[k][3] = 1;
            snd1[k][4] = (byte)k;
        }
    }
}
