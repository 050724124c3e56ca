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
        byte[] b;
        b = Base64.encode(in, 2);
        return new String(b, "GBK");
    }

    /**
     * BASE64 解码
     */
    @SuppressLint("NewApi")
    public static byte[] decodeBase64(String str) throws Exception {
        byte[] pwdBytes;
        pwdBytes = Base64.decode(str, 2);
        return pwdBytes;
    }
}
