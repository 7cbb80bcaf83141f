/*
 * Starts and stops an attached camera view and flips its facing. One callback object passes the
 * view's open and close events to the listener, and that callback moves to whichever view is
 * attached. The recording calls report that nothing is recording.
 */
package app.clip;

import android.content.Context;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;

import app.camera.CameraController;

/**
 * The camera without screen capture: opens and closes the attached camera view and switches its
 * facing. It records nothing, so no file is saved.
 */
public class BasicCameraController implements CameraController {
    private final Context context;
    private CameraView cameraView;
    private View overlayView;
    private CameraListener listener;
    private String outputPath;

    /**
     * One callback instance is kept so that attachView can remove exactly the one it added; an
     * event that arrives while no listener is set is dropped.
     */
    private final CameraView.Callback callback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView view) {
            if (listener != null) {
                listener.onCameraReady();
            }
        }

        @Override
        public void onCameraClosed(CameraView view) {
            if (listener != null) {
                listener.onCameraClosed();
            }
        }
    };

    public BasicCameraController(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(CameraView cameraView) {
        // Unhooks the previous view first, so a replaced view no longer reports to the listener;
        // passing null detaches without attaching a new view.
        if (this.cameraView != null) {
            this.cameraView.removeCallback(callback);
        }
        this.cameraView = cameraView;
        if (cameraView != null) {
            cameraView.addCallback(callback);
        }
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
    }

    @Override
    public void close() {
        if (cameraView != null) {
            cameraView.stop();
        }
    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    @Override
    public void switchCamera() {
        if (cameraView != null) {
            // Toggles between the facing values 0 and 1; any other value becomes 0.
            cameraView.setFacing(cameraView.getFacing() == 0 ? 1 : 0);
        }
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void stop() {
        // Stopping is the same as closing the camera view, since nothing is being recorded.
        close();
    }
}
