/*
 * Captures a bank card from the live camera preview and returns the recognized fields to the
 * caller. On resume it opens the camera, sets a preview size and continuous focus, and attaches a
 * CameraPreview. After layout it starts a background decode thread whose handler receives the
 * corners image's on-screen rect. onPreviewFrame sends at most one frame per OCR_INTERVAL to that
 * thread, and results come back to the main-thread handler either as edge bitmasks that toggle
 * four corner views or as a card result that sets the activity result and finishes. onPause
 * releases the camera and quits the thread, and the next resume builds both again.
 */
package com.braralor.lib.bankcard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mgjgpayapp.R;
import com.braralor.lib.utils.CameraUtils;
import com.braralor.lib.utils.EncodingUtils;

/** 银行卡识别 Activity */

public class BankCardCaptorActivity extends AppCompatActivity implements Camera.PreviewCallback {
    private static final String TAG = "BankCardCaptorActivity";

    /**
     * Keys for the extras of the result intent returned with RESULT_OK.
     */
    public static final String EXTRA_BANK_NUM = "BANK_NUM";
    public static final String EXTRA_BANK_NAME = "BANK_NAME";
    public static final String EXTRA_BANK_ORG_CODE = "BANK_ORG_CODE";
    public static final String EXTRA_BANK_CLASS = "BANK_CLASS";
    public static final String EXTRA_CARD_NAME = "CARD_NAME";
    public static final String EXTRA_FULL_IMG = "FULL_IMG";
    public static final String EXTRA_SMALL_IMG = "SMALL_IMG";

    /**
     * Message codes for mUiHandler; MSG_FRAME_DETECTION carries an edge bitmask in arg1, and
     * MSG_BANK_CARD_DATA carries a BankCardInfo in obj.
     */
    public static final int MSG_BANK_CARD_DATA = 1;
    public static final int MSG_FRAME_DETECTION = 2;

    /**
     * Minimum gap in milliseconds between frames queued for OCR; mTime holds when the last one was
     * queued.
     */
    private static final long OCR_INTERVAL = 1000;
    private long mTime = 0;
    /**
     * Set by the first card result handled, after which no more frames are queued and later
     * results that were already in flight are ignored.
     */
    private boolean mResultSent = false;

    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler mUiHandler;
    private HandlerThread mDecodeHandlerThread;
    private Handler mDecodeHandler;
    /**
     * Preview size chosen in initCamera, with x as width and y as height; DecodeHandler uses it to
     * turn raw frame bytes into a bitmap.
     */
    private Point mCameraResolution;

    /**
     * The four corner markers start GONE and are shown or hidden one by one from each edge
     * bitmask.
     */
    private View mTopCornerView, mLeftCornerView, mBottomCornerView, mRightCornerView;
    private ImageView mCornersImage;
    private ImageButton mFlashButton, mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mos_activity_bank_card_captor);

        // Starting point for the OCR_INTERVAL check, so the first frame is queued only about a
        // second after creation.
        mTime = System.currentTimeMillis();
        mResultSent = false;

        mTopCornerView = findViewById(R.id.top_corner_view);
        mTopCornerView.setVisibility(View.GONE);
        mLeftCornerView = findViewById(R.id.left_corner_view);
        mLeftCornerView.setVisibility(View.GONE);
        mBottomCornerView = findViewById(R.id.bottom_corner_view);
        mBottomCornerView.setVisibility(View.GONE);
        mRightCornerView = findViewById(R.id.right_corner_view);
        mRightCornerView.setVisibility(View.GONE);
        mCornersImage = findViewById(R.id.corners_image);

        mBackButton = findViewById(R.id.back_button);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFlashButton = findViewById(R.id.flash_button);
        // Devices without a flash get neither the button nor its label, so the torch toggle below
        // is wired only where it can work.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            mFlashButton.setVisibility(View.GONE);
            findViewById(R.id.flash_label).setVisibility(View.GONE);
        } else {
            mFlashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mCamera is null while paused, so taps in that state do nothing.
                    if (mCamera != null) {
                        Camera.Parameters parameters = mCamera.getParameters();
                        // Any mode other than torch counts as off, so the toggle turns the torch
                        // on; from torch it switches to FLASH_MODE_OFF.
                        boolean turnOn = !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH);
                        parameters.setFlashMode(turnOn ?
                                Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(parameters);
                        mFlashButton.setImageResource(turnOn ?
                                R.drawable.mos_flash_on : R.drawable.mos_flash_off);
                    }
                }
            });
        }

        // Runs on the main looper so that results from the decode thread can touch views and
        // finish the activity.
        mUiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean res = true;
                // Frames already queued can still yield results after the first one, so only the
                // first finishes the activity.
                if (!mResultSent && msg.what == MSG_BANK_CARD_DATA) {
                    mResultSent = true;
                    OcrForBitmap.BankCardInfo info = (OcrForBitmap.BankCardInfo) msg.obj;
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_BANK_NUM, info.bankNum);
                    intent.putExtra(EXTRA_BANK_NAME, info.bankName);
                    intent.putExtra(EXTRA_BANK_ORG_CODE, info.bankOrgcode);
                    intent.putExtra(EXTRA_BANK_CLASS, info.bankClass);
                    intent.putExtra(EXTRA_CARD_NAME, info.cardName);
                    // The Base64 images go into OcrForBitmap's static slots rather than into the
                    // intent; the pop methods there return and clear them.
                    OcrForBitmap.pushFullJpegBase64(info.fullImg);
                    OcrForBitmap.pushSmallJpegBase64(info.smallImg);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } else if (msg.what == MSG_FRAME_DETECTION) {
                    // Bit 0 is top, bit 1 left, bit 2 bottom and bit 3 right; for example, arg1 =
                    // 7 shows top, left and bottom and hides right.
                    boolean top = (msg.arg1 & 0x01) > 0;
                    boolean left = (msg.arg1 & 0x02) > 0;
                    boolean bottom = (msg.arg1 & 0x04) > 0;
                    boolean right = (msg.arg1 & 0x08) > 0;

                    // INVISIBLE keeps the views' layout space, unlike the GONE set in onCreate.
                    final int HIDDEN = View.INVISIBLE;
                    mTopCornerView.setVisibility(top ? View.VISIBLE : HIDDEN);
                    mLeftCornerView.setVisibility(left ? View.VISIBLE : HIDDEN);
                    mBottomCornerView.setVisibility(bottom ? View.VISIBLE : HIDDEN);
                    mRightCornerView.setVisibility(right ? View.VISIBLE : HIDDEN);

                } else {
                    // Returning false lets Handler fall through to its own handleMessage for
                    // unknown codes.
                    res = false;
                }
                return res;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is acquired on every resume, and onPause releases it on every pause.
        initCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before release so that no frame is delivered to a released
            // camera.
            mCamera.setPreviewCallback(null);
            // the preview is not created when no camera resolution was found
            if (mPreview != null) {
                // The surface callback and view are removed so that the next resume can add a
                // fresh preview for the new camera.
                mPreview.getHolder().removeCallback(mPreview);
                ((FrameLayout)findViewById(R.id.camera_preview_container)).removeView(mPreview);
            }
            mCamera.release();
            mCamera = null;
        }
        if (mDecodeHandlerThread != null) {
            // Quitting discards frames still waiting on the decode thread; the next resume's
            // posted runnable creates a new thread.
            mDecodeHandlerThread.quit();
            mDecodeHandlerThread = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Throttles OCR: e.g. with mTime at 5000 ms, a frame at 5600 is skipped and one at 6000 is
        // queued and resets mTime.
        if (!mResultSent && (System.currentTimeMillis() - mTime) >= OCR_INTERVAL) {
            mTime = System.currentTimeMillis();
            // The raw preview byte array goes to the decode thread as the message object.
            mDecodeHandler.obtainMessage(DecodeHandler.MSG_PREVIEW_FRAME, data).sendToTarget();
        }
    }

    private void initCamera() {
        // When no camera is available, or no preview size can be chosen, the activity finishes
        // without a result.
        mCamera = CameraUtils.getCameraInstance();
        if (mCamera == null) {
            Log.w(TAG, "initCamera: Cannot get Camera instance");
            finish();
            return;
        }
        Camera.Parameters cameraParameters = mCamera.getParameters();
        // The preview size is picked by EncodingUtils from this device's supported sizes.
        Camera.Size resolution = EncodingUtils.getSizeForPreviewSize(this, cameraParameters);
        if (resolution == null) {
            Log.w(TAG, "initCamera: Cannot get camera resolution");
            finish();
            return;
        }
        mCameraResolution = new Point(resolution.width, resolution.height);
        Log.i(TAG, "initCamera: Camera resolution: width = " + mCameraResolution.x
                + ", height = " + mCameraResolution.y);
        cameraParameters.setPreviewSize(mCameraResolution.x, mCameraResolution.y);
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        mCamera.setParameters(cameraParameters);

        // The preview is created only after the parameters are set, and it forwards each frame to
        // onPreviewFrame.
        mPreview = new CameraPreview(this, mCamera);
        mPreview.setPreviewCallback(this);
        FrameLayout previewContainer = findViewById(R.id.camera_preview_container);
        previewContainer.addView(mPreview);

        // Posting defers this until layout, when the corners image has its window position and
        // measured size.
        mCornersImage.post(new Runnable() {
            @Override
            public void run() {
                // Paused before this ran, or an earlier resume's run already made the thread.
                if (mCamera == null || mDecodeHandlerThread != null) return;
                final int[] location = new int[2];
                mCornersImage.getLocationInWindow(location);

                mDecodeHandlerThread = new HandlerThread("DecodeHandlerThread");
                mDecodeHandlerThread.start();
                // The OCR frame is the corners image's rectangle in window coordinates.
                Rect frame = new Rect(location[0], location[1], location[0]
                        + mCornersImage.getMeasuredWidth(), location[1] + mCornersImage.getMeasuredHeight());

                // DecodeHandler is bound to the background looper so that bitmap conversion and
                // OCR stay off the main thread.
                mDecodeHandler = new DecodeHandler(mDecodeHandlerThread.getLooper(),
                        mCameraResolution, frame, mUiHandler);
            }
        });
    }
}
