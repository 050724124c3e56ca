/*
 * Converts camera images and picks camera geometry. Bitmaps become Base64 text of a JPEG, and NV21
 * camera frames become RGB_565 bitmaps through an in-memory JPEG. A supported preview size is
 * chosen to suit the default display, and a centred framing rectangle is computed from a screen
 * size. All methods are static and share only the log tag, so they can be called in any order.
 */
package com.quatelin.utils;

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

public class EncodingUtils {

	/*
	 * This field stores the name of this class. It is used as a tag in Log
	 * methods.
	 */
	private static final String TAG = "EncodingUtils";

	/*
	 * Defeat instantiation.
	 */
	private EncodingUtils() {
	}

	/*
	 * This method encodes argument "byteArray" in Base64 scheme.
	 */
	public static String encodedInBase64(byte[] byteArray) {
		// Base64.DEFAULT wraps the output with line breaks, so longer results span several lines.
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	/**
	 * Returns Base64 text of a quality-100 JPEG of the bitmap, or an empty string when bitmap is
	 * null or the stream throws.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = "";
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			if (bitmap != null) {
				byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						byteArrayOutputStream);

				byteArrayOutputStream.flush();
				byteArrayOutputStream.close();

				byte[] byteArray = byteArrayOutputStream.toByteArray();

				result = encodedInBase64(byteArray);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns a Bitmap image from NV21 byte array in RGB_565 (16 bit) colors per
	 * pixel.
	 */
	public static Bitmap toBitmap565(byte[] data, int width, int height) {
		// data is read as an NV21 frame of width by height pixels and round-trips through a
		// full-frame quality-100 JPEG, so the result is null if BitmapFactory cannot decode it.
		YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height,
				null);
		ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
		yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, outputSteam);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		byte[] decodedBytes = outputSteam.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0,
				decodedBytes.length, options);
		try {
			outputSteam.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Get the size of the preview that best matches the screen resolution,
	 * or null if no supported size fits.
	 */
	public static Camera.Size getSizeForPreviewSize(Context context, Camera.Parameters parameters) {
		List<Camera.Size> ViewSize = parameters.getSupportedPreviewSizes();
		// Sort the supported sizes by ascending width
		for (int i = ViewSize.size() - 1; i >= 0; i--) {
			// Each outer pass bubbles the widest remaining size up to position i, and sizes of
			// equal width keep their order.
			for (int j = 0; j < i; j++) {
				if (ViewSize.get(j).width > ViewSize.get(j + 1).width) {
					Camera.Size tempSize = ViewSize.get(j + 1);
					ViewSize.set(j + 1, ViewSize.get(j));
					ViewSize.set(j, tempSize);
				}
			}
		}

		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point screenResolution = new Point(display.getWidth(), display.getHeight());

		// Index 0 doubles as the mark for "not found", so the first three searches stop before j
		// reaches 0 and only the last one can pick the narrowest size. An empty list skips every
		// loop and yields null.
		int index = 0;

		// First choice, widest first, is a size at least as large as the screen whose aspect
		// matches. The match is exact, or width/height times screen height lands within 50 of
		// screen width. For example, 1920x1080 on a 1920x1080 screen gives distance 0.
		for (int j = ViewSize.size() - 1; j > 0; j--) {
			double distance = Math.abs((1.0 * ViewSize.get(j).width / ViewSize.get(j).height * screenResolution.y - screenResolution.x));

			Boolean equal = (1.0 * ViewSize.get(j).width / ViewSize.get(j).height == screenResolution.x * 1.0 / screenResolution.y);

			if ((equal || distance < 50) && (ViewSize.get(j).width >= screenResolution.x && ViewSize
					.get(j).height >= screenResolution.y)) {
				index = j;
				break;
			}

		}

		if (index > 0) {
			return (ViewSize.get(index));
		} else {

			// Second choice is the widest size that fits within the screen in both dimensions.
			for (int j = ViewSize.size() - 1; j > 0; j--) {
				if (ViewSize.get(j).width <= screenResolution.x && ViewSize
						.get(j).height <= screenResolution.y) {
					index = j;
					break;
				}
			}

			if (index > 0) {
				return (ViewSize.get(index));
			} else {
				// Third choice is a size no wider than the screen while the next wider size
				// reaches the screen width.
				for (int j = ViewSize.size() - 2; j > 0; j--) {
					if (ViewSize.get(j).width <= screenResolution.x && screenResolution.x <= ViewSize.get(j + 1).width) {
						index = j;
						break;
					}
				}
			}
			if (index > 0) {
				return (ViewSize.get(index));
			} else {
				// The last search includes index 0 and takes the widest size no wider than 640,
				// falling back to null.
				for (int j = ViewSize.size() - 1; j >= 0; j--) {
					if (ViewSize.get(j).width <= 640) {
						return (ViewSize.get(j));
					}

				}
				return null;
			}
		}

	}

	/**
	 * Get the rectangle in the preview layout that shows the framing.
	 */
	public static Rect getFramingRectInPreview(Point screenResolution) {
		int x1, y1, x2, y2;

		int ScalSize = 6;

		int h = screenResolution.y;
		int w = screenResolution.x;
		// Shifts bind looser than arithmetic, so this tests (h*203)>>7 < w and later computes
		// (w-RectWidth)>>1. For h=1080, w=1920: 219240>>7 is 1712, below 1920, giving top 180,
		// height 720, width 1141, left 389, right 1529, bottom 899.
		if (h * 203 >> 7 < w) {
			int DistZoomY = h / ScalSize;
			int RectHeight = h - (DistZoomY << 1);
			int RectWidth = RectHeight * 203 >> 7;
			int DistZoomX = w - RectWidth >> 1;
			x1 = DistZoomX;
			x2 = DistZoomX + RectWidth - 1;
			y1 = DistZoomY;
			y2 = DistZoomY + RectHeight - 1;
		} else {
			// Here margins come from the width: the horizontal extent is w minus two w/6 margins,
			// and the vertical extent is that times 81 shifted right by 7, centred. For w=720,
			// h=1280 this gives left 120, right 599, top 488, bottom 790.
			int DistZoomX = w / ScalSize;
			int RectHeight = w - (DistZoomX << 1);
			int RectWidth = RectHeight * 81 >> 7;
			int DistZoomY = h - RectWidth >> 1;
			x1 = DistZoomX;
			x2 = DistZoomX + RectHeight - 1;
			y1 = DistZoomY;
			y2 = DistZoomY + RectWidth - 1;
		}


		Rect rect = new Rect();
		rect.left = x1;
		rect.right = x2;
		rect.top = y1;
		rect.bottom = y2;
		android.util.Log.i(TAG, "getFramingRectInPreview: left = "+ rect.left + ", right = " + rect.right +
				", top = " + rect.top + ", bottom = " + rect.bottom);
		return rect;
	}
}
