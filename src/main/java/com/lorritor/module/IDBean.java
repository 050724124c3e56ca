package com.lorritor.module;

/** The body of a front or back OCR request, and of the simple-auth request. */
public class IDBean {

    public String user_id;
    public String front_card;
    public String back_card;
    public String photo_get;
    public int numsdk_frontfail;
    public int numocr_frontfail;
    public int numocr_backfail;
    public String url_notify;
    public String token;
    public String bankcard_no;
    public String info_ext;
    public String mobile_auth;
    public String info_order;
    public String oid_authorder;
    public String no_order;
    public String type_order;
}
