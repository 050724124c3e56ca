package com.mgjgpayapp.testing;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/** A promise as JavaScript holds it: what it settled with, and how often. */
public class TestPromise extends PromiseImpl {
    public volatile Object resolved;
    public volatile ReadableMap rejected;
    public final AtomicInteger settled = new AtomicInteger();

    public TestPromise() {
        this(new Object[2]);
    }

    private TestPromise(final Object[] box) {
        super(args -> box[0] = args.length > 0 ? args[0] : null, args -> box[1] = args[0]);
        this.box = box;
    }

    private final Object[] box;

    @Override
    public void resolve(Object value) {
        super.resolve(value);
        resolved = box[0];
        settled.incrementAndGet();
    }

    @Override
    public void reject(String code, String message, Throwable e, com.facebook.react.bridge.WritableMap userInfo) {
        super.reject(code, message, e, userInfo);
        rejected = (ReadableMap) box[1];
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
