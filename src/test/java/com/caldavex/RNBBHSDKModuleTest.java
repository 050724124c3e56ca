/*
 * Checks that startBBH opens the web activity with its six arguments as extras. A bare activity is
 * made the React context's current host, and the next activity started from it is then read back
 * from its shadow.
 */
package com.caldavex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.just.agentweb.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNBBHSDKModuleTest {

    @Test
    public void startBBHOpensThePageWithTheSixValues() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the host makes this activity the context's current one; the launch is then
        // looked for on this activity's shadow.
        context.onHostResume(activity);
        // The six arguments map to the extras accountNo, appId, signKey, token, isProduct and
        // baseColor, which are checked below.
        new RNBBHSDKModule(context).startBBH("acc", "app", "sign", "tok", true, "#FF0000");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("acc", page.getStringExtra("accountNo"));
        assertEquals("app", page.getStringExtra("appId"));
        assertEquals("sign", page.getStringExtra("signKey"));
        assertEquals("tok", page.getStringExtra("token"));
        assertEquals("#FF0000", page.getStringExtra("baseColor"));
        // The default is false, so reading true shows that the flag really arrived.
        assertEquals(true, page.getBooleanExtra("isProduct", false));
    }
}
