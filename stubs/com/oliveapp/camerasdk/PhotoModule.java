// Stand-in for the ID-card captor SDK's camera module (com.oliveapp.camerasdk): it opens the
// camera, previews on the given SurfaceView once its surface exists, and posts every preview frame
// to the data callback on the given handler. The host calls its lifecycle methods.
package com.oliveapp.camerasdk;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.oliveapp.camerasdk.utils.CameraUtil;
import com.oliveapp.libcommon.utility.LogUtil;

import java.io.IOException;

public class PhotoModule implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "PhotoModule";

    private SurfaceHolder mHolder;
    private boolean mSurfaceReady;
    private int mDisplayOrientation = 90;
    private volatile Camera mCamera;
    private volatile CameraManager.CameraPreviewDataCallback mCallback;
    private volatile Handler mHandler;

    public void init(Activity activity, View previewView) {
        CameraUtil.sContext = activity.getApplicationContext();
        mHolder = ((SurfaceView) previewView).getHolder();
    }

    /** Plane (landscape) mode shows the preview unturned; otherwise it is turned for a portrait screen. */
    public void setPlaneMode(boolean planeMode, boolean reversed) {
        mDisplayOrientation = (planeMode ? 0 : 90) + (reversed ? 180 : 0);
    }

    public void onStart() {
        mHolder.addCallback(this);
    }

    public void onResume() {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "Cannot open camera", e);
            return;
        }
        if (mCamera != null && mSurfaceReady) {
            startPreview();
        }
    }

    public void onPause() {
        Camera camera = mCamera;
        mCamera = null;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    public void onStop() {
        mHolder.removeCallback(this);
    }

    public void setPreviewDataCallback(CameraManager.CameraPreviewDataCallback callback, Handler handler) {
        mCallback = callback;
        mHandler = handler;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            LogUtil.e(TAG, "Cannot show the preview", e);
            return;
        }
        mCamera.setDisplayOrientation(mDisplayOrientation);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        final CameraManager.CameraPreviewDataCallback callback = mCallback;
        Handler handler = mHandler;
        if (callback == null || handler == null) {
            return;
        }
        final CameraManager.CameraProxy proxy = new CameraManager.CameraProxy(camera);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // a frame still queued when the camera is released is dropped
                if (mCamera == camera) {
                    callback.onPreviewFrame(data, proxy, 0);
                }
            }
        });
    }
}
