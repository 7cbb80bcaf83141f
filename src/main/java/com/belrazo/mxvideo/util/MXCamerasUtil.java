/*
 * Looks up camera ids through the legacy android.hardware.Camera API.
 */
package com.belrazo.mxvideo.util;

import android.hardware.Camera;

/**
 * Finds the device's front and back camera ids; -1 when the device has no such camera.
 */
@SuppressWarnings("deprecation")
public class MXCamerasUtil {

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public static int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Scans ids from 0 up to the camera count and returns the first one whose facing matches,
     * reusing one CameraInfo for every query. With no cameras the loop never runs and the result
     * is -1.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }
}
