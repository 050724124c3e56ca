/*
 * Drives the bank-card capture bridge method through a Robolectric host activity twice. In the
 * first run the engine refuses to start, so the test expects a toast and a cancellation rejection
 * once the capture screen ends. In the second run a recognised card is fed straight into the
 * context's activity-result path, and the test expects a resolved map of the card fields plus two
 * JPEG images. The module reaches the host through the context's current activity, so onHostResume
 * must run before any call. Results come back only through ctx.onActivityResult, which the test
 * calls itself with request code 0.
 */
package com.quatelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.braralor.Frames;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.idcard.CardInfo;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;
import com.mgjgpayapp.testing.TestPromise;
import com.turui.bank.ocr.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuateLinModuleTest {

    @Test
    public void captureBankCardOpensTheEnginesScreenAndResolvesWhatItRead() {
        ReactApplicationContext ctx = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this the context has no current activity from which to start the capture screen.
        ctx.onHostResume(host);
        QuateLinModule module = new QuateLinModule(ctx);
        assertEquals(Toast.LENGTH_SHORT, module.getConstants().get("SHORT"));
        assertEquals(Toast.LENGTH_LONG, module.getConstants().get("LONG"));

        // The engine's licence has run out: it says so, and its screen ends without a card.
        TestPromise expired = new TestPromise();
        module.captureBankCard(expired);
        // TR_StartUP parses the time key and compares it with the clock; TRECAPIImpl's licence end
        // is 0 ms, so it answers TR_TIME_OUT and the module shows this toast.
        assertEquals("引擎过期", ShadowToast.getTextOfLatestToast());
        assertEquals(TengineID.TIDBANK, CaptureActivity.tengineID);
        // Even with the engine refused, the bank-card engine is still selected and the capture
        // screen is still started for result, with request code 0.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        // The screen is built from the exact intent the module started, so it sees the same
        // extras; its result code and intent are then forwarded by hand on the next line.
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        ctx.onActivityResult(host, 0, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The screen finishes without a card, and the module rejects the first promise with this
        // message.
        assertEquals("The user cancel the process!", expired.message());

        // Behind that check: the screen's answer for a read card.
        TestPromise promise = new TestPromise();
        module.captureBankCard(promise);
        // A fresh engine loads a blank frame-sized bitmap and runs recognition, which copies the
        // five presented texts into its fields. TR_LoadMemBitMap and TR_RECOCR never check
        // TR_StartUP, so the expired licence does not block this. presentCard must come before
        // TR_RECOCR, which returns TR_FAIL without a presented card.
        TRECAPIImpl engine = new TRECAPIImpl();
        TRECAPIImpl.presentCard("6222020200112233445", "工商银行", "01020000", "借记卡", "牡丹卡");
        engine.TR_LoadMemBitMap(Bitmap.createBitmap(Frames.W, Frames.H, Bitmap.Config.RGB_565));
        engine.TR_RECOCR();
        // The module reads these static bitmaps for fullImg and smallImg; their distinct widths,
        // 400 and 350, let the last two assertions tell the images apart.
        CaptureActivity.TakeBitmap = Bitmap.createBitmap(400, 252, Bitmap.Config.RGB_565);
        CaptureActivity.SmallBitmap = Bitmap.createBitmap(350, 40, Bitmap.Config.RGB_565);
        // RESULT_SCAN_BANK_OK with a CardInfo under the cardinfo extra is the success path;
        // CardInfo copies every TFieldID field from the engine, so the five strings arrive exactly
        // as presented.
        ctx.onActivityResult(host, 0, CaptureActivity.RESULT_SCAN_BANK_OK,
                new Intent().putExtra("cardinfo", new CardInfo(engine)));

        // resolved holds what was passed to promise.resolve; the five keys below match the five
        // TFieldID fields in declaration order.
        ReadableMap m = (ReadableMap) promise.resolved;
        assertEquals("6222020200112233445", m.getString("bankNum"));
        assertEquals("工商银行", m.getString("bankName"));
        assertEquals("01020000", m.getString("bankOrgcode"));
        assertEquals("借记卡", m.getString("bankClass"));
        assertEquals("牡丹卡", m.getString("cardName"));
        // Frames.jpegWidth reads the width back out of each encoded image string, which proves
        // which bitmap went into which key.
        assertEquals(400, Frames.jpegWidth(m.getString("fullImg")));
        assertEquals(350, Frames.jpegWidth(m.getString("smallImg")));
    }
}
