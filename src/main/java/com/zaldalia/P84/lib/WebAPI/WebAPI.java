/*
 * Builds request URLs by prefixing an endpoint path with a settable base address, then passes them
 * to the inherited post or get helpers.
 */
package com.zaldalia.P84.lib.WebAPI;

/**
 * 接口url
 */
public class WebAPI extends AbstractWebAPI {
    private String ip = "http://203.0.113.10:8080/";

    public String onPostEntity(String name) {
        return onPostEntity(name, null);
    }

    public String onPostEntity(String name, String body) {
        // This is plain concatenation, so the base address must end with a slash, since the paths
        // have none.
        return postUrl(ip + name, body);
    }

    public String onPost21(String url, String body) {
        return postUrl(url, body);
    }

    public String onGetEntity(String name) {
        return onGetEntity(name, null);
    }

    public String onGetEntity(String name, String body) {
        return getUrl(ip + name, body);
    }


    public void setIp(String ip) {
        this.ip = ip;
    }
}
