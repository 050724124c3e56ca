package com.zaldalia.P84.lib.util;

public class DcConstant {
    /** The key serial number the reader reported with the last card it read. */
    public static String MACKey = "";
}
