package com.mgjgpayapp.testing;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A promise as JavaScript holds it: what it settled with (a rejection as its code and message),
 * and how often. Every reject overload of PromiseImpl ends in the four-argument one.
 */
public class TestPromise extends PromiseImpl {
    public volatile Object resolved;
    public volatile ReadableMap rejected;
    public final AtomicInteger settled = new AtomicInteger();

    public TestPromise() {
        super(null, null);
    }

    @Override
    public void resolve(Object value) {
        resolved = value;
        settled.incrementAndGet();
    }

    @Override
    public void reject(String code, String message, Throwable e, WritableMap userInfo) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("code", code);
        map.putString("message", message != null ? message : e != null ? e.getMessage() : null);
        rejected = map;
        settled.incrementAndGet();
    }

    /** The message it was rejected with, or null. */
    public String message() {
        return rejected == null ? null : rejected.getString("message");
    }

    /** Runs the main looper until the promise settles or the time is up; true if it settled. */
    public boolean await(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (settled.get() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return settled.get() > 0;
    }
}
