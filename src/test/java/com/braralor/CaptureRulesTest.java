/*
 * Checks, under Robolectric with the Frames YUV shadow, the rules the card capture code keeps.
 * These cover which visible card edges let a frame be read, and how both EncodingUtils classes
 * pick a preview size, frame the card and convert frames. They also cover that the bank screen
 * returns only its first read, and that backing out cancels with the module rejecting once. Before
 * each test the engine is given a card to report and the shared OcrForBitmap instance's mStarted
 * is set; afterwards it is cleared, so that state does not reach the next test.
 */
package com.braralor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.braralor.lib.bankcard.BankCardCaptorActivity;
import com.braralor.lib.bankcard.OcrForBitmap;
import com.braralor.lib.idcard.IdCardCaptorActivity;
import com.braralor.lib.utils.EncodingUtils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.idcard.TRECAPIImpl;
import com.mgjgpayapp.R;
import com.mgjgpayapp.testing.TestPromise;
import com.quatelin.QuateLinModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The rules the capture jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Frames.Yuv.class)
public class CaptureRulesTest {
    static final Point RES = new Point(Frames.W, Frames.H);
    /**
     * The framing rect for the test frame size, the area every frame below draws its card in or
     * around.
     */
    static final Rect CARD = EncodingUtils.getFramingRectInPreview(RES);
    /**
     * Both EncodingUtils copies are called by reflection, so each assertion holds for the two
     * alike.
     */
    static final Class<?>[] UTILS = {EncodingUtils.class, com.quatelin.utils.EncodingUtils.class};

    /** The engine's licence has run out; the reading tests begin behind that check. */
    @Before
    public void presentCard() {
        TRECAPIImpl.presentCard("6222020200112233445", "工商银行", "01020000", "借记卡", "牡丹卡");
        OcrForBitmap.getInstance().mStarted = true;
    }

    @After
    public void licenceInForce() {
        OcrForBitmap.getInstance().mStarted = false;
    }

    @Test
    public void readsWithAllFourEdgesAnyThreeOrLeftAndRight() {
        Handler ui = new Handler(Looper.getMainLooper());
        for (int m = 0; m < 16; m++) {
            // bit 1 top, 2 left, 4 bottom, 8 right: a side without its bit runs past the frame
            Rect r = new Rect((m & 2) != 0 ? CARD.left : 0, (m & 1) != 0 ? CARD.top : 0,
                    (m & 8) != 0 ? CARD.right : Frames.W - 1, (m & 4) != 0 ? CARD.bottom : Frames.H - 1);
            Bitmap frame = EncodingUtils.toBitmap565(Frames.card(r), Frames.W, Frames.H);
            // A null answer from ocrForBitMap565 counts as no read.
            boolean read = OcrForBitmap.getInstance().ocrForBitMap565(frame, RES, CARD, ui) != null;
            // Read for all four edges (15), any three (7, 11, 13, 14) or left and right alone
            // (10). For m = 10 the card runs from top 0 to bottom H-1 but keeps its side edges,
            // and it is read; m = 5, top and bottom only, is not.
            assertEquals("edges " + m, m == 15 || m == 7 || m == 11 || m == 13 || m == 14 || m == 10, read);
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void previewSizeAndFramingRectInBothEncodingUtils() {
        Context app = RuntimeEnvironment.getApplication();
        String[][] sizes = { // supported sizes (any order) on a 640x360 screen, and the one chosen
            {"176x144,1280x720,320x240,640x360", "1280x720"}, // widest of the screen's shape covering it
            {"800x600,176x144,320x240", "320x240"}, // else the widest inside the screen
            {"176x144,800x600,600x400", "600x400"}, // else the one just narrower than the screen
            {"800x600,320x240", "320x240"}, // else the widest at most 640 wide
            {"800x600,1024x768", null}};
        for (Class<?> u : UTILS) {
            for (String[] c : sizes) {
                // Each case starts from fresh parameters of the Robolectric camera and overrides
                // only the supported-size list.
                Camera.Parameters p = Camera.open().getParameters();
                p.set("preview-size-values", c[0]);
                Camera.Size s = ReflectionHelpers.callStaticMethod(u, "getSizeForPreviewSize",
                        from(Context.class, app), from(Camera.Parameters.class, p));
                // s is null when no size qualifies, as in the last case, where both sizes are
                // wider than the 640 screen.
                assertEquals(u + c[0], c[1], s == null ? null : s.width + "x" + s.height);
            }
            // Framing rects must match to the pixel in both classes: for the test frame, for a
            // landscape 1920x1080 screen (a 1140 by 719 rect) and for a portrait 1080x1920 one
            // (719 by 454).
            assertEquals(new Rect(106, 105, 533, 374), framing(u, RES));
            assertEquals(new Rect(389, 180, 1529, 899), framing(u, new Point(1920, 1080)));
            assertEquals(new Rect(180, 732, 899, 1186), framing(u, new Point(1080, 1920)));
            Bitmap b = ReflectionHelpers.callStaticMethod(u, "toBitmap565", from(byte[].class,
                    Frames.card(CARD)), from(int.class, Frames.W), from(int.class, Frames.H));
            // Red above 150 at the card's centre and below 80 ten pixels outside its top-left
            // corner shows the conversion to RGB565 keeps both colour and position.
            assertTrue(Color.red(b.getPixel(CARD.centerX(), CARD.centerY())) > 150);
            assertTrue(Color.red(b.getPixel(CARD.left - 10, CARD.top - 10)) < 80);
            // The JPEG behind the Base64 text keeps the frame's full width, so bitmapToBase64 does
            // not scale it.
            assertEquals(Frames.W, Frames.jpegWidth(ReflectionHelpers.callStaticMethod(u, "bitmapToBase64",
                    from(Bitmap.class, b))));
        }
    }

    private static Rect framing(Class<?> u, Point screen) {
        return ReflectionHelpers.callStaticMethod(u, "getFramingRectInPreview", from(Point.class, screen));
    }

    @Test
    public void bankScreenReturnsTheFirstReadOnly() throws InterruptedException {
        BankCardCaptorActivity a = Robolectric.buildActivity(BankCardCaptorActivity.class, new Intent()).setup().get();
        // The preview container's first child is taken as the SurfaceView whose camera
        // Frames.surface sets up and hands back.
        ViewGroup box = a.findViewById(R.id.camera_preview_container);
        Camera camera = Frames.surface((SurfaceView) box.getChildAt(0), a);
        Thread.sleep(1000);
        shadowOf(camera).invokePreviewCallback(Frames.card(CARD));
        Frames.idle(false);
        // a second card read before the screen has taken the first
        TRECAPIImpl.presentCard("6222000000000000002", "建设银行", "01050000", "贷记卡", "龙卡");
        Thread.sleep(1000);
        shadowOf(camera).invokePreviewCallback(Frames.card(CARD));
        Frames.idle(true);
        // The result still holds the first card, so the second read, made before the screen took
        // the first, did not replace it.
        assertEquals("6222020200112233445", shadowOf(a).getResultIntent()
                .getStringExtra(BankCardCaptorActivity.EXTRA_BANK_NUM));
    }

    @Test
    public void backCancelsAndTheModuleRejectsOnce() {
        // no camera flash here: no flash button
        BankCardCaptorActivity bank = Robolectric.buildActivity(BankCardCaptorActivity.class, new Intent()).setup().get();
        assertEquals(View.GONE, bank.findViewById(R.id.flash_button).getVisibility());
        bank.findViewById(R.id.back_button).performClick();
        assertTrue(bank.isFinishing());
        // Back finishes the screen with RESULT_CANCELED, here and for the ID screen below.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bank).getResultCode());

        // no card type asked: the portrait side
        IdCardCaptorActivity id = Robolectric.buildActivity(IdCardCaptorActivity.class, new Intent()).setup().get();
        assertEquals(View.VISIBLE, id.findViewById(R.id.portrait_outline_image).getVisibility());
        id.findViewById(R.id.back_button).performClick();
        assertTrue(id.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(id).getResultCode());

        ReactApplicationContext ctx = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ctx.onHostResume(host);
        TestPromise promise = new TestPromise();
        // Starts capture from host, the context's current activity, and leaves promise waiting for
        // a result.
        new QuateLinModule(ctx).captureBankCard(promise);
        ctx.onActivityResult(host, 0, Activity.RESULT_CANCELED, null);
        // A second cancel with the same request code must not settle the promise again: settled
        // stays at 1 and the message is the first rejection's.
        ctx.onActivityResult(host, 0, Activity.RESULT_CANCELED, null);
        assertTrue(promise.await(1000));
        assertEquals("The user cancel the process!", promise.message());
        assertEquals(1, promise.settled.get());
    }
}
