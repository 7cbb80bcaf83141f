/*
 * Records the screen and the microphone into an MP4 file by mirroring a MediaProjection onto a
 * virtual display that draws into a MediaRecorder's input surface. Clients bind through
 * LocalBinder, call setConfig and setMediaProjection, and then call startRecord and stopRecord.
 * startRecord returns false when there is no projection, while a recording is running, or when the
 * recorder fails to prepare. onDestroy ends any recording, stops the projection and quits the
 * background thread.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.view.Surface;

import com.belrazo.util.Log;

import java.io.IOException;

public class RecordService extends Service {

    private static final String TAG = RecordService.class.getSimpleName();

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private boolean recording;
    private HandlerThread serviceThread;

    /**
     * These sizes are used when setConfig is never called; dpi and frameRate then stay 0.
     */
    private int width = 720;
    private int height = 1280;

    private int dpi;
    private int frameRate;

    private void initRecorder(String videoPath) {
        Log.i(TAG, "initRecorder: frameRate={}, width={}, height={}, videoPath={}",
                frameRate, width, height, videoPath);
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires its sources to be set before the output format, the size and
        // encoders after it, and prepare last; any other order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setCaptureRate(frameRate);
        mediaRecorder.setVideoFrameRate(frameRate);
        // 500000 bits per second, that is, 500 kbps of video.
        mediaRecorder.setVideoEncodingBitRate(500000);
        try {
            mediaRecorder.prepare();
            // For a SURFACE video source, the input surface can only be obtained after prepare
            // succeeds.
            surface = mediaRecorder.getSurface();
        } catch (IOException ex) {
            // On a prepare failure the recorder is released and cleared, and surface is not updated.
            Log.w(TAG, "", ex);
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void reset() {

    }

    private void setupVirtualDisplay() {
        // The virtual display uses the video's width and height and renders into the recorder's
        // surface; AUTO_MIRROR copies the default display's contents.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    public void pauseRecording() {
        if (mediaRecorder != null) {
            // MediaRecorder.pause and resume exist only from API 24 onward.
            mediaRecorder.pause();
        }
    }

    public void resumeRecording() {
        if (mediaRecorder != null) {
            mediaRecorder.resume();
        }
    }

    public void setConfig(int width, int height, int dpi, int frameRate) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.frameRate = frameRate;
    }

    public void setMediaProjection(Context context, int resultCode, Intent intent) {
        reset();
        MediaProjectionManager projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Replaces any projection stored earlier with one built from the permission result.
        mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
    }

    public boolean startRecord(String videoPath) {
        Log.i(TAG, "startRecord: videoPath={}", videoPath);
        Log.i(TAG, "startRecord: running={}", recording);
        if (null == mediaProjection) {
            return false;
        }

        if (recording) {
            return false;
        }
        // The recorder must be prepared first, because the virtual display needs its surface;
        // start comes last, so frames flow once the display exists.
        initRecorder(videoPath);
        if (mediaRecorder == null) {
            return false;
        }
        setupVirtualDisplay();
        mediaRecorder.start();

        recording = true;
        return true;
    }

    public boolean stopRecord() {
        if (!recording) {
            return false;
        }
        // The flag is cleared first, so a second call returns false and releases nothing twice.
        recording = false;
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (surface != null) {
            surface.release();
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        serviceThread = new HandlerThread("record_service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        recording = false;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Recording is stopped before the projection, so the virtual display is released while the
        // projection still exists.
        stopRecord();
        if (serviceThread != null) {
            serviceThread.quitSafely();
            serviceThread = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
