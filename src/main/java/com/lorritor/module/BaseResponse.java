package com.lorritor.module;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A server answer: ret_code "0000" is success, ret_msg says why not. The whole answer is kept, so
 * that the richer answers (SendFileResponse, IDResponse) can be read from toJson().
 */
public class BaseResponse {

    private String ret_code;
    private String ret_msg;
    private transient String json;

    /** Reads an answer; throws JsonParseException when it is not a JSON object. */
    public static BaseResponse fromJson(String json) {
        BaseResponse response = new Gson().fromJson(json, BaseResponse.class);
        if (response == null) {
            throw new JsonParseException("empty answer");
        }
        response.json = json;
        return response;
    }

    /** A failure made on this side, with the same code and message. */
    public static BaseResponse failed(String code) {
        BaseResponse response = new BaseResponse();
        response.ret_code = code;
        response.ret_msg = code;
        return response;
    }

    public boolean isSuccess() {
        return "0000".equals(ret_code);
    }

    public String getRet_msg() {
        return ret_msg;
    }

    public String toJson() {
        return json != null ? json : new Gson().toJson(this);
    }
}
