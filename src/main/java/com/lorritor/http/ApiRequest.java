package com.lorritor.http;

import com.lorritor.module.BaseResponse;
import com.lorritor.ui.SuperActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The ID check server's calls. Each is a blocking HTTP POST, so it is made off the main thread,
 * and each returns a BaseResponse, never an exception: a call that gets no usable answer (no
 * address set, no connection, an HTTP error, a body that is not JSON) gives ret_code and ret_msg
 * "700002", which IdCardAuth does not count as a failed recognition.
 */
public class ApiRequest {

    public static final ApiRequest INSTANCE = new ApiRequest();

    private static final String NO_ANSWER = "700002";
    private static final int TIMEOUT_MS = 15000;

    private volatile String baseUrl;

    private ApiRequest() {
    }

    /** The server's address, such as "http://host:port/"; the paths below are relative to it. */
    public void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /** Sends the JPEG as the body and the params in the query; the answer is a SendFileResponse. */
    public BaseResponse uploadFile(byte[] jpeg, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                query.append(query.length() == 0 ? "?" : "&").append(encode(param.getKey()))
                        .append("=").append(encode(param.getValue()));
            }
        }
        return post("file/upload" + query, "image/jpeg", jpeg);
    }

    public BaseResponse requestFrontOcr(SuperActivity activity, String json, String typeOrder) {
        return postJson("ocr/front" + typeOrderQuery(typeOrder), json);
    }

    public BaseResponse requestBackOcr(SuperActivity activity, String json, String typeOrder) {
        return postJson("ocr/back" + typeOrderQuery(typeOrder), json);
    }

    public BaseResponse requestSingleOcr(SuperActivity activity, String json) {
        return postJson("ocr/single", json);
    }

    public BaseResponse requestConfig(SuperActivity activity, String json) {
        return postJson("config", json);
    }

    public BaseResponse requestSimpleAuth(SuperActivity activity, String json) {
        return postJson("auth/simple", json);
    }

    private static String typeOrderQuery(String typeOrder) {
        return typeOrder == null ? "" : "?type_order=" + encode(typeOrder);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private BaseResponse postJson(String path, String json) {
        try {
            return post(path, "application/json; charset=utf-8", json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return BaseResponse.failed(NO_ANSWER);
        }
    }

    private BaseResponse post(String path, String contentType, byte[] body) {
        String base = baseUrl;
        if (base == null) {
            return BaseResponse.failed(NO_ANSWER);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return BaseResponse.failed(NO_ANSWER);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                return BaseResponse.fromJson(answer.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // No connection or timeout (IOException), an address that is no URL, or an answer
            // that is not a JSON object (JsonParseException).
            return BaseResponse.failed(NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
