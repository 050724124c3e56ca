/*
 * Exposes a React Native method that starts the recognition engine, opens CaptureActivity for a
 * bank card, and settles a JavaScript promise when that screen returns. captureBankCard stores the
 * promise, sets CaptureActivity's static fields and starts it with request code 0. The listener
 * registered in the constructor routes that code to handleCaptureBankCardResult, which reads the
 * text fields from the CardInfo extra and the images from CaptureActivity's static bitmaps.
 */
package com.quatelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.quatelin.utils.EncodingUtils;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.idcard.CardInfo;
import com.idcard.TFieldID;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.turui.bank.ocr.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * React Native module "QuateLinModule" that opens the bank card capture screen and resolves a
 * promise with the recognized fields and images.
 */
public class QuateLinModule extends ReactContextBaseJavaModule {
  private static final String DURATION_SHORT_KEY = "SHORT";
  private static final String DURATION_LONG_KEY = "LONG";

  public String TimeKey = "YOUR_TIME_KEY";

  private TengineID tengineID = TengineID.TUNCERTAIN;
  private TRECAPIImpl engineDemo = new TRECAPIImpl();

  /**
   * Holds the single pending promise. A second captureBankCard call before the first returns
   * replaces it, so only the latest promise is settled.
   */
  private Promise mCardPromise = null;

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(
            final Activity activity,
            final int requestCode,
            final int resultCode,
            final Intent data) {
      // Only request code 0, the code captureBankCard uses, is handled; other results reaching
      // this context are ignored.
      switch (requestCode) {
        case 0:
          handleCaptureBankCardResult(resultCode, data);
          break;
        default:
          break;
      }
    }
  };

  public QuateLinModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return "QuateLinModule";
  }


  /**
   * Exposes the Toast durations to JavaScript under the keys SHORT and LONG.
   */
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
    constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
    return constants;
  }

  private void handleCaptureBankCardResult(int resultCode, Intent data) {
    // If no promise is pending, the result is dropped.
    if (mCardPromise != null) {
      if (resultCode == CaptureActivity.RESULT_SCAN_BANK_OK) {
        CardInfo cardInfo = (CardInfo) data.getSerializableExtra("cardinfo");
        Bitmap small = CaptureActivity.SmallBitmap;
        Bitmap takeimg = CaptureActivity.TakeBitmap;
        
        final WritableMap map = Arguments.createMap();
        map.putString("bankNum", cardInfo.getFieldString(TFieldID.TBANK_NUM));
        map.putString("bankName", cardInfo.getFieldString(TFieldID.TBANK_NAME));
        map.putString("bankOrgcode", cardInfo.getFieldString(TFieldID.TBANK_ORGCODE));
        map.putString("bankClass", cardInfo.getFieldString(TFieldID.TBANK_CLASS));
        map.putString("cardName", cardInfo.getFieldString(TFieldID.TBANK_CARD_NAME));
        // The images are sent as Base64 strings of the bitmaps that CaptureActivity left in its
        // static fields.
        map.putString("fullImg", EncodingUtils.bitmapToBase64(takeimg));
        map.putString("smallImg", EncodingUtils.bitmapToBase64(small));
        mCardPromise.resolve(map);
      } else {
        // Any other result code, including a cancel, rejects the promise.
        mCardPromise.reject(new RuntimeException("The user cancel the process!"));
      }
      // Cleared after settling so that a later result cannot settle the same promise twice.
      mCardPromise = null;
    }
  }

  @ReactMethod
  public void captureBankCard(final Promise promise) {
    mCardPromise = promise;
    ReactApplicationContext mContext = getReactApplicationContext();
    Activity activity = getCurrentActivity();
    engineDemo.TR_GetEngineTimeKey();
    // The startup status only triggers a toast for the timeout, failure and binding-error cases;
    // the flow continues to open the capture screen after any of them.
    TStatus statusCode = engineDemo.TR_StartUP(mContext, engineDemo.TR_GetEngineTimeKey());
    if (statusCode == TStatus.TR_TIME_OUT) {
      Toast.makeText(mContext, "引擎过期", Toast.LENGTH_SHORT).show();
    } else if (statusCode == TStatus.TR_FAIL) {
      Toast.makeText(mContext, "引擎初始化失败", Toast.LENGTH_SHORT).show();
    } else if (statusCode == TStatus.TR_BUILD_ERR) {
      Toast.makeText(mContext, "引擎绑定失败", Toast.LENGTH_SHORT).show();
    }
    tengineID = TengineID.TIDBANK;
    CaptureActivity.tengineID = tengineID;
    CaptureActivity.ShowCopyRightTxt = "";
    // Without a current activity the promise is rejected at once and cleared, after the engine has
    // already been started.
    if (activity == null) {
      mCardPromise = null;
      promise.reject(new RuntimeException("ERROR_CALLED_OUTSIDE_ACTIVITY"));
      return;
    }
    Intent intent = new Intent(mContext, CaptureActivity.class);
    // The started engine instance travels as an extra, and request code 0 ties the result back to
    // the listener.
    intent.putExtra("engine", engineDemo);
    activity.startActivityForResult(intent, 0);
  }
}
