package com.braralor.lib.utils;

import android.hardware.Camera;
import android.util.Log;

/** 相机工具类 */
public class CameraUtils {

  private static final String TAG = "CameraUtils";

  private CameraUtils() {
  }

  /**
   * Opens the first back-facing camera. Returns null when there is none, or when it cannot be
   * opened (in use by another app, or the camera permission is missing).
   */
  public static Camera getCameraInstance() {
    Camera camera = null;
    try {
      camera = Camera.open();
    } catch (RuntimeException e) {
      Log.w(TAG, "getCameraInstance: Cannot open camera", e);
    }
    return camera;
  }
}
