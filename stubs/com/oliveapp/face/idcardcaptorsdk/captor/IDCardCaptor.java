// Stand-in for the ID-card captor SDK (com.oliveapp.face.idcardcaptorsdk): its captor. Each NV21
// frame is judged in the verify area (FrameData.sImageConfigForVerify): a card is there when the
// area's mean brightness differs from the rest of the frame by a clear step. Every frame's status
// goes to onFrameResult; the first frame with a card is compressed to JPEG and handed to
// onIDCardCaptured, after which frames are ignored. Reports go through the result handler.
package com.oliveapp.face.idcardcaptorsdk.captor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;

import com.oliveapp.face.idcardcaptorsdk.captor.datatype.FrameData;
import com.oliveapp.face.idcardcaptorsdk.captor.datatype.IDCardStatus;
import com.oliveapp.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;
import com.oliveapp.libcommon.utility.PackageNameManager;

import java.io.ByteArrayOutputStream;

public class IDCardCaptor {
    private static final int CARD_STEP = 40;
    private static final int SAMPLE = 4;

    private Handler mResultHandler;
    private IDCardCaptureEventHandlerIf mEventHandler;
    private boolean mCaptured;

    /** cardType 272 is the portrait side, 273 the emblem side. */
    public void init(Context context, Handler resultHandler, IDCardCaptureEventHandlerIf eventHandler,
            int cardType) {
        if (!PackageNameManager.isPackageNameSet()) {
            throw new IllegalStateException("package name not set");
        }
        if (cardType != 272 && cardType != 273) {
            throw new IllegalArgumentException("unknown card type " + cardType);
        }
        mResultHandler = resultHandler;
        mEventHandler = eventHandler;
        mCaptured = false;
    }

    public void doDetection(byte[] data, int width, int height) {
        if (mEventHandler == null) {
            throw new IllegalStateException("captor not initialised");
        }
        if (mCaptured) {
            return;
        }
        ImageForVerifyConf conf = FrameData.sImageConfigForVerify;
        int areaHeight = Math.round(height * Math.min(1f, conf.heightRatio));
        int top = (height - areaHeight) / 2;
        int left = Math.round(width * Math.max(0f, conf.leftRatio));
        long[] sum = new long[2];
        long[] count = new long[2];
        for (int y = 0; y < height; y += SAMPLE) {
            for (int x = 0; x < width; x += SAMPLE) {
                int in = y >= top && y < top + areaHeight && x >= left && x < width - left ? 1 : 0;
                sum[in] += data[y * width + x] & 0xff;
                count[in]++;
            }
        }
        boolean card = count[0] > 0 && count[1] > 0
                && Math.abs(sum[1] / count[1] - sum[0] / count[0]) >= CARD_STEP;
        final int status = card ? IDCardStatus.CAPTURED : IDCardStatus.NO_CARD;
        final IDCardCaptureEventHandlerIf eventHandler = mEventHandler;
        mResultHandler.post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onFrameResult(status);
            }
        });
        if (card) {
            mCaptured = true;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            new YuvImage(data, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 90, jpeg);
            final CapturedIDCardImage image = new CapturedIDCardImage();
            image.idcardImageData = jpeg.toByteArray();
            mResultHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onIDCardCaptured(image);
                }
            });
        }
    }

    public void uninit() {
        mEventHandler = null;
        mResultHandler = null;
    }
}
