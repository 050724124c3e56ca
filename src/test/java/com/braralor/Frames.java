package com.braralor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** 640x480 camera frames for the capture tests, and what the host does around them. */
public final class Frames {
    public static final int W = 640, H = 480;

    /** NV21: a bright card over r (right, bottom inclusive) on a dark ground; none if r is null. */
    public static byte[] card(Rect r) {
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, W * H, f.length, (byte) 128);
        for (int i = 0; i < W * H; i++) {
            int x = i % W, y = i / W;
            f[i] = (byte) (r != null && r.left <= x && x <= r.right && r.top <= y && y <= r.bottom ? 200 : 30);
        }
        return f;
    }

    /** Creates v's surface as the host does, and returns the camera held in owner's mCamera. */
    public static Camera surface(SurfaceView v, Object owner) {
        ShadowSurfaceView s = Shadow.extract(v);
        for (SurfaceHolder.Callback c : new ArrayList<>(s.getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(v.getHolder());
        }
        return ReflectionHelpers.getField(owner, "mCamera");
    }

    /** Runs the worker threads' loopers until idle, then (if main) the main one. */
    public static void idle(boolean main) {
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper()) shadowOf(l).idle();
        }
        if (main) shadowOf(Looper.getMainLooper()).idle();
    }

    public static int jpegWidth(String base64) {
        byte[] b = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length).getWidth();
    }

    /** The host's native NV21 encoder, which legacy graphics lacks: grey from the luma plane. */
    @Implements(YuvImage.class)
    public static class Yuv {
        @RealObject private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
            int[] px = new int[r.width() * r.height()];
            for (int i = 0; i < px.length; i++) {
                int y = real.getYuvData()[(r.top + i / r.width()) * real.getWidth() + r.left + i % r.width()] & 0xff;
                px[i] = 0xff000000 | y * 0x010101;
            }
            return Bitmap.createBitmap(px, r.width(), r.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
