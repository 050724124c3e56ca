package com.lorritor.module;

/**
 * What OCR read: the front gives the token, order id and identity, the back gives the issuing
 * authority, validity and the back image's address. mode is set on this side.
 */
public class IDResponse {

    public String token;
    public String oid_authorder;
    public String id_no;
    public String id_name;
    public String branch_issued;
    public String start_card;
    public String url_backcard;
    public String mode;
}
