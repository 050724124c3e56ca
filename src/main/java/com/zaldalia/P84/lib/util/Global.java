package com.zaldalia.P84.lib.util;

import java.util.Locale;

public class Global {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The length of s written as n decimal digits, zeros in front.
     */
    public static String strLenToBCDString(String s, int n) {
        return String.format(Locale.US, "%0" + n + "d", s.length());
    }
}
