// Stand-in for the bank-card OCR SDK's own capture screen (com.turui.bank.ocr). Its only caller,
// QuateLinModule, hands it the engine stand-in, whose start is refused (it carries no licence), so
// the screen reads no card: it closes at once, unread. RESULT_SCAN_BANK_OK and the static fields
// are what the caller sets and reads.
package com.turui.bank.ocr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.idcard.TengineID;

public class CaptureActivity extends Activity {
    public static final int RESULT_SCAN_BANK_OK = RESULT_FIRST_USER + 1;

    /** Set by the caller before starting the screen. */
    public static TengineID tengineID = TengineID.TUNCERTAIN;
    public static String ShowCopyRightTxt = "";
    /** Set by the screen with its result. */
    public static Bitmap SmallBitmap;
    public static Bitmap TakeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ShowCopyRightTxt);
        finish();
    }
}
