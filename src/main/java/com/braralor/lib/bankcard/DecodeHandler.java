/*
 * Runs on the background decode looper and turns each preview-frame message into an RGB565 bitmap
 * of the camera resolution. It then passes that bitmap, the camera resolution, the frame rect and
 * the UI handler to the shared OcrForBitmap engine, which posts its results back through that
 * handler.
 */
package com.braralor.lib.bankcard;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braralor.lib.utils.EncodingUtils;

/** 图像识别辅助类 */

public class DecodeHandler extends Handler {
    private static final String TAG = "DecodeHandler";
    public static final int MSG_PREVIEW_FRAME = 1;
    private Rect mFrame;

    private Handler mHandler;
    private final Point mCameraResolution;
    private OcrForBitmap mOcrForBitmap;

    public DecodeHandler(Looper looper, Point cameraResolution, Rect frame, Handler handler) {
        super(looper);
        mCameraResolution = cameraResolution;
        mFrame = frame;
        mHandler = handler;
        mOcrForBitmap = OcrForBitmap.getInstance();
        // The engine is kept only if its startup succeeded; otherwise mOcrForBitmap is null and
        // every frame message is dropped.
        mOcrForBitmap = mOcrForBitmap.mStarted ? mOcrForBitmap : null;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_PREVIEW_FRAME && mOcrForBitmap != null) {
            Bitmap bitmap565 = EncodingUtils.toBitmap565((byte[]) msg.obj, mCameraResolution.x, mCameraResolution.y);
            mOcrForBitmap.ocrForBitMap565(bitmap565, mCameraResolution, mFrame, mHandler);
        }
    }
}
