/*
 * Drives the bank card capture activity through a fake camera preview and checks what it shows and
 * returns. The first test draws NV21 frames with Frames, feeds them through the camera shadow's
 * preview callback, then runs the worker and main loopers so the results reach the views. It
 * checks the corner marks, the layout of the frame, the result extras and the JPEGs left in
 * OcrForBitmap. The second test checks that repeated pause and resume leave a single preview view.
 */
package com.braralor.lib.bankcard;

import static com.braralor.lib.bankcard.BankCardCaptorActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.braralor.Frames;
import com.braralor.lib.utils.EncodingUtils;
import com.idcard.TRECAPIImpl;
import com.mgjgpayapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Frames.Yuv.class)
public class BankCardCaptorActivityTest {
    /**
     * The framing rectangle that EncodingUtils computes for a 640x480 preview; the cards are drawn
     * over exactly this area, and the full JPEG is later expected to be as wide as it.
     */
    static final Rect CARD = EncodingUtils.getFramingRectInPreview(new Point(Frames.W, Frames.H));

    @After
    public void licenceInForce() {
        // Puts the engine's started flag back to false after each test, so the assertFalse at the
        // start of the next test holds again.
        OcrForBitmap.getInstance().mStarted = false;
    }

    @Test
    public void readsACardOneFrameASecondAndReturnsIt() throws InterruptedException {
        // The engine's licence has run out, so its start is refused; the test begins behind it.
        assertFalse(OcrForBitmap.getInstance().mStarted);
        OcrForBitmap.getInstance().mStarted = true;
        // Reports a flash before the activity is built, since the flash button steps below expect
        // the torch mode to change.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The five values that are later expected, in the same order, as the bank number, name,
        // organisation code, class and card name extras.
        TRECAPIImpl.presentCard("6222020200112233445", "工商银行", "01020000", "借记卡", "牡丹卡");
        BankCardCaptorActivity a = Robolectric.buildActivity(BankCardCaptorActivity.class, new Intent()).setup().get();
        ViewGroup box = a.findViewById(R.id.camera_preview_container);
        // The preview SurfaceView is taken to be the container's first child; Frames.surface fires
        // its creation callbacks and reads the activity's mCamera field.
        Camera camera = Frames.surface((SurfaceView) box.getChildAt(0), a);
        assertTrue(shadowOf(camera).isPreviewing());

        View flash = a.findViewById(R.id.flash_button);
        // Two clicks should switch the torch on and then off again, so the button toggles rather
        // than only setting the mode.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // a second after start: a card wider than the frame, then a card in it at once after
        Thread.sleep(1000);
        // Every column from 0 to 639 is lit between CARD's top and bottom rows, so the card's
        // sides run past the frame while its top and bottom edges match it.
        shadowOf(camera).invokePreviewCallback(Frames.card(new Rect(0, CARD.top, Frames.W - 1, CARD.bottom)));
        shadowOf(camera).invokePreviewCallback(Frames.card(CARD));
        // Worker loopers run first and the main looper last, so whatever the read posts to the UI
        // is applied before the views are checked.
        Frames.idle(true);
        // only the first was read (the next frame waits a second): only its top and bottom are marked
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_corner_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_corner_view).getVisibility());
        // The left and right marks stay hidden because the first card's sides lie outside the
        // frame.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.left_corner_view).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.right_corner_view).getVisibility());
        assertFalse(a.isFinishing());

        // Another second passes so that the next frame is read, and this one fits CARD on all four
        // sides.
        Thread.sleep(1000);
        shadowOf(camera).invokePreviewCallback(Frames.card(CARD));
        Frames.idle(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.left_corner_view).getVisibility());
        // the frame stays centred, each mark on its edge
        View frame = a.findViewById(R.id.corners_image), overlay = (View) frame.getParent();
        View screen = (View) overlay.getParent();
        // Equal margins on both sides make left plus right equal to the parent's width; with a 480
        // wide screen, a left of 40 and a right of 440 add up to 480.
        assertEquals(screen.getWidth(), overlay.getLeft() + overlay.getRight());
        assertEquals(screen.getHeight(), overlay.getTop() + overlay.getBottom());
        assertEquals(frame.getWidth(), a.findViewById(R.id.top_corner_view).getWidth());
        assertEquals(frame.getTop(), a.findViewById(R.id.top_corner_view).getTop());
        assertEquals(frame.getBottom(), a.findViewById(R.id.bottom_corner_view).getBottom());
        assertEquals(frame.getHeight(), a.findViewById(R.id.left_corner_view).getHeight());
        assertEquals(frame.getRight(), a.findViewById(R.id.right_corner_view).getRight());
        // The full match ends the activity with RESULT_OK and the five values that were presented.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("6222020200112233445", r.getStringExtra(EXTRA_BANK_NUM));
        assertEquals("工商银行", r.getStringExtra(EXTRA_BANK_NAME));
        assertEquals("01020000", r.getStringExtra(EXTRA_BANK_ORG_CODE));
        assertEquals("借记卡", r.getStringExtra(EXTRA_BANK_CLASS));
        assertEquals("牡丹卡", r.getStringExtra(EXTRA_CARD_NAME));
        // the images wait in OcrForBitmap's slots, for one pop each
        assertEquals(CARD.width(), Frames.jpegWidth(OcrForBitmap.popFullJpegBase64()));
        assertTrue(Frames.jpegWidth(OcrForBitmap.popSmallJpegBase64()) > 0);
        // Each pop empties its slot, so a second pop returns null.
        assertNull(OcrForBitmap.popFullJpegBase64());
        assertNull(OcrForBitmap.popSmallJpegBase64());
    }

    @Test
    public void eachResumeShowsOnePreview() {
        // Two pause and resume cycles follow setup; if a resume added a preview view while the old
        // one stayed, the container would hold more than one child.
        ActivityController<BankCardCaptorActivity> c = Robolectric.buildActivity(BankCardCaptorActivity.class).setup();
        c.pause().resume().pause().resume();
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.camera_preview_container)).getChildCount());
    }
}
