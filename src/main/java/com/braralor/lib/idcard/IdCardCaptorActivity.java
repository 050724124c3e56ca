/*
 * Runs a full-screen ID card capture screen: onCreate builds the views and the outline for the
 * requested card side, starts a PhotoModule camera plus a background HandlerThread, and
 * initialises an IDCardCaptor for that card type. onResume registers this activity as the
 * preview-frame callback on the camera thread's Handler. Each frame from the tenth on is passed to
 * the captor, after a verification region is derived once from the on-screen corner frame. The
 * captor reports hints through onFrameResult and a finished image through onIDCardCaptured, which
 * returns the JPEG bytes as RESULT_OK and closes the screen; onDestroy stops the camera, quits the
 * thread and releases the captor.
 */
package com.braralor.lib.idcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mgjgpayapp.R;
import com.oliveapp.camerasdk.CameraManager;
import com.oliveapp.camerasdk.PhotoModule;
import com.oliveapp.camerasdk.utils.CameraUtil;
import com.oliveapp.face.idcardcaptorsdk.captor.CapturedIDCardImage;
import com.oliveapp.face.idcardcaptorsdk.captor.IDCardCaptor;
import com.oliveapp.face.idcardcaptorsdk.captor.IDCardCaptureEventHandlerIf;
import com.oliveapp.face.idcardcaptorsdk.captor.datatype.FrameData;
import com.oliveapp.face.idcardcaptorsdk.captor.datatype.IDCardStatus;
import com.oliveapp.face.idcardcaptorsdk.nativecode.session_manager.ImageForVerifyConf;
import com.oliveapp.libcommon.utility.LogUtil;
import com.oliveapp.libcommon.utility.PackageNameManager;

/**
 * Acts as both the captor's event handler and the camera's preview callback, so status results and
 * raw frames arrive at this one object.
 */
public class IdCardCaptorActivity extends AppCompatActivity
    implements IDCardCaptureEventHandlerIf, CameraManager.CameraPreviewDataCallback {

  private static final String TAG = "IdCardCaptorActivity";

  // extra data key for 'card type'
  // expected int value = 272 (portrait side) or 273 (emblem side)
  public static final String EXTRA_CARD_TYPE = "CARD_TYPE";
  // extra data key for 'returned jpeg image data'
  public static final String EXTRA_JPEG_DATA = "JPEG_DATA";

  // package name
  private String mPackageName;

  // captor instance
  private IDCardCaptor mCaptor = null;

  // 用于设置并控制camera
  private PhotoModule mPhotoModule;

  private Handler mCameraHandler;

  private HandlerThread mCameraHandlerThread;

  // camera preview view
  private View mPreviewView;

  // 身份证叠印的提示文字view
  private TextView mTipsText;

  // 返回按键
  private ImageButton mBackButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Fills in this app's package name only if nothing set one earlier, so a name configured
    // before launch is kept.
    if (!PackageNameManager.isPackageNameSet()) {
      PackageNameManager.setPackageName(getPackageName());
    }

    PackageNameManager.setPackageName(PackageNameManager.getPackageName());

    super.onCreate(savedInstanceState);

    mPackageName = PackageNameManager.getPackageName();

    // 获取身份证类型
    int cardType = getIntent().getIntExtra(EXTRA_CARD_TYPE, 272);

    // set layout
    setContentView(R.layout.mos_activity_id_card_captor);

    // set up views
    mTipsText = findViewById(R.id.tips_text);
    mPreviewView = findViewById(R.id.camera_preview_view);
    mBackButton = findViewById(R.id.back_button);

    // backup button
    mBackButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // show outline image according to card type
    findViewById(R.id.portrait_outline_image).
        setVisibility(cardType == 272 ? View.VISIBLE : View.GONE);
    // Any card type other than 272 or 273 hides both outlines; a missing extra falls back to 272
    // in the lookup above.
    findViewById(R.id.emblem_outline_image).
        setVisibility(cardType == 273 ? View.VISIBLE : View.GONE);

    // Set up PhotoModule
    initCamera();

    // Set up capturer
    initCaptor(cardType);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // mPhotoModule is null only after onDestroy; mCameraHandler was created in initCamera during
    // onCreate, so it exists by the first onResume.
    if (mPhotoModule != null) {
      mPhotoModule.onResume();

      // A NullPointerException while registering the callback is logged rather than crashing the
      // screen.
      try {
        mPhotoModule.setPreviewDataCallback(IdCardCaptorActivity.this, mCameraHandler);
      } catch (NullPointerException e) {
        LogUtil.e(TAG, "PhotoModule set callback failed", e);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mPhotoModule != null) {
      mPhotoModule.onPause();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (mPhotoModule != null) {
      mPhotoModule.onStop();
    }
    // Clears the camera library's static context reference so that static field no longer points
    // at this destroyed activity.
    CameraUtil.sContext = null;
    mPhotoModule = null;
    mCameraHandlerThread.quit();

    // Nulling mCaptor after uninit makes any later onPreviewFrame skip detection entirely.
    if (mCaptor != null) {
      // 释放资源
      mCaptor.uninit();
      mCaptor = null;
    }
  }

  /**
   * 以下为 Callback impl
   */

  // 当证件帧数据处理结果返回时会调用此函数
  @Override
  public void onFrameResult(int status) {
    // The SDK's lookup turns the status code into hint text shown over the preview.
    mTipsText.setText(IDCardStatus.getHintFromStatus(status));
  }

  // 证件图像采集完成时调用此函数，返回 JPEG 数据
  @Override
  public void onIDCardCaptured(CapturedIDCardImage capturedIDCardImage) {
    // The captured bytes go back to the caller under EXTRA_JPEG_DATA; finish() then leads into the
    // onPause and onDestroy teardown.
    Intent intent = new Intent();
    intent.putExtra(EXTRA_JPEG_DATA, capturedIDCardImage.idcardImageData);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  // CameraPreviewDataCallback impl
  // 相机数据回调
  private int mCurrentFrameId = 0;

  /**
   * mCurrentFrameId counts only frames seen while a captor exists; with the threshold of 10 below,
   * frames 1 to 9 are dropped and frame 10 is the first passed to doDetection.
   */
  @Override
  public void onPreviewFrame(byte[] data, CameraManager.CameraProxy camera, int faces) {

    if (mCaptor != null) {
      mCurrentFrameId++;

      // 获取相机数据并且喂图给 SDK
      Camera.Size size = camera.getParameters().getPreviewSize();
      // last argument is the pre-rotation degree of the image
      prepareImageConfigForVerify(size.width, size.height, 0);

      // skip the first frames before detection
      if (mCurrentFrameId >= 10) {
        try {
          // 喂给 sdk 识别验证
          mCaptor.doDetection(data, size.width, size.height);
        } catch (Exception e) {
          // Errors are logged per frame, so one failed detection does not stop later frames from
          // being processed.
          LogUtil.e(TAG, "doDetection failed with exception", e);
        }
      }
    }
  }


  /**
   * 以下为 Internal function
   */

  // Set up PhotoModule
  private void initCamera() {
    // query info of each camera; the result is not used
    int numberOfCameras = Camera.getNumberOfCameras();
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    int expectCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    for (int camIdx = 0; camIdx < numberOfCameras; camIdx++) {
      Camera.getCameraInfo(camIdx, cameraInfo);
      if (cameraInfo.facing == expectCameraFacing) {
      }
    }

    // 开始初始化 PhotoModule，并调用 PhotoModule 生命周期函数
    // 实现开启相机预览功能
    mPhotoModule = new PhotoModule();

    // 初始化 PhotoModule
    mPhotoModule.init(IdCardCaptorActivity.this, mPreviewView);

    mPhotoModule.setPlaneMode(false, false);

    // 手动调用生命周期函数
    mPhotoModule.onStart();

    // Created here in onCreate so the Handler exists before onResume registers it for preview
    // callbacks.
    mCameraHandlerThread = new HandlerThread("CameraHandlerThread");
    mCameraHandlerThread.start();
    mCameraHandler = new Handler(mCameraHandlerThread.getLooper());
  }

  // Set up capturer
  private void initCaptor(int cardType) {
    mCaptor = new IDCardCaptor();
    try {
      // If init throws, the exception is only logged and mCaptor stays non-null, so onPreviewFrame
      // still calls doDetection, whose exceptions are caught there.
      mCaptor.init(this, new Handler(getMainLooper())/*ocrResultHanlder*/, this/*IDCardCaptureEventHandlerIf*/,
          cardType);
    } catch (Exception e) {
      LogUtil.e(TAG, "无法初始化身份证翻拍照捕获模块", e);
    }
  }

  // 根据 Activity 当前界面显示情况由用户设置以下参数
  private void prepareImageConfigForVerify(int imageWidth, int imageHeight, int preRotateDegree) {
    // FrameData.sImageConfigForVerify is a static field, so it is built from the first frame's
    // size and then reused, also by later instances of this activity, until something sets it back
    // to null.
    if (FrameData.sImageConfigForVerify == null) {
      // 获取屏幕宽高
      Display display = getWindowManager().getDefaultDisplay();
      Point screenResolution = new Point();
      display.getSize(screenResolution);

      // 获取白色镜头框的位置和大小
      ImageView cornerImage = findViewById(R.id.corners_image);
      // Example: screen 1080x1920 and a corner view at x=100 sized 880x600 give a height fraction
      // of 600/1920*1.2 = 0.375 and an offset of (100 - 88)/1080 ≈ 0.011, with the show size fixed
      // at 760x480.
      int[] downPosition = new int[2];
      cornerImage.getLocationOnScreen(downPosition);
      int viewWidth = cornerImage.getMeasuredWidth();
      int viewHeight = cornerImage.getMeasuredHeight();

      // 按镜头框相对屏幕的比例设置校验区域
      FrameData.sImageConfigForVerify = new ImageForVerifyConf(imageWidth, imageHeight,
          760/*showWidth*/, 480/*showHeight*/,
                                                                viewHeight * 1.f / screenResolution.y * 1.2f,
                                                                (downPosition[0] - viewWidth * 0.1f) / screenResolution.x,
          preRotateDegree, 0, false);
    }
  }
}
