/*
 * Gives React Native the app's five native modules, each built on the context it is handed, and no
 * view managers.
 */
package com.mgjgpayapp;

import com.caldavex.RNBBHSDKModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.quatelin.QuateLinModule;
import com.rallero.lib.UPPaySDKModule;
import com.zaldalia.ZaldaliaSdkModule;
import com.zendevex.lib.StubModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules with React Native, which looks each up by its getName.
 */
public class NativeModulesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new instances; since modules are looked up by getName, each of the five
        // must report a different name.
        return Arrays.<NativeModule>asList(
                new StubModule(reactContext),
                new UPPaySDKModule(reactContext),
                new RNBBHSDKModule(reactContext),
                new QuateLinModule(reactContext),
                new ZaldaliaSdkModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The app registers no native views.
        return Collections.emptyList();
    }
}
