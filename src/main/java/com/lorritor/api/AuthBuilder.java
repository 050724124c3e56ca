package com.lorritor.api;

/**
 * The settings of one ID check, shared by its steps. The caller fills in the order, user and
 * options; IdCardAuth stores here what the first successful front OCR returns (token, order id,
 * ID number and name) for the requests after it; for auth_simple it keeps the order id that its
 * caller set.
 */
public class AuthBuilder {

    public static String OUT_ORDER_ID;
    public static String OID_AUTHORDER;
    public static String USER_ID;
    public static String URL_NOTIFY;
    public static String token;
    public static String BANKCARD_NO;
    public static String INFO_EXT;
    public static String MOBILE_AUTH;
    public static String INFO_ORDER;
    public static String ID_NO;
    public static String ID_NAME;
    public static String AUTH_KEY;
    public static boolean SHOW_CONFIRM;
}
