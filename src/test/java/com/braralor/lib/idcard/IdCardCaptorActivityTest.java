/*
 * Checks that the ID card capture activity shows the outline for the requested card type, keeps
 * its tips empty and stays open through nine frames, and handles the frames after that. A blank
 * tenth frame shows the no-card hint, and the next card frame finishes the activity with a
 * full-size JPEG.
 */
package com.braralor.lib.idcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.braralor.Frames;
import com.mgjgpayapp.R;
import com.oliveapp.face.idcardcaptorsdk.captor.datatype.IDCardStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Frames.Yuv.class)
public class IdCardCaptorActivityTest {

    @Test
    public void detectsFromTheTenthFrameAndReturnsTheJpeg() {
        // With the card type extra set to 273, the emblem outline is expected to be visible and
        // the portrait outline gone.
        Intent in = new Intent().putExtra(IdCardCaptorActivity.EXTRA_CARD_TYPE, 273);
        IdCardCaptorActivity a = Robolectric.buildActivity(IdCardCaptorActivity.class, in).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.emblem_outline_image).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.portrait_outline_image).getVisibility());
        // Here the camera is held in the mPhotoModule field, so that object is passed to
        // Frames.surface as the owner, not the activity.
        Camera camera = Frames.surface(a.findViewById(R.id.camera_preview_view),
                ReflectionHelpers.getField(a, "mPhotoModule"));
        // A 320x240 card centred in the 640x480 frame: columns 160 to 479 leave 160 dark columns
        // on each side, and rows 120 to 359 leave 120 dark rows above and below.
        byte[] card = Frames.card(new Rect(160, 120, 479, 359));
        TextView tips = a.findViewById(R.id.tips_text);

        for (int i = 0; i < 9; i++) {
            shadowOf(camera).invokePreviewCallback(card);
        }
        // After nine card frames the tips text is still empty and the activity is still open.
        Frames.idle(true);
        assertEquals("", tips.getText().toString());
        assertFalse(a.isFinishing());

        // A null rectangle gives an all-dark frame; as the tenth frame it brings up the NO_CARD
        // hint instead of finishing.
        shadowOf(camera).invokePreviewCallback(Frames.card(null));
        Frames.idle(true);
        assertEquals(IDCardStatus.getHintFromStatus(IDCardStatus.NO_CARD), tips.getText().toString());
        assertFalse(a.isFinishing());

        shadowOf(camera).invokePreviewCallback(card);
        Frames.idle(true);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        byte[] jpeg = shadowOf(a).getResultIntent().getByteArrayExtra(IdCardCaptorActivity.EXTRA_JPEG_DATA);
        // The returned JPEG is 640 wide, the full frame width, and is decoded here through the
        // YuvImage shadow from Frames.
        assertEquals(Frames.W, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }
}
