package com.lorritor.module;

/** The body of a single OCR request; side_card is "front" or "back". */
public class IDSingleBean {

    public String photo_card;
    public String photo_get;
    public String side_card;
    public String no_order;
    public String oid_authorder;
    public String user_id;
}
