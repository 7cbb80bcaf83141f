/*
 * Shows a draggable camera preview in a system overlay window and reports taps on its camera
 * button. The constructor sizes the window from the smaller screen dimension, inflates the layout
 * and wires the touch and click handlers. show starts the camera and attaches the window, hide
 * stops the camera and detaches it, and the attached flag keeps each of them from acting twice in
 * a row. Dragging works by remembering where inside the view the finger went down, then placing
 * the window's top-left corner from the finger's raw screen position on each move.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.util.Log;

import feed.FloatingWindowIds;
import app.resources.LayoutRes;

public class FloatingWindowController implements View.OnTouchListener, View.OnClickListener {
    private CameraView cameraView;
    private ImageButton cameraButton;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final Point screenSize = new Point();
    private final View rootView;
    private final Context context;

    private FloatingWindowService.OnCameraButtonClickListener listener;

    private int touchOffsetX;
    private int touchOffsetY;
    private int statusBarHeight;

    private boolean attached;

    /**
     * These static defaults are overwritten by every constructor call, so all instances share the
     * size computed last.
     */
    private static int initialWidth = 210;
    private static int initialHeight = 280;

    private int margin;

    private CameraView.Callback cameraListener = new CameraView.Callback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {

        }

        @Override
        public void onCameraClosed(CameraView cameraView) {

        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data) {

        }
    };
    private int rawX;
    private int rawY;

    public FloatingWindowController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        // For a 1080x1920 screen, 1080 / 3 = 360, which gives a width of 270 and a height of 360:
        // a 3:4 portrait box.
        int androidHalfSys = Math.min(screenSize.x, screenSize.y) / 3;
        initialWidth = androidHalfSys * 3 / 4;
        initialHeight = androidHalfSys;
        Log.i("FloatingWindow", "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}", initialWidth, initialHeight);
        layoutParams = createLayoutParams(initialWidth, initialHeight);
        // The layout is inflated with no parent because it is added straight to the WindowManager
        // as its own window.
        rootView = LayoutInflater.from(context).inflate(LayoutRes.floating_window, null);
        cameraView = rootView.findViewById(FloatingWindowIds.camera_view);
        cameraView.setOnTouchListener(this);
        cameraView.addCallback(cameraListener);
        cameraButton = rootView.findViewById(FloatingWindowIds.camera_button);
        cameraButton.setOnClickListener(this);

        // Converts 13 dp to pixels with rounding; at a density of 2.0 this is 26.5, which becomes
        // 26.
        margin = (int) (context.getResources().getDisplayMetrics().density * 13 + 0.5f);
    }

    private static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // From Android 8 (O) onward, overlays must use TYPE_APPLICATION_OVERLAY; older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        int flags = 0;
        // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL lets touches
        // outside the window pass through to it.
        flags = flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        flags = flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        flags = flags | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        layoutParams.flags = flags;
        layoutParams.format = PixelFormat.RGBA_8888;
        // The window starts at the top-right corner, 100 px down. With END gravity, x is measured
        // from the right edge.
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.y = 100;
        return layoutParams;
    }

    // Moves the window so that it follows the finger while dragging
    private void updateLayoutPosition() {
        // Switches to TOP|LEFT so that x and y are absolute offsets from the top-left corner,
        // which the drag math needs. After the first drag, the window stays anchored to the left.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Example: finger down at (40,30) inside the view, raw position (500,800), margin 26,
        // status bar 60; this gives x = 434 and y = 684.
        layoutParams.x = rawX - touchOffsetX - margin;
        layoutParams.y = rawY - touchOffsetY - margin - statusBarHeight;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void hide() {
        Log.i("FloatingWindow", "hide: mIsAttached={}", attached);
        if (attached) {
            if (cameraView != null) {
                cameraView.stop();
                cameraView.removeCallback(cameraListener);
            }
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Only the stored screen size is refreshed; the window size and position are not
        // recalculated here.
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    public void setFacing(int facing) {
        Log.i("FloatingWindow", "setFacing: facing={}", facing);
        if (cameraView != null) {
            cameraView.setFacing(facing);
        }
    }

    public void setOnCameraButtonClickListener(FloatingWindowService.OnCameraButtonClickListener l) {
        this.listener = l;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void show(int cameraId) {
        Log.i("FloatingWindow", "show: cameraId={}, mIsAttached={}", cameraId, attached);
        if (!attached) {
            if (cameraView != null) {
                cameraView.setFacing(cameraId);
                if (!cameraView.isCameraOpened()) {
                    cameraView.start();
                }
            }
            // Both calls pass the same layoutParams, so the window appears at its last dragged or
            // initial position.
            windowManager.addView(rootView, layoutParams);
            windowManager.updateViewLayout(rootView, layoutParams);
            attached = true;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == FloatingWindowIds.camera_button) {
            if (listener != null) {
                // Passes the camera's current facing so the listener knows which camera the
                // preview was showing.
                listener.onButtonClick(v, cameraView.getFacing());
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The raw position is recorded before the switch so that updateLayoutPosition always uses
        // the latest event.
        rawX = (int) motionEvent.getRawX();
        rawY = (int) motionEvent.getRawY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = (int) motionEvent.getX();
                touchOffsetY = (int) motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateLayoutPosition();
                break;
            case MotionEvent.ACTION_UP:
                updateLayoutPosition();
                break;
            default:
                break;
        }
        // Returning true consumes every event, so the MOVE and UP events of the drag keep coming
        // to this listener.
        return true;
    }
}
