/*
 * Drives the document-scanning camera screen. Once the camera opens, each preview frame goes to
 * the shared ScanManager, whose PreviewListener reply draws the detected outline and hint, then
 * either asks for the next frame or, when the manager reports data, stops the camera and plays
 * capture feedback. A manual shutter takes a picture instead; its bytes go to
 * ScanManager.savePicture, and the result pops the back stack on success or restarts the camera on
 * failure. Auto mode, flash mode and the page list live in the activity-scoped ScanManager. Views
 * are looked up in onViewCreated, which runs before onResume starts the camera.
 */
package com.belrazo.binder.ui.scan;

import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.util.Log;

import java.util.List;

import anim.ViewAnimations;

import app.ui.BaseFragment;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

public class ScanDocFragment extends BaseFragment {
    private final static String TAG = ScanDocFragment.class.getSimpleName();

    /**
     * Obtained from the activity's ViewModelProvider, so auto mode, flash mode and pages outlive
     * this fragment and are shared with other screens of the same activity.
     */
    private ScanManager scanViewModel;
    private CameraView cameraView;
    private DocDetectView docDetectView;
    private DocScanFlashView flashView;
    private ImageButton shutterButton;
    private ImageButton resetButton;
    private TextView autoToggleView;
    private TextView pageCountView;

    private CaptureFeedback captureFeedback;

    /**
     * Number of pages already held by the ScanManager when the fragment was created; it is read
     * once in onCreate and used only to label pageCountView.
     */
    private int pageCount = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment; used to defer frame
     * requests, camera stops and the navigation after a save.
     */
    private final Handler handler = new Handler();

    /**
     * Plays the shutter click for both manual and auto captures and is released in onDestroy.
     */
    private final MediaActionSound mediaActionSound = new MediaActionSound();

    private final View.OnClickListener shutterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The shutter stays disabled until pictureCallback or onPageSaved re-enables it, which
            // blocks a second capture; if takePicture throws, the exception is only printed and
            // the button stays enabled.
            try {
                cameraView.takePicture();
                captureFeedback.showFeedback();
                shutterButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            scanViewModel.cancel();
        }
    };
    private final View.OnClickListener pageCountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            navigateUp();
        }
    };

    private final View.OnClickListener autoToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Turning auto on must request a frame, because onScanned stops requesting frames
            // while auto is off; turning it off hides the outline.
            setAutoMode(!scanViewModel.isAutoMode());
            if (scanViewModel.isAutoMode()) {
                restartPreview();
            } else {
                docDetectView.hide();
            }
        }
    };

    private final ScanManager.PreviewListener scanCallback = new ScanManager.PreviewListener() {

        // Maps the detector's result code to a hint; only codes 2, 3 and 4 have their own hints,
        // and every other code, including 0, gets the default.
        private int hintFor(int detectResult) {
            switch (detectResult) {
                case 2:
                    return StringRes.hintTwo;
                case 3:
                    return StringRes.hintThree;
                case 4:
                    return StringRes.hintFour;
                default:
                    return StringRes.hintDefault;
            }
        }

        @Override
        public void onScanned(int detectResult, Point[] points, boolean hasData) {
            // A detached fragment cannot resolve strings, so a late result is dropped and no
            // further frame is requested.
            if (getContext() == null) {
                return;
            }
            if (!scanViewModel.isAutoMode()) {
                docDetectView.hide();
                return;
            }
            // Result 0 draws no outline whatever points were passed, and only result 4 uses the
            // success color; for example, result 3 shows the warning color with hintThree.
            if (detectResult == 0) {
                points = null;
            }
            int colorRes = 4 == detectResult ? ColorRes.colorSuccess : ColorRes.colorWarning;
            int hintResId = hintFor(detectResult);
            Log.d(TAG, "onScanned: points={}, text={}", points, getString(hintResId));
            docDetectView.show(points, colorRes, getString(hintResId));

            // With hasData the frame loop ends here and the feedback plays; onPageSaved later
            // hides the feedback or restarts the camera, and it re-enables the shutter.
            if (hasData) {
                cameraView.stop();
                captureFeedback.showFeedback();
                shutterButton.setEnabled(false);
            } else {
                restartPreview();
            }
        }

        @Override
        public void onPageSaved(boolean success) {
            // On success the capture overlay stays up for 1000 ms before navigating back;
            // getView() is checked again because the fragment may have lost its view in that time.
            // On failure the camera is restarted.
            if (success) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        captureFeedback.hideFeedback();
                        navigateUp();
                    }
                }, 1000);
            } else {
                cameraView.start();
            }
            shutterButton.setEnabled(true);
        }
    };

    private final CameraView.PreviewCallback previewCallback = new CameraView.PreviewCallback() {

        @Override
        public void onDataAvailable(byte[] data, int cameraId, int width, int height, int displayOrientation) {
            if (data == null) {
                // no preview data
                Log.w(TAG, "onDataAvailable, data is null!");
                return;
            }
            if (cameraId != 1) {
                Log.w(TAG, "onDataAvailable, unsupported camera type: {}", cameraId);
                return;
            }
            Size imageSize = new Size(width, height);
            Size view = new Size(cameraView.getWidth(), cameraView.getHeight());

            Log.d(TAG, "onDataAvailable, imageSize={}, viewSize={}, displayOrientation={}",
                    imageSize, view, displayOrientation);
            scanViewModel.scanPreview(data, imageSize, view, displayOrientation, scanCallback);
        }
    };

    private final ScanManager.ResultCallback pictureCallback = new ScanManager.ResultCallback() {
        @Override
        public void onResult(boolean success) {
            if (success) {
                navigateUp();
            } else {
                cameraView.start();
            }
            shutterButton.setEnabled(true);
        }
    };

    private final CameraView.Callback cameraCallback = new CameraView.Callback() {

        @Override
        public void onCameraClosed(CameraView view) {
            // The preview callback is set when the camera opens and cleared when it closes, which
            // ties frame delivery to the camera's open state.
            cameraView.setManualPreviewCallback(null);
        }

        @Override
        public void onCameraOpened(CameraView view) {
            Log.d(TAG, "onCameraOpened");
            cameraView.setManualPreviewCallback(previewCallback);
        }

        @Override
        public void onPictureTaken(CameraView view, byte[] data) {
            Log.d(TAG, "onPictureTaken");
            // The bytes go to ScanManager first; the camera stop is posted rather than called
            // inline, so it runs after this callback has returned.
            scanViewModel.savePicture(data, pictureCallback);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraView.stop();
                }
            });
        }

    };

    /**
     * Holds the two overlays shown while a capture is processed. showFeedback plays the shutter
     * sound, animates the scanning overlay and starts the capture animation; hideFeedback clears
     * both animations and removes both overlays from the layout.
     */
    private class CaptureFeedback {

        private View scanningOverlay;
        private View captureOverlay;

        CaptureFeedback(View scanningOverlay, View captureOverlay) {
            this.scanningOverlay = scanningOverlay;
            this.captureOverlay = captureOverlay;
        }

        void showFeedback() {
            mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);

            ViewAnimations.animate(scanningOverlay, 0);
            captureOverlay.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), AnimRes.captureAnim);
            captureOverlay.startAnimation(animation);
        }

        void hideFeedback() {
            scanningOverlay.clearAnimation();
            captureOverlay.clearAnimation();
            scanningOverlay.setVisibility(View.GONE);
            captureOverlay.setVisibility(View.GONE);
        }
    }

    private final DocScanFlashView.FlashModeChangeListener flashListener = new DocScanFlashView.FlashModeChangeListener() {
        @Override
        public void onFlashModeChanged(int mode) {
            // The chosen mode is stored in the ScanManager and applied to the camera at once.
            scanViewModel.setFlashMode(mode);
            cameraView.setFlash(mode);
        }
    };

    private void restartPreview() {
        // Does nothing while the camera is closed, so the frame loop continues only while the
        // camera is open; the request is posted, so it runs after the current callback finishes.
        if (cameraView.isCameraOpened()) {
            // 相机打开时请求下一帧预览数据
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cameraView.requestPreviewFrame();
                }
            });
        }
    }

    private void navigateUp() {
        // Uses pageCountView only to find the NavController, so it needs onViewCreated to have run
        // first.
        Navigation.findNavController(pageCountView).popBackStack();
    }

    private void setAutoMode(boolean auto) {
        // changed is only logged. The styling is applied whether or not the mode changed, so
        // onViewCreated can pass the current value to set the initial look.
        boolean changed = scanViewModel.isAutoMode() != auto;
        scanViewModel.setAutoMode(auto);
        // 设置自动按钮背景
        autoToggleView.setBackgroundResource(auto ? ResourceIdsMain.bgAutoOn : ResourceIdsMain.bgAutoOff);
        // 设置自动按钮文字颜色
        Resources res = getResources();
        int textColor = res.getColor(auto ? ColorRes.colorAccent : ColorRes.colorMuted);
        autoToggleView.setTextColor(textColor);
        Log.d(TAG, "changed={}, auto={}, open={}", changed, auto, cameraView.isCameraOpened());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an activity, no ScanManager is obtained and pageCount stays 0.
        if (getActivity() != null) {
            scanViewModel = new ViewModelProvider(getActivity()).get(ScanManager.class);
            final List<String> pages = scanViewModel.getPages();
            pageCount = pages.size();
        }
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(LayoutRes.scanDoc, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mediaActionSound.release();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Stopping the camera on pause ends the frame loop; onResume opens the camera again.
        cameraView.stop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The flash control is refreshed from the ScanManager on every resume.
        flashView.setFlashMode(scanViewModel.getFilterMode());
        if (!cameraView.isCameraOpened()) {
            // If the camera fails to open, the failure is logged and ScanManager.cancel is called,
            // the same action as the reset button.
            try {
                cameraView.start();
            } catch (Exception e) {
                Log.w(TAG, "Open Camera failed!", e);
                scanViewModel.cancel();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        flashView = view.findViewById(ViewIds.flashView);
        flashView.setOnFlashModeChangedListener(flashListener);

        autoToggleView = view.findViewById(ViewIds.autoToggle);
        autoToggleView.setOnClickListener(autoToggleClickListener);

        cameraView = view.findViewById(ViewIds.cameraView);
        docDetectView = view.findViewById(ViewIds.docDetect);
        docDetectView.setTextView(view.findViewById(ViewIds.docDetectLabel));
        shutterButton = view.findViewById(ViewIds.shutterButton);
        shutterButton.setOnClickListener(shutterClickListener);
        resetButton = view.findViewById(ViewIds.resetButton);
        resetButton.setOnClickListener(resetClickListener);

        // Added before onResume starts the camera, so onCameraOpened can attach the preview
        // callback.
        cameraView.addCallback(cameraCallback);

        pageCountView = view.findViewById(ViewIds.pageCountView);
        pageCountView.setOnClickListener(pageCountClickListener);
        // The label appears only when pages already exist; for example, pageCount 3 shows the
        // pagesCount plural text for 3. Tapping it goes back.
        if (pageCount > 0) {
            pageCountView.setVisibility(View.VISIBLE);
            pageCountView.setText(getResources().getQuantityString(PluralRes.pagesCount, pageCount, pageCount));
        } else {
            pageCountView.setVisibility(View.GONE);
        }

        captureFeedback = new CaptureFeedback(view.findViewById(ViewIds.scanningOverlay),
                view.findViewById(ViewIds.captureOverlay));
        // Applies the toggle's initial background and text color from the stored mode.
        setAutoMode(scanViewModel.isAutoMode());
    }

}
