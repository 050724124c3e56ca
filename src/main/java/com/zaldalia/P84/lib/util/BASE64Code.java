/*
 * Converts between bytes and Base64 text with Android's Base64 class, using NO_WRAP so encoded
 * output has no line breaks.
 */
package com.zaldalia.P84.lib.util;

import android.annotation.SuppressLint;
import android.util.Base64;

/**
 * Filename: BASE64Code
 * Description: BASE64编解码类
 */
public class BASE64Code {
    /**
     * BASE64 编码
     */
    @SuppressLint("NewApi")
    public static String encodeBase64(byte[] in) throws Exception {
        // Base64 output is ASCII, so reading it as GBK gives the same characters.
        return new String(Base64.encode(in, Base64.NO_WRAP), "GBK");
    }

    /**
     * BASE64 解码
     */
    @SuppressLint("NewApi")
    public static byte[] decodeBase64(String str) throws Exception {
        // Android's decoder throws IllegalArgumentException on malformed input.
        return Base64.decode(str, Base64.NO_WRAP);
    }
}
