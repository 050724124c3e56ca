// Stand-in for the bank-card OCR engine SDK (com.idcard): its engine. Its time key (its licence)
// is checked at TR_StartUP; this stand-in carries no licence, so its key has run out and
// TR_StartUP answers TR_TIME_OUT: the app's own start of the engine is refused, as it would be
// with an expired engine. Behind that check it loads a bitmap, judges which card edges lie along
// a frame in it, and "reads" the card: what the card says is what a camera would show it, given
// by tests with presentCard(...). The engine travels in an Intent, so it is Serializable; the
// loaded image is not carried.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.Serializable;
import java.util.EnumMap;

public class TRECAPIImpl implements Serializable {
    /** The end of this build's licence, in ms since the epoch: none is carried, so it has ended. */
    private static final long LICENCE_END = 0L;
    /** Luma difference across a frame line that counts as a card edge there. */
    private static final int EDGE_STEP = 48;
    private static final int EDGE_SAMPLES = 32;

    private static volatile String[] sPresented;

    private boolean mStarted;
    private transient Bitmap mImage;
    private transient int[] mFrame;
    private final EnumMap<TFieldID, String> mFields = new EnumMap<>(TFieldID.class);
    private final int[] mLine = new int[4];

    /** The card in front of the camera: the text the engine reads off it. */
    public static void presentCard(String bankNum, String bankName, String orgCode, String bankClass,
            String cardName) {
        sPresented = new String[] {bankNum, bankName, orgCode, bankClass, cardName};
    }

    public String TR_GetEngineTimeKey() {
        return Long.toString(LICENCE_END);
    }

    public TStatus TR_StartUP(Context context, String timeKey) {
        long end;
        try {
            end = Long.parseLong(timeKey);
        } catch (NumberFormatException e) {
            return TStatus.TR_BUILD_ERR;
        }
        if (System.currentTimeMillis() > end) {
            return TStatus.TR_TIME_OUT;
        }
        mStarted = true;
        return TStatus.TR_OK;
    }

    public TStatus TR_SetSupportEngine(TengineID engine) {
        if (!mStarted || engine != TengineID.TIDBANK) {
            return TStatus.TR_FAIL;
        }
        return TStatus.TR_OK;
    }

    public TStatus TR_LoadMemBitMap(Bitmap bitmap) {
        if (bitmap == null) {
            return TStatus.TR_FAIL;
        }
        mImage = bitmap;
        return TStatus.TR_OK;
    }

    /**
     * Bits 1 top, 2 left, 4 bottom, 8 right: set where the loaded image steps in brightness across
     * that side of the frame (right and bottom inclusive) along most of its length, i.e. where the
     * card's edge lies on the frame line.
     */
    public int TR_BankJudgeExist4Margin(int left, int top, int right, int bottom) {
        if (mImage == null) {
            return 0;
        }
        mFrame = new int[] {left, top, right, bottom};
        int d = Math.max(2, (bottom - top) / 20);
        int res = 0;
        res |= edge(left, top, right, top, 0, d) ? 1 : 0;
        res |= edge(left, top, left, bottom, d, 0) ? 2 : 0;
        res |= edge(left, bottom, right, bottom, 0, -d) ? 4 : 0;
        res |= edge(right, top, right, bottom, -d, 0) ? 8 : 0;
        return res;
    }

    /** Whether the line (x0,y0)-(x1,y1) separates brightness, (dx,dy) pointing inside the frame. */
    private boolean edge(int x0, int y0, int x1, int y1, int dx, int dy) {
        int steps = 0;
        for (int i = 0; i < EDGE_SAMPLES; i++) {
            int x = x0 + (x1 - x0) * i / (EDGE_SAMPLES - 1);
            int y = y0 + (y1 - y0) * i / (EDGE_SAMPLES - 1);
            int in = luma(x + dx, y + dy);
            int out = luma(x - dx, y - dy);
            if (in >= 0 && out >= 0 && Math.abs(in - out) >= EDGE_STEP) {
                steps++;
            }
        }
        return steps * 3 >= EDGE_SAMPLES * 2;
    }

    private int luma(int x, int y) {
        if (x < 0 || y < 0 || x >= mImage.getWidth() || y >= mImage.getHeight()) {
            return -1;
        }
        int c = mImage.getPixel(x, y);
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    /**
     * Reads the card shown in the loaded image. The number line is placed where a bank card prints
     * it: 56 % to 72 % down the judged frame, 6 % to 94 % across (the whole image without a frame).
     */
    public TStatus TR_RECOCR() {
        String[] card = sPresented;
        if (mImage == null || card == null) {
            return TStatus.TR_FAIL;
        }
        TFieldID[] ids = TFieldID.values();
        for (int i = 0; i < ids.length; i++) {
            mFields.put(ids[i], card[i]);
        }
        int[] f = mFrame != null ? mFrame
                : new int[] {0, 0, mImage.getWidth() - 1, mImage.getHeight() - 1};
        int w = f[2] - f[0];
        int h = f[3] - f[1];
        mLine[0] = Math.max(0, f[0] + w * 6 / 100);
        mLine[1] = Math.max(0, f[1] + h * 56 / 100);
        mLine[2] = Math.min(mImage.getWidth(), f[0] + w * 94 / 100);
        mLine[3] = Math.min(mImage.getHeight(), f[1] + h * 72 / 100);
        return TStatus.TR_OK;
    }

    public void TR_FreeImage() {
        mImage = null;
        mFrame = null;
    }

    public String TR_GetOCRFieldStringBuf(TFieldID id) {
        return mFields.get(id);
    }

    /** 1 left, 2 top, 3 right, 4 bottom of the card-number line found by the last TR_RECOCR. */
    public int TR_GetLineRect(int index) {
        return index >= 1 && index <= 4 ? mLine[index - 1] : 0;
    }

    public void TR_ClearUP() {
        TR_FreeImage();
        mFields.clear();
        mStarted = false;
    }
}
