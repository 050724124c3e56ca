/*
 * Sends upgrade, notify and key-verify requests through one shared WebAPI. Each public call first
 * copies any saved server address into that WebAPI, turns the parameter map into a JSON string,
 * then posts it to the matching path and returns the response text.
 */
package com.zaldalia.P84.lib.WebAPI;

import android.content.Context;

import com.zaldalia.P84.lib.util.Global;
import com.zaldalia.P84.lib.util.SharedFile;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceImp extends BaseClass {
    /**
     * Shared by every caller of the singleton, so an address set by setHttp stays in force for all
     * later requests.
     */
    WebAPI webAPI = new WebAPI();

    private static final ServiceImp serviceImp = new ServiceImp();

    public static ServiceImp getInstance() {
        return serviceImp;
    }

    public String onUpgrade(Context context, Map<String, String> map) {
        setHttp(context);
        String body = "";
        try {
            body = mapToJson(map);
        } catch (JSONException e) {
            // On a JSON error the request still goes out, with an empty body.
            e.printStackTrace();
        }
        return webAPI.onPostEntity(upgrade, body);
    }

    public String onNotify(Context context, Map<String, String> map) {
        setHttp(context);
        String body = "";
        try {
            body = mapToJson(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return webAPI.onPostEntity(notify, body);
    }

    public String onCheck21(Context context, Map<String, String> map) {
        setHttp(context);
        String body = "";
        try {
            body = mapToJson(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return webAPI.onPostEntity(check21, body);
    }


    private String mapToJson(Map<String, String> map) throws JSONException {
        // A null map gives an empty body rather than "{}".
        if (map == null) {
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        for (String s : map.keySet()) {
            jsonObject.put(s, map.get(s));
        }
        return jsonObject.toString();
    }

    //有已保存的服务器地址则使用该地址
    private void setHttp(Context context) {
        String http = SharedFile.getStringData(context, "HTTP");
        // Only a non-empty saved value overrides; otherwise the last address set, or WebAPI's
        // default, remains.
        if (!Global.isEmpty(http)) {
            webAPI.setIp(http);
        }
    }
}
