// Stand-in for the ID-card captor SDK's camera layer (com.oliveapp.camerasdk): the frame callback
// PhotoModule delivers to, and the camera as it hands it along.
package com.oliveapp.camerasdk;

import android.hardware.Camera;

public class CameraManager {

    public interface CameraPreviewDataCallback {
        /** One NV21 preview frame; faces is the number of faces the camera found (0: not asked). */
        void onPreviewFrame(byte[] data, CameraProxy camera, int faces);
    }

    public static class CameraProxy {
        private final Camera mCamera;

        CameraProxy(Camera camera) {
            mCamera = camera;
        }

        public Camera.Parameters getParameters() {
            return mCamera.getParameters();
        }
    }
}
