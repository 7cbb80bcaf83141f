package com.belrazo.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera preview view library (a device). It keeps the facing, the flash mode
 * and the callbacks the screens set, and reports open and close to the callbacks on start and
 * stop. It has no camera behind it: it delivers no preview frame, and the picture it takes is a
 * blank white page the size of the view, as a JPEG.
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

    /** An open camera's picture: a blank page the view's size (3:4 before layout), as a JPEG. */
    public void takePicture() {
        if (!opened) {
            return;
        }
        Bitmap page = Bitmap.createBitmap(getWidth() > 0 ? getWidth() : 600, getHeight() > 0 ? getHeight() : 800, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onPictureTaken(this, jpeg.toByteArray());
        }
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
