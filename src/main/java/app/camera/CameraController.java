/*
 * Contract for a camera component. Callers attach a CameraView and an optional overlay, register a
 * listener for ready, closed, capture and saved-file events, set an output path, and then open,
 * switch, stop or close the camera.
 */
package app.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;

public interface CameraController {
  interface CameraListener {
    void onCameraReady();
    void onCameraClosed();

    void onCaptureStarted();
    void onCaptureStopped();

    void onFileSaved(String filePath, long recordingOffset);

    Bitmap processFrame(Bitmap src);
  }

  void attachView(CameraView cameraView);

  void setOverlayView(View view);

  void setListener(CameraListener l);

  void setOutputPath(String path);

  void open();
  void close();
  long getTimestamp();
  void switchCamera();
  boolean isRecording();
  void stop();
}
