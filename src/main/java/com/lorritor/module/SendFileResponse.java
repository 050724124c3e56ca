package com.lorritor.module;

/** The answer to an upload: the name the server keeps the file under. */
public class SendFileResponse {

    public String filename;
}
