/*
 * Static helpers for image and camera data: Base64 encoding of raw bytes or of a bitmap compressed
 * to JPEG, conversion of NV21 preview frames into RGB_565 bitmaps through an intermediate JPEG,
 * choice of a camera preview size for the screen, and calculation of a centred framing rectangle.
 * The methods share no state and need no call order; the private constructor prevents instances.
 */
package com.braralor.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 编码工具类
 *
 */
public class EncodingUtils {

  private static final String TAG = "EncodingUtils";

  private EncodingUtils() {
  }

  /**
   * 把byte数组 encoded in base64
   */
  public static String encodedInBase64(byte[] bytes) {
    // Base64.DEFAULT inserts line breaks into longer output, so the result is not a single line.
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  /**
   * bitmap编码Base64
   */
  public static String bitmapToBase64(Bitmap bitmap) {
    // A null bitmap yields an empty string rather than null; non-null bitmaps are compressed as
    // JPEG at quality 100 before encoding.
    String result = "";
    ByteArrayOutputStream baos = null;
    try {
      if (bitmap != null) {
        baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        baos.flush();
        baos.close();

        byte[] bitmapBytes = baos.toByteArray();
        result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * 将NV21的格式转化为RGB565
   */
  public static Bitmap toBitmap565(byte[] data, int imageWidth, int imageHeight) {
    // data must be NV21 with imageWidth*imageHeight*3/2 bytes; null strides make YuvImage use its
    // default row strides.
    YuvImage yuvimage = new YuvImage(
        data,
        ImageFormat.NV21,
        imageWidth,
        imageHeight,
        null);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    yuvimage.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 100, baos);// 100--JPG图片的质量[0-100],100最高
    BitmapFactory.Options options = new BitmapFactory.Options();
    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha.
    options.inPreferredConfig = Bitmap.Config.RGB_565;

    byte[] rawImage = baos.toByteArray();
    // decodeByteArray returns null if the JPEG cannot be decoded, and that null is passed back
    // unchanged.
    Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
    try {
      baos.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  public static Camera.Size getSizeForPreviewSize(Context context, Camera.Parameters mParameters) {
    int tempSize = 0;

    // The supported list is sorted in place by a bubble sort; sizes of equal width keep their
    // relative order.
    List<Camera.Size> ViewSize = mParameters.getSupportedPreviewSizes();
    // sort the supported sizes by width, ascending
    for (int i = ViewSize.size() - 1; i >= 0; i--) {

      for (int j = 0; j < i; j++) {
        if (ViewSize.get(j).width > ViewSize.get(j + 1).width) {
          Camera.Size tempSizex = ViewSize.get(j + 1);
          ViewSize.set(j + 1, ViewSize.get(j));
          ViewSize.set(j, tempSizex);
        }

      }
    }

    WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    Point screenResolution = new Point(display.getWidth(), display.getHeight());

    // First pass, widest first: a size whose ratio matches the screen exactly, or whose width
    // scaled to the screen height lies within 50 px of the screen width, and which covers the
    // whole screen. Example: screen 1920x1080 and size 1920x1080 give a = 1920/1080*1080 = 1920,
    // distance 0, so it is chosen.
    for (int i = ViewSize.size() - 1; i > 0; i--) {
      double a = (double) ViewSize.get(i).width / (double) ViewSize.get(i).height * (double) screenResolution.y;
      double b = screenResolution.x;
      double distance = Math.abs(a - b);
      Boolean equal = ((double) ViewSize.get(i).width / (double) ViewSize.get(i).height) ==
          ((double) screenResolution.x / (double) screenResolution.y);
      if (equal || distance < 50) {
        if (ViewSize.get(i).width >= screenResolution.x && ViewSize.get(i).height >= screenResolution.y) {
          tempSize = i;
          break;
        }
      }

    }

    // tempSize 0 doubles as not found, so the first three passes stop at index 1 and never return
    // the narrowest size.
    if (tempSize > 0) {
      return ViewSize.get(tempSize);
    } else {
      // Second pass: the widest size that fits entirely inside the screen.
      for (int i = ViewSize.size() - 1; i > 0; i--) {
        if (ViewSize.get(i).width <= screenResolution.x && ViewSize.get(i).height <= screenResolution.y) {
          tempSize = i;
          break;
        }
      }
      if (tempSize > 0) {
        return ViewSize.get(tempSize);
      } else {
        // Third pass: a size at most the screen width whose next wider neighbour is at least the
        // screen width.
        for (int i = ViewSize.size() - 2; i > 0; i--) {
          if (ViewSize.get(i).width <= screenResolution.x && screenResolution.x <= ViewSize.get(i + 1).width) {
            tempSize = i;
            break;
          }
        }
        if (tempSize>0){
          return ViewSize.get(tempSize);
        }
      }
    }

    // Last resort, scanning down to index 0: the widest size no wider than 640 px, or null if
    // every size is wider.
    for (int i = ViewSize.size() - 1; i >= 0; i--) {
      if (ViewSize.get(i).width <= 640) {
        return ViewSize.get(i);
      }
    }

    return null;
  }

  public static Rect getFramingRectInPreview(Point screenResolution){
    // left-top coordinate
    int x1, y1;
    // bottom-right coordinate
    int x2, y2;

    // Multiplication binds before the shift, so this is (y*203)>>7, about y*1.586; the wide branch
    // runs when the screen is wider than that.
    if (screenResolution.y * 203 >> 7 < screenResolution.x) {
      // wide screen: size the framing rectangle by the height
      int distMargin = (screenResolution.y / 6);
      y1 = distMargin;
      y2 = screenResolution.y - distMargin - 1;
      int height = y2 - y1 + 1;
      // Example 1920x1080: margin 180, y1 180, y2 899, height 720, width 146160>>7 = 1141, x1 =
      // 779>>1 = 389, x2 = 1529.
      int width = (height * 203) >> 7;
      x1 = (screenResolution.x - width) >> 1;
      x2 = x1 + width - 1;
    } else {
      // tall screen: size the framing rectangle by the width
      int distMargin = (screenResolution.x / 6);
      x1 = distMargin;
      x2 = screenResolution.x - distMargin - 1;
      int width = x2 - x1 + 1;
      // Example 1080x1920: 3045 is not below 1080, so margin 180, x1 180, x2 899, width 720,
      // height 58320>>7 = 455, y1 = 1465>>1 = 732, y2 = 1186.
      int height = (width * 81) >> 7;
      y1 = (screenResolution.y - height) >> 1;
      y2 = y1 + height - 1;
    }

    Rect rect = new Rect();
    // right and bottom hold the last pixel inside the frame, not one past it.
    rect.left = x1;
    rect.right = x2;
    rect.top = y1;
    rect.bottom = y2;

    Log.i(TAG, "getFramingRectInPreview: " + "left = " + rect.left + ", " + "right = " + rect.right
        + ", " + "top = " + rect.top + ", " + "bottom = " + rect.bottom);

    return rect;
  }

}
