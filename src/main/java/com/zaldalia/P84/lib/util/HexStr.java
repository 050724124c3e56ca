package com.zaldalia.P84.lib.util;

/**
 * Packed hex digits (BCD) to and from their text.
 */
public class HexStr {
    public static String bcd2Str(byte[] bytes) {
        return DCCharUtils.showResult16Str(bytes);
    }

    public static byte[] str2Bcd(String s) {
        return DCCharUtils.hexString2ByteArray(s);
    }
}
