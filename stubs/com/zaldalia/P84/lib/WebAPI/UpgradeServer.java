// Stand-in for the reader maker's online upgrade server (DCOnlineSrv/onlineUgrade), on the JDK's
// HTTP server at 127.0.0.1 on a free port; saved as the "HTTP" setting (SharedFile), url() is where
// ServiceImp reaches it. "upgrade" answers the one firmware image it serves, with the digests
// UpGradeEntity checks computed from it (code 10000), or 20001 when it serves none; "notify" keeps
// a reader's report; "snKeyVerify" answers 10000 to a request carrying sn, randomNum and
// encTerminal, else 20002. Refusals carry a prompt and a desc in Base64, as UpGradeEntity reads them.
package com.zaldalia.P84.lib.WebAPI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldalia.P84.lib.util.DCCharUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpgradeServer {
    private final HttpServer server;
    private final byte[] firmware;
    private final String version;
    /** The last report a reader sent to notify, as JSON; null before any. */
    public volatile String notified;

    /** Starts serving firmware (null: none) as the given version. */
    public UpgradeServer(byte[] firmware, String version) throws IOException {
        this.firmware = firmware;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/DCOnlineSrv/onlineUgrade/", this::handle);
        server.start();
    }

    /** The address to save as the "HTTP" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            body = answer(path.substring(path.lastIndexOf('/') + 1), in).toString().getBytes(UTF_8);
        } catch (JSONException | GeneralSecurityException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String call, JSONObject in) throws JSONException, GeneralSecurityException {
        JSONObject out = new JSONObject();
        if ("upgrade".equals(call) && firmware != null) {
            byte[] sign = MessageDigest.getInstance("SHA-256").digest(firmware);
            byte[] ver = version.getBytes(UTF_8);
            MessageDigest all = MessageDigest.getInstance("SHA-1");
            all.update(firmware);
            all.update(sign);
            out.put("code", "10000").put("encFirmwareData", base64(firmware)).put("signData", base64(sign))
                    .put("version", base64(ver)).put("digest", DCCharUtils.showResult16Str(all.digest(ver)))
                    .put("dataLength", firmware.length)
                    .put("fileSHA1", base64(MessageDigest.getInstance("SHA-1").digest(firmware)));
        } else if ("notify".equals(call)) {
            notified = in.toString();
            out.put("code", "10000");
        } else if ("snKeyVerify".equals(call) && has(in, "sn") && has(in, "randomNum") && has(in, "encTerminal")) {
            out.put("code", "10000");
        } else {
            boolean upgrade = "upgrade".equals(call);
            out.put("code", upgrade ? "20001" : "20002")
                    .put("prompt", base64((upgrade ? "No firmware" : "Key not verified").getBytes(UTF_8)))
                    .put("desc", base64(("Refused: " + call).getBytes(UTF_8)));
        }
        return out;
    }

    private static boolean has(JSONObject in, String key) {
        return !in.optString(key).isEmpty();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
