/*
 * Connects a React Native promise to the UnionPay payment screen. startPay stores the caller's
 * promise in a field and launches the SDK with the transaction number. The activity-result
 * listener registered in the constructor later reads the pay_result extra, settles that stored
 * promise and clears the field. A success resolves with a map of the sign and data strings parsed
 * from the JSON in result_data, while fail and cancel reject with fixed messages. Only one payment
 * is tracked at a time, because each startPay call overwrites the stored promise.
 */
package com.rallero.lib;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.unionpay.UPPayAssistEx;

import org.json.JSONException;
import org.json.JSONObject;

public class UPPaySDKModule extends ReactContextBaseJavaModule implements IUPPaySDKModule {

  private static final String MODULE_NAME = "UPPaySDKModule";
  private static final String EXTRA_PAY_RESULT = "pay_result";
  private static final String EXTRA_RESULT_DATA = "result_data";
  private static final String R_SUCCESS = "success";
  private static final String R_FAIL = "fail";
  private static final String R_CANCEL = "cancel";

  /**
   * Holds the promise of the payment in progress; it is set in startPay before the SDK launches
   * and is reset to null by the listener.
   */
  private Promise mPendingPromise;

  private final ActivityEventListener mActivityEventListener =
      new BaseActivityEventListener() {
        @Override
        public void onActivityResult(
            Activity activity, int requestCode, int resultCode, Intent data) {
          // 10 is the request code the UnionPay SDK uses for its payment activity
          if (10 == requestCode) {
            String payResult = data.getStringExtra(EXTRA_PAY_RESULT);
            if (R_SUCCESS.equals(payResult)) {
              String resultData = data.getStringExtra(EXTRA_RESULT_DATA);
              try {
                // Parsing fails, and the promise is rejected, if result_data is missing, is not
                // JSON or lacks a sign or data key.
                if (resultData == null) throw new JSONException("no result_data");
                JSONObject jsonObject = new JSONObject(resultData);
                String sign = jsonObject.getString("sign");
                String dataRaw = jsonObject.getString("data");
                // For example, result_data {"sign":"s","data":"d"} resolves to a map with sign "s"
                // and data "d".
                WritableMap map = Arguments.createMap();
                map.putString("sign", sign);
                map.putString("data", dataRaw);
                mPendingPromise.resolve(map);
              } catch (JSONException e) {
                e.printStackTrace();
                mPendingPromise.reject(new RuntimeException("ERROR_MALFORMED_RESULT_DATA"));
              }
            } else if (R_FAIL.equals(payResult)) {
              mPendingPromise.reject(new RuntimeException("ERROR_FAIL_TO_PAY"));
            } else if (R_CANCEL.equals(payResult)) {
              mPendingPromise.reject(new RuntimeException("ERROR_USER_CANCEL"));
            }
            // The field is reset after any request-code-10 result, so the next startPay begins
            // with an empty slot.
            mPendingPromise = null;
          }
        }
      };

  public UPPaySDKModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Without this registration onActivityResult is never called, and stored promises are never
    // settled.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    // JavaScript finds the module under this name.
    return MODULE_NAME;
  }

  @Override
  @ReactMethod
  public void startPay(String tn, boolean isDebug, Promise promise) {
    Activity activity = getCurrentActivity();
    // With no current activity the SDK cannot be launched, so the promise is rejected at once and
    // is never stored.
    if (activity == null) {
      promise.reject(new RuntimeException("ERROR_CALLED_OUTSIDE_ACTIVITY"));
      return;
    }
    // The promise must be stored before the launch, because the listener reads it when the payment
    // screen returns.
    mPendingPromise = promise;
    // When isDebug is true the mode argument is "01"; otherwise it is "00".
    UPPayAssistEx.startPay(activity, null, null, tn, isDebug ? "01" : "00");
  }
}
