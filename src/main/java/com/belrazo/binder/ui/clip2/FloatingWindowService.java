/*
 * Bound service that owns one FloatingWindowController from onCreate until onDestroy, when the
 * window is hidden and the controller dropped. Binding with an intent shows the window for the
 * requested camera, the front camera by default, and sets the status bar height used while
 * dragging. Clients get the service through LocalBinder and then set facing or the button
 * listener, which are forwarded to the controller when it exists.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

public class FloatingWindowService extends Service {

    public interface OnCameraButtonClickListener {
        void onButtonClick(View view, int facing);
    }

    private FloatingWindowController floatingWindow;

    public CameraView getCameraView() {
        return floatingWindow != null ? floatingWindow.getCameraView() : null;
    }

    public void setFacing(int facing) {
        if (floatingWindow != null) {
            floatingWindow.setFacing(facing);
        }
    }

    public void setOnCameraButtonClickListener(OnCameraButtonClickListener l) {
        if (floatingWindow != null) {
            floatingWindow.setOnCameraButtonClickListener(l);
        }
    }

    /**
     * The controller is not null-checked here, so this may only be called between onCreate and
     * onDestroy.
     */
    public void hideWindow() {
        floatingWindow.hide();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("FloatingWindowService", "onBind");
        if (intent != null) {
            int cameraId = intent.getIntExtra("cameraId", MXCamerasUtil.getFrontCameraId());
            int statusBarHeight = intent.getIntExtra("statusBarHeight", 0);
            if (floatingWindow != null) {
                floatingWindow.show(cameraId);
                // Setting the height after show is fine, because the height is only read when the
                // window is dragged.
                floatingWindow.setStatusBarHeight(statusBarHeight);
            }
        }
        return new LocalBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("FloatingWindowService", "onConfigurationChanged(Configuration)");
        floatingWindow.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        Log.i("FloatingWindowService", "onCreate");
        super.onCreate();
        floatingWindow = new FloatingWindowController(this);

    }

    @Override
    public void onDestroy() {
        Log.i("FloatingWindowService", "onDestroy");
        super.onDestroy();
        floatingWindow.hide();
        floatingWindow = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FloatingWindowService", "onStartCommand: intent={}", intent);
        // START_STICKY asks the system to recreate the service after it is killed, but that does
        // not bring the window back, since it only appears on bind.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }
}
