/*
 * Thin wrappers over android.util.Log, one per level, plus conversions between byte arrays and
 * upper-case hex text.
 */
package com.zaldalia.P84.lib.util;

import android.util.Log;

/**
 * Logging, and bytes to and from hex text.
 */
public class DCCharUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static void showLog(String tag, String msg) {
        // String.valueOf passes a null msg on as the text "null".
        Log.v(tag, String.valueOf(msg));
    }

    public static void showLogD(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void showLogE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void showLogI(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void showLogW(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * Each char of s as one byte (its low eight bits).
     */
    public static byte[] StringToByteArray(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Chars above 0xFF lose their high bits, so this is a faithful byte-per-char copy only
            // for Latin-1 text.
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }

    /**
     * The bytes as upper-case hex, two digits each.
     */
    public static String showResult16Str(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift undoes sign extension: byte -1 gives (-1 >> 4) & 0x0F = 15
            // and -1 & 0x0F = 15, so "FF".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] hexString2ByteArray(String hex) {
        // An odd length drops the last digit; "FF" parses to 255 and the cast stores it as -1, and
        // a pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
