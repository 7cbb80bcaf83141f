/*
 * Implements the camera-controller calls over screen recording. open starts the preview and
 * reports readiness, then, only when both a record service and an output path are set, sizes the
 * recording to the display's pixels, the given dpi and a fixed 30 frames per second and starts it;
 * stop ends it and reports the file with its duration, and close runs stop before stopping the
 * preview. startTime, nonzero only while a recording runs, drives isRecording and the duration, so
 * set the service, path and listener before open.
 */
package app.screenclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.clip2.RecordService;

import java.io.File;

import app.camera.CameraController;

/**
 * Records the screen into the output file through the bound RecordService (which holds the
 * user's screen-capture consent), at the display's density. A camera view, when attached, is
 * shown over the recorded screen and is switched between facings.
 */
public class ScreenRecordController implements CameraController {
    private static final int FRAME_RATE = 30;

    private final Context context;
    private final int dpi;
    private RecordService recordService;
    private CameraView cameraView;
    private View overlayView;
    private CameraListener listener;
    private String outputPath;
    private long startTime;

    public ScreenRecordController(Context context, int dpi) {
        this.context = context;
        this.dpi = dpi;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    @Override
    public void attachView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public void setOverlayView(View view) {
        this.overlayView = view;
    }

    @Override
    public void setListener(CameraListener l) {
        this.listener = l;
    }

    @Override
    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    @Override
    public void open() {
        if (cameraView != null) {
            cameraView.start();
        }
        if (listener != null) {
            listener.onCameraReady();
        }
        // Without a service or path the preview still runs and onCameraReady still fires, but
        // nothing is recorded and isRecording stays false.
        if (recordService == null || outputPath == null) {
            return;
        }
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        recordService.setConfig(width, height, dpi, FRAME_RATE);
        // startTime is set only when startRecord reports success, so a failed start leaves
        // isRecording false and sends no onCaptureStarted.
        if (recordService.startRecord(outputPath)) {
            startTime = System.currentTimeMillis();
            if (listener != null) {
                listener.onCaptureStarted();
            }
        }
    }

    @Override
    public void close() {
        stop();
        if (cameraView != null) {
            cameraView.stop();
        }
        if (listener != null) {
            listener.onCameraClosed();
        }
    }

    /** The bytes recorded so far. */
    @Override
    public long getTimestamp() {
        // Before an output path is set this is 0; File.length also gives 0 while the file does not
        // yet exist.
        return outputPath == null ? 0L : new File(outputPath).length();
    }

    @Override
    public void switchCamera() {
        if (cameraView != null) {
            // Toggles between facing values 0 and 1; any other value becomes 0.
            cameraView.setFacing(cameraView.getFacing() == 0 ? 1 : 0);
        }
    }

    @Override
    public boolean isRecording() {
        return startTime != 0L;
    }

    @Override
    public void stop() {
        if (recordService != null && recordService.stopRecord()) {
            // Milliseconds since the successful start: started at 10000 and stopped at 25000 gives
            // 15000.
            long duration = System.currentTimeMillis() - startTime;
            startTime = 0L;
            if (listener != null) {
                listener.onCaptureStopped();
                listener.onFileSaved(outputPath, duration);
            }
        }
        // Cleared even when stopRecord returns false or no service is set, so isRecording is false
        // after any stop.
        startTime = 0L;
    }
}
