/*
 * Stand-in for the web page SDK: bbh5 opens the service's page in a screen of its own. Here that
 * screen (WebActivity) is a plain one that carries the six values; no page is fetched.
 */
package com.just.agentweb;

import android.app.Activity;
import android.content.Intent;

public class WebUtils {

    public static void bbh5(Activity activity, String accountNo, String appId, String signKey,
                            String token, String baseColor, Boolean isProduct) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("accountNo", accountNo);
        intent.putExtra("appId", appId);
        intent.putExtra("signKey", signKey);
        intent.putExtra("token", token);
        intent.putExtra("baseColor", baseColor);
        intent.putExtra("isProduct", isProduct);
        activity.startActivity(intent);
    }
}
