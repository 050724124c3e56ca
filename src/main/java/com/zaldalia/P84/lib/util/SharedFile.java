package com.zaldalia.P84.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader library's saved settings ("HTTP": the upgrade server's address) and upgrade state.
 */
public class SharedFile {
    private static final String NAME = "DCSwiper";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStringData(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putStringData(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** Drops the upgrade state that CDCSwipeController saves; "HTTP" stays. */
    public static void clear(Context context) {
        prefs(context).edit().remove("SN").remove("UPGRADE").remove("VERSION").apply();
    }
}
