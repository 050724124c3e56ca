/*
 * Exposes a React Native method that passes account, app and signing values plus display options
 * from JavaScript, with the current activity, to WebUtils.bbh5.
 */
package com.caldavex;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.just.agentweb.WebUtils;

public class RNBBHSDKModule extends ReactContextBaseJavaModule {

    public RNBBHSDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up under this name.
        return "BBHSDKModule";
    }

    @ReactMethod
    public void startBBH(String accountNo, String appId, String signKey, String token, Boolean isProduct, String baseColor) {
        Activity activity = getCurrentActivity();
        // The order differs from the bridge signature: baseColor goes before isProduct.
        WebUtils.bbh5(activity, accountNo, appId, signKey, token, baseColor, isProduct);
    }

}
