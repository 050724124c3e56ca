package com.lorritor.util;

import android.os.Build;

import com.lorritor.ui.SuperActivity;

import java.util.Map;

public class ParamsUtil {

    public static final ParamsUtil INSTANCE = new ParamsUtil();

    private ParamsUtil() {
    }

    /** Adds what every request says about the app and the device it comes from. */
    public void addCommonParams(Map<String, String> params, SuperActivity activity) {
        params.put("app_package", activity.getPackageName());
        params.put("platform", "android");
        params.put("os_version", Build.VERSION.RELEASE);
    }
}
