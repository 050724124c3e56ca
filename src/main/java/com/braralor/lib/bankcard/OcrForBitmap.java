/*
 * Wraps a process-wide bank-card OCR engine whose singleton starts it once and records the outcome
 * in mStarted. ocrForBitMap565 loads one frame and asks the engine which card edges lie in the
 * preview's framing rect. It posts that bitmask to the given handler, and only for accepted edge
 * patterns does it run recognition. On success it crops the framing area and the engine's line
 * rect, Base64-encodes both and posts a BankCardInfo. Static push/pop slots hold the latest two
 * image strings, and each pop clears its slot.
 */
package com.braralor.lib.bankcard;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.idcard.TFieldID;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.braralor.lib.utils.EncodingUtils;

public class OcrForBitmap {
    private static final String TAG = "OcrForBitmap";
    /**
     * Created on the first getInstance call and reused afterwards, so the engine is started only
     * once.
     */
    private static OcrForBitmap sInstance = null;
    /**
     * One slot per image: push replaces the old value, and pop returns it and leaves null behind.
     */
    private static String sFullJpegBase64;
    private static String sSmallJpegBase64;

    /**
     * False when engine startup failed; DecodeHandler checks this flag before using the instance.
     */
    public boolean mStarted = false;
    private TRECAPIImpl mTrecapiImpl = new TRECAPIImpl();

    private OcrForBitmap() {
        mStarted = start();
    }

    public static OcrForBitmap getInstance() {
        if (sInstance == null) {
            sInstance = new OcrForBitmap();
        }
        return sInstance;
    }

    /**
     * Returns null if nothing was pushed since the last pop.
     */
    public static String popFullJpegBase64() {
        String imageData = sFullJpegBase64;
        sFullJpegBase64 = null;
        return imageData;
    }

    public static String popSmallJpegBase64() {
        String imageData = sSmallJpegBase64;
        sSmallJpegBase64 = null;
        return imageData;
    }

    public static void pushFullJpegBase64(String imageData) {
        popFullJpegBase64();
        sFullJpegBase64 = imageData;
    }

    public static void pushSmallJpegBase64(String imageData) {
        popSmallJpegBase64();
        sSmallJpegBase64 = imageData;
    }

    private boolean start() {
        boolean res = false;
        // Startup uses the engine's own time key; a TR_TIME_OUT status leaves mStarted false.
        TStatus tstatus = mTrecapiImpl.TR_StartUP(null, mTrecapiImpl.TR_GetEngineTimeKey());
        if (tstatus == TStatus.TR_TIME_OUT) {
            Log.e(TAG, "start: Engine is out dated");
        } else {
            // Restricts the engine to bank-card recognition; any status other than TR_OK counts as
            // a startup failure.
            tstatus = mTrecapiImpl.TR_SetSupportEngine(TengineID.TIDBANK);
            if (tstatus != TStatus.TR_OK) {
                Log.e(TAG, "start: Engine is unsupported");
            } else {
                res = true;
            }
        }
        return res;
    }

    public BankCardInfo ocrForBitMap565(Bitmap bitmap565, Point cameraResolution, Rect frameR, Handler handler) {
        BankCardInfo info = null;
        if (mStarted) {
            final long start = System.currentTimeMillis();

            // The bitmap must be loaded before the edge check and OCR; both later branches call
            // TR_FreeImage on it.
            TStatus tstatus = mTrecapiImpl.TR_LoadMemBitMap(bitmap565);
            if (tstatus != TStatus.TR_OK) {
                Log.e(TAG, "ocrForBitMap565: Engine fails to load bitmap");
            } else {
                // The framing rect is derived from the camera resolution alone, in preview-bitmap
                // coordinates.
                Rect framingRect = EncodingUtils.getFramingRectInPreview(cameraResolution);
                Log.i(TAG, "ocrForBitMap565: SCREEN RESOLUTION: width = " + cameraResolution.x
                   + ", height = " + cameraResolution.y + "; frame: left top right bottom = "
                    + framingRect.left + ", " + framingRect.top + ", " + framingRect.right + ", " + framingRect.bottom);
                int bankEdgeRes = mTrecapiImpl.TR_BankJudgeExist4Margin(
                        framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
                // The edge bitmask is reported for every loaded frame, so the corner markers
                // update even when OCR is not run.
                handler.obtainMessage(BankCardCaptorActivity.MSG_FRAME_DETECTION, bankEdgeRes, 0).sendToTarget();
                // With the activity's bit layout, 15 has all four edges, 7, 11, 13 and 14 each
                // lack one edge, and 10 has left and right only.
                if (bankEdgeRes == 15 || bankEdgeRes == 7 || bankEdgeRes == 11
                        || bankEdgeRes == 13 || bankEdgeRes == 14 || bankEdgeRes == 10) {
                    tstatus = mTrecapiImpl.TR_RECOCR();

                    Log.i(TAG, "ocrForBitMap565: OCR status: " + tstatus);
                    // The image is freed right after recognition; the field strings below are read
                    // from the engine after that.
                    mTrecapiImpl.TR_FreeImage();
                    if (tstatus == TStatus.TR_OK) {
                        String bankNum = mTrecapiImpl.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
                        String bankName = mTrecapiImpl.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
                        String orgCode = mTrecapiImpl.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
                        String bankClass = mTrecapiImpl.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
                        String cardName = mTrecapiImpl.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);
                        // A result is built only when a card number was read; the other fields may
                        // still be null.
                        if (bankNum != null) {
                            final long end = System.currentTimeMillis();

                            // only the last four digits of the card number are logged
                            String maskedBankNum = bankNum.length() > 4
                                    ? "****" + bankNum.substring(bankNum.length() - 4) : "****";
                            StringBuilder sb = new StringBuilder();
                            sb.append("银行卡号: ").append(maskedBankNum).append("\n");
                            sb.append("发卡行    : ").append(bankName).append("\n");
                            sb.append("机构代码: ").append(orgCode).append("\n");
                            sb.append("卡种         : ").append(bankClass).append("\n");
                            sb.append("卡名         : ").append(cardName).append("\n");

                            Log.d(TAG, "Found barcode (" + (end - start) + " ms)\n" + sb.toString());

                            // Bitmap.createBitmap throws if the crop extends past the source
                            // bitmap, so the framing rect must lie inside the frame.
                            Bitmap frameBitmap565 = Bitmap.createBitmap(bitmap565, framingRect.left,
                                    framingRect.top, framingRect.width(), framingRect.height());

                            // Four engine values, taken as left, top, right and bottom, define the
                            // small line crop.
                            final int lineLeft = mTrecapiImpl.TR_GetLineRect(1);
                            final int lineTop = mTrecapiImpl.TR_GetLineRect(2);
                            final int lineRight = mTrecapiImpl.TR_GetLineRect(3);
                            final int lineBottom = mTrecapiImpl.TR_GetLineRect(4);
                            Bitmap lineBitmap565 = Bitmap.createBitmap(bitmap565,
                                    lineLeft, lineTop, lineRight - lineLeft, lineBottom - lineTop);

                            info = new BankCardInfo();
                            info.bankNum = bankNum;
                            info.bankName = bankName;
                            info.bankOrgcode = orgCode;
                            info.bankClass = bankClass;
                            info.cardName = cardName;
                            info.fullImg = EncodingUtils.bitmapToBase64(frameBitmap565);
                            info.smallImg = EncodingUtils.bitmapToBase64(lineBitmap565);

                            // The UI handler gets the result here; the same info is also returned,
                            // and it stays null whenever no card number was recognized.
                            handler.obtainMessage(BankCardCaptorActivity.MSG_BANK_CARD_DATA, info).sendToTarget();
                        }
                    }
                } else {
                    Log.i(TAG, "ocrForBitMap565: Edge is not matched");
                    mTrecapiImpl.TR_FreeImage();
                }
            }
        }
        return info;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Shuts the engine down when the instance is finalized.
        mTrecapiImpl.TR_ClearUP();
        mTrecapiImpl = null;
    }

    /**
     * Recognized text fields plus the Base64 images of the framing crop (fullImg) and the line
     * crop (smallImg).
     */
    public static class BankCardInfo {
        public String bankNum;          // 银行卡号
        public String bankName;         // 发卡行
        public String bankOrgcode;      // 机构代码
        public String bankClass;        // 卡种
        public String cardName;         // 卡名
        public String fullImg;
        public String smallImg;
    }
}
