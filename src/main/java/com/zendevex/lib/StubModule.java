/*
 * Registers a React Native module under the name StubModule that shows Android toasts.
 * getConstants exports the two toast lengths, and show takes one of them as its duration; test
 * only writes a log line.
 */
package com.zendevex.lib;

import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class StubModule extends ReactContextBaseJavaModule {

    /**
     * These are the map keys under which getConstants exports the toast durations, as SHORT and
     * LONG.
     */
    private static final String LENGTH_SHORT = "SHORT";
    private static final String LENGTH_LONG = "LONG";

    public StubModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Simple test to check the library is included
     */
    public static void test() {
        Log.i("StubModule", "Library is successfully included.");
    }


    @Override
    public String getName() {
        return "StubModule";
    }


    @Override
    @Nullable
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // The values are Toast's own duration ints, so JavaScript can pass a constant straight
        // back as the duration argument of show.
        constants.put(LENGTH_LONG, Toast.LENGTH_LONG);
        constants.put(LENGTH_SHORT, Toast.LENGTH_SHORT);
        return constants;
    }

    @ReactMethod
    public void show(String message, int duration) {
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }
}
