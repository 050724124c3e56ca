/*
 * Declares the payment entry point, which takes a transaction number and a debug flag and reports
 * the outcome through a promise.
 */
package com.rallero.lib;

import com.facebook.react.bridge.Promise;

public interface IUPPaySDKModule {
  void startPay(String tn, boolean isDebug, Promise promise);
}
