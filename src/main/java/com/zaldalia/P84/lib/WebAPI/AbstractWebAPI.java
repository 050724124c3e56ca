/*
 * Both public methods funnel into request, which opens one connection per call, disconnects it in
 * every case, and maps each failure to one short code.
 */
package com.zaldalia.P84.lib.WebAPI;

import com.zaldalia.P84.lib.util.Global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * HTTP to the upgrade server. Answers the body of a successful answer; otherwise the short code
 * CDCSwipeController.checkRes reads: "100" the server could not be reached, "102" it did not
 * answer in time, "500" it answered with an error status.
 */
public abstract class AbstractWebAPI {
    private static final int TIMEOUT = 15000;

    public String postUrl(String url, String body) {
        return request("POST", url, body);
    }

    public String getUrl(String url, String body) {
        // GET carries body as the query string exactly as given, so the caller encodes it; a null
        // or empty body leaves the URL bare.
        return request("GET", Global.isEmpty(body) ? url : url + "?" + body, null);
    }

    private String request(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Only POST writes a body; GET passes null here, so no output stream is opened.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any 2xx counts as success: 204 gives 204/100 = 2 and reads an empty body, while 404
            // gives 4 and answers "500".
            if (conn.getResponseCode() / 100 != 2) {
                return "500";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                answer.write(buf, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            return "102";
        } catch (IOException e) {
            return "100";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
