package com.belrazo.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera preview view library (a device). It keeps the facing, the flash mode
 * and the callbacks the screens set, and reports open and close to the callbacks on start and
 * stop. It has no camera behind it, so it delivers no preview frame and no picture.
 */
public class CameraView extends FrameLayout {

    /** Told when the camera opens or closes and when a picture has been taken. */
    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    /** Receives a preview frame asked for with requestPreviewFrame. */
    public interface PreviewCallback {
        void onDataAvailable(byte[] data, int cameraId, int width, int height, int displayOrientation);
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private PreviewCallback previewCallback;
    private boolean opened;
    private int facing;
    private int flash;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        if (opened) {
            return;
        }
        opened = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (!opened) {
            return;
        }
        opened = false;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraClosed(this);
        }
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public void addCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setManualPreviewCallback(PreviewCallback callback) {
        previewCallback = callback;
    }

    /** No camera delivers frames here, so the preview callback is not called. */
    public void requestPreviewFrame() {
    }

    /** No camera takes pictures here, so onPictureTaken is not called. */
    public void takePicture() {
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }
}
