// Stand-in for the bank-card OCR SDK's own capture screen (com.turui.bank.ocr): it shows the
// camera, runs the engine it is handed (Intent extra "engine") on each preview frame, and when all
// four card edges lie on its frame and the card is read, returns RESULT_SCAN_BANK_OK with
// "cardinfo" (CardInfo), the card in TakeBitmap and its number line in SmallBitmap.
package com.turui.bank.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.idcard.CardInfo;
import com.idcard.TFieldID;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final int RESULT_SCAN_BANK_OK = RESULT_FIRST_USER + 1;

    /** Set by the caller before starting the screen. */
    public static TengineID tengineID = TengineID.TUNCERTAIN;
    public static String ShowCopyRightTxt = "";
    /** Set by the screen with its result. */
    public static Bitmap SmallBitmap;
    public static Bitmap TakeBitmap;

    private TRECAPIImpl mEngine;
    private Camera mCamera;
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ShowCopyRightTxt);
        mEngine = (TRECAPIImpl) getIntent().getSerializableExtra("engine");
        if (mEngine == null || mEngine.TR_SetSupportEngine(tengineID) != TStatus.TR_OK) {
            finish();
            return;
        }
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            finish();
        } else if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 100, jpeg);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        if (mEngine.TR_LoadMemBitMap(frame) != TStatus.TR_OK) {
            return;
        }
        // The card frame: card-shaped (203:128), centred, a sixth of the tighter side as margin.
        int w = size.width;
        int h = size.height;
        Rect r;
        if (h * 203 / 128 < w) {
            int ch = h - 2 * (h / 6);
            int cw = ch * 203 / 128;
            r = new Rect((w - cw) / 2, h / 6, (w - cw) / 2 + cw - 1, h / 6 + ch - 1);
        } else {
            int cw = w - 2 * (w / 6);
            int ch = cw * 81 / 128;
            r = new Rect(w / 6, (h - ch) / 2, w / 6 + cw - 1, (h - ch) / 2 + ch - 1);
        }
        TStatus status = mEngine.TR_BankJudgeExist4Margin(r.left, r.top, r.right, r.bottom) == 15
                ? mEngine.TR_RECOCR() : TStatus.TR_FAIL;
        mEngine.TR_FreeImage();
        if (status != TStatus.TR_OK || mEngine.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM) == null) {
            return;
        }
        TakeBitmap = Bitmap.createBitmap(frame, r.left, r.top, r.width(), r.height());
        int left = mEngine.TR_GetLineRect(1);
        int top = mEngine.TR_GetLineRect(2);
        SmallBitmap = Bitmap.createBitmap(frame, left, top,
                mEngine.TR_GetLineRect(3) - left, mEngine.TR_GetLineRect(4) - top);
        // one result: no further frames once the card is read
        camera.setPreviewCallback(null);
        setResult(RESULT_SCAN_BANK_OK, new Intent().putExtra("cardinfo", new CardInfo(mEngine)));
        finish();
    }
}
