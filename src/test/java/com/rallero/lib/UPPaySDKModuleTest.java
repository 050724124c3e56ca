/*
 * Exercises the UnionPay bridge module. startPay must launch the payment screen for result with
 * request code 10, the transaction number under tn, and a mode of 01 in debug or 00 otherwise. It
 * then settles its promise from whatever the screen returns. UPPayActivity.answer presets the
 * outcome the screen will report, and setUp resets it to a cancel so each test starts from a known
 * answer.
 */
package com.rallero.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.mgjgpayapp.testing.TestPromise;
import com.unionpay.UPPayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UPPaySDKModuleTest {
    private ReactApplicationContext context;
    private Activity activity;
    private UPPaySDKModule module;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // startPay needs a current activity to launch from; noCurrentActivityRejects removes it
        // again with onHostDestroy.
        context.onHostResume(activity);
        module = new UPPaySDKModule(context);
        // The preset answer is static and outlives a test, so it is put back to a plain cancel
        // with no result data here.
        UPPayActivity.answer("cancel", null);
    }

    /** Starts a payment as JavaScript would and hands the payment screen's answer back. */
    private TestPromise pay(boolean isDebug, String expectedMode) {
        TestPromise promise = new TestPromise();
        module.startPay("tn-42", isDebug, promise);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        assertEquals("tn-42", started.intent.getStringExtra("tn"));
        assertEquals(expectedMode, started.intent.getStringExtra("mode"));
        // Launching the screen from the module's own intent makes it finish with the result code
        // and intent preset through answer.
        Activity payScreen = Robolectric.buildActivity(UPPayActivity.class, started.intent).setup().get();
        Intent data = shadowOf(payScreen).getResultIntent();
        // The request code is forwarded unchanged, so the module can recognise the result as the
        // one it asked for.
        context.onActivityResult(activity, started.requestCode, shadowOf(payScreen).getResultCode(), data);
        return promise;
    }

    @Test
    public void successResolvesSignAndData() {
        // A success answer whose JSON holds both sign and data resolves a map carrying exactly
        // those two strings.
        UPPayActivity.answer("success", "{\"sign\":\"s1\",\"data\":\"d1\"}");
        TestPromise promise = pay(true, "01");
        ReadableMap map = (ReadableMap) promise.resolved;
        assertEquals("s1", map.getString("sign"));
        assertEquals("d1", map.getString("data"));
    }

    @Test
    public void unpaidAnswersReject() {
        // The cancel answer left by setUp gives ERROR_USER_CANCEL; each pay call starts a fresh
        // payment with a new promise.
        assertEquals("ERROR_USER_CANCEL", pay(false, "00").message());
        UPPayActivity.answer("fail", null);
        assertEquals("ERROR_FAIL_TO_PAY", pay(false, "00").message());
        // Success without data, or with no result JSON at all, still rejects, because both sign
        // and data must be present.
        UPPayActivity.answer("success", "{\"sign\":\"s1\"}");
        assertEquals("ERROR_MALFORMED_RESULT_DATA", pay(false, "00").message());
        UPPayActivity.answer("success", null);
        assertEquals("ERROR_MALFORMED_RESULT_DATA", pay(false, "00").message());
    }

    @Test
    public void noCurrentActivityRejects() {
        // With the host destroyed there is no activity, so startPay rejects at once and no screen
        // is started.
        context.onHostDestroy();
        TestPromise promise = new TestPromise();
        module.startPay("tn-42", false, promise);
        assertEquals("ERROR_CALLED_OUTSIDE_ACTIVITY", promise.message());
    }
}
