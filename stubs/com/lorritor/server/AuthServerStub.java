/*
 * Stand-in for the ID check server that com.lorritor.http.ApiRequest calls: image upload, front,
 * back and single OCR, config and simple auth. It keeps the names of the JPEG images uploaded to
 * it, and off any image it holds it "reads" the identity given to setIdentity; a back's
 * url_backcard names where the image would be published, which this stand-in does not serve. An
 * OCR call that names a file it does not hold, or comes while no identity is set, fails; refusals
 * are ret_code "700001" with the reason in ret_msg. A front OCR issues a token for the order it
 * names (or for a new one) and keeps it when that order's front is read again, and simple auth
 * passes only with that pair. It listens on 127.0.0.1 on a free port and answers one call at a
 * time, synchronized on itself.
 */
package com.lorritor.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AuthServerStub {

    private final HttpServer server;
    private final Set<String> files = new HashSet<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, List<JsonObject>> calls = new HashMap<>();
    private String[] identity;
    private int serial;

    private AuthServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AuthServerStub start() throws IOException {
        return new AuthServerStub();
    }

    /** The address to hand to ApiRequest.INSTANCE.setBaseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What every card image reads as: ID number and name on the front, issuing authority and
     * validity on the back. A null idNo makes every card unreadable.
     */
    public synchronized void setIdentity(String idNo, String idName, String branchIssued, String startCard) {
        identity = idNo == null ? null : new String[] {idNo, idName, branchIssued, startCard};
    }

    /** What was sent to a path, oldest first: the JSON bodies, or the uploads' query parameters. */
    public synchronized List<JsonObject> calls(String path) {
        return new ArrayList<>(calls.getOrDefault(path, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject query = new JsonObject();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.addProperty(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        JsonObject sent = path.equals("file/upload") ? query
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        calls.computeIfAbsent(path, key -> new ArrayList<>()).add(sent);
        JsonObject answer = answer(path, query, sent, body);
        reply(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(String path, JsonObject query, JsonObject sent, byte[] body) {
        switch (path) {
            case "file/upload":
                if (value(sent, "no_order") == null) {
                    return refuse("no_order is required");
                }
                if (body.length < 2 || body[0] != (byte) 0xFF || body[1] != (byte) 0xD8) {
                    return refuse("not a JPEG image");
                }
                String name = "card" + ++serial + ".jpg";
                files.add(name);
                return ok("filename", name);
            case "ocr/front":
            case "ocr/back":
                if (!Objects.equals(value(query, "type_order"), value(sent, "type_order"))) {
                    return refuse("type_order differs from the address's");
                }
                return path.equals("ocr/front") ? readFront(sent, value(sent, "front_card"), value(sent, "photo_get"))
                        : readBack(value(sent, "back_card"));
            case "ocr/single":
                return "back".equals(value(sent, "side_card")) ? readBack(value(sent, "photo_card"))
                        : readFront(sent, value(sent, "photo_card"), value(sent, "photo_get"));
            case "config":
                return value(sent, "auth_key") == null ? refuse("auth_key is required")
                        : ok("config_key", value(sent, "config_key"));
            case "auth/simple":
                JsonObject order = orders.get(value(sent, "oid_authorder"));
                if (order == null || !Objects.equals(value(order, "token"), value(sent, "token"))) {
                    return refuse("no order with this token");
                }
                return order.deepCopy();
            default:
                return refuse("no such call: " + path);
        }
    }

    private JsonObject readFront(JsonObject sent, String... names) {
        JsonObject refusal = unreadable(names);
        if (refusal != null) {
            return refusal;
        }
        String order = value(sent, "oid_authorder") != null ? value(sent, "oid_authorder") : "order" + ++serial;
        String token = orders.containsKey(order) ? value(orders.get(order), "token") : "token" + ++serial;
        JsonObject answer = ok("token", token, "oid_authorder", order,
                "id_no", identity[0], "id_name", identity[1]);
        orders.put(order, answer);
        return answer;
    }

    private JsonObject readBack(String name) {
        JsonObject refusal = unreadable(name);
        return refusal != null ? refusal : ok("branch_issued", identity[2], "start_card", identity[3],
                "url_backcard", url() + "files/" + name);
    }

    /** Why the named images cannot be read, or null when they can. */
    private JsonObject unreadable(String... names) {
        for (String name : names) {
            if (!files.contains(name)) {
                return refuse("no such file: " + name);
            }
        }
        return identity == null ? refuse("card not readable") : null;
    }

    private static String value(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static JsonObject ok(String... keysAndValues) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ret_code", "0000");
        answer.addProperty("ret_msg", "success");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            answer.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return answer;
    }

    private static JsonObject refuse(String reason) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ret_code", "700001");
        answer.addProperty("ret_msg", reason);
        return answer;
    }

    private static void reply(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
