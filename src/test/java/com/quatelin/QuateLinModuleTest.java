package com.quatelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.braralor.Frames;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.idcard.TRECAPIImpl;
import com.mgjgpayapp.testing.TestPromise;
import com.quatelin.utils.EncodingUtils;
import com.turui.bank.ocr.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Frames.Yuv.class)
public class QuateLinModuleTest {

    @Test
    public void captureBankCardResolvesWhatTheEnginesScreenRead() {
        ReactApplicationContext ctx = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ctx.onHostResume(host);
        QuateLinModule module = new QuateLinModule(ctx);
        assertEquals(Toast.LENGTH_SHORT, module.getConstants().get("SHORT"));
        assertEquals(Toast.LENGTH_LONG, module.getConstants().get("LONG"));
        TestPromise promise = new TestPromise();
        module.captureBankCard(promise);

        TRECAPIImpl.presentCard("6222020200112233445", "工商银行", "01020000", "借记卡", "牡丹卡");
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        Rect card = EncodingUtils.getFramingRectInPreview(new Point(Frames.W, Frames.H));
        shadowOf(Frames.surface((SurfaceView) content.getChildAt(0), screen))
                .invokePreviewCallback(Frames.card(card));
        ctx.onActivityResult(host, 0, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertTrue(promise.await(1000));
        ReadableMap m = (ReadableMap) promise.resolved;
        assertEquals("6222020200112233445", m.getString("bankNum"));
        assertEquals("工商银行", m.getString("bankName"));
        assertEquals("01020000", m.getString("bankOrgcode"));
        assertEquals("借记卡", m.getString("bankClass"));
        assertEquals("牡丹卡", m.getString("cardName"));
        assertEquals(card.width(), Frames.jpegWidth(m.getString("fullImg")));
        assertTrue(Frames.jpegWidth(m.getString("smallImg")) > 0);
    }
}
