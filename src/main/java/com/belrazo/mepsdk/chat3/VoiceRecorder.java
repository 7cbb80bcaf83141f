/*
 * Records microphone audio into a per-recording file under the app's binder data path. prepareFile
 * must run first to pick and create a timestamped .m4a path. start then requests audio focus,
 * builds a MediaRecorder and begins writing to that path, and stop releases the recorder and can
 * delete the file. The recorder, the file path and the focus listener are shared by all calls, and
 * user interaction is enabled while recording and disabled again on stop.
 */
package com.belrazo.mepsdk.chat3;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;

import app.ApplicationDelegate;
import audio.AudioFocusHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Lazily created singleton using a holder class. Call prepareFile before start, then stop.
 */
public class VoiceRecorder {
    private static final String TAG = "b";

    /**
     * Filled lazily by prepareFile from the binder data path and kept for later recordings.
     */
    private String dataDir;

    /**
     * Set by prepareFile and read by start and getFilePath; each prepareFile call replaces it with
     * a new file.
     */
    private String filePath;

    /**
     * Non-null only between a successful start and the next stop; stop does nothing while it is
     * null.
     */
    private MediaRecorder recorder;

    /**
     * Built with the application context when the singleton is first created, and reused for every
     * recording.
     */
    private AudioFocusHelper audioFocusHelper = new AudioFocusHelper(ApplicationDelegate.getContext(), false, AndroidUtils.hasTelephony(ApplicationDelegate.getContext()));

    /**
     * Only logs focus changes. The same instance must be passed when focus is abandoned, so it is
     * kept in a field.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(VoiceRecorder.TAG, "onAudioFocusChange(), focusChange:{}", Integer.valueOf(focusChange));
        }
    };

    private static class InstanceHolder {
        private static final VoiceRecorder INSTANCE = new VoiceRecorder();
    }

    private VoiceRecorder() {
    }

    public static VoiceRecorder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean start() {
        // A fresh recorder is built on every call; the source, format and encoder must be set in
        // this order before setOutputFile and prepare.
        this.recorder = new MediaRecorder();
        this.recorder.setAudioSource(1);
        this.recorder.setOutputFormat(2);
        this.recorder.setAudioEncoder(3);
        if (this.audioFocusHelper.requestAudioFocus(this.focusChangeListener)) {
            Log.d(TAG, "request audio focus successful.");
            try {
                // filePath comes from prepareFile. Any failure releases the recorder and nulls it,
                // so stop then does nothing.
                this.recorder.setOutputFile(this.filePath);
                this.recorder.prepare();
                this.recorder.start();
                // Paired with stop, which sets the flag back to false after releasing the
                // recorder.
                ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
                return true;
            } catch (IllegalStateException e) {
                try {
                    Log.e(TAG, "start recording error", e);
                } finally {
                    this.recorder.release();
                    this.recorder = null;
                    this.audioFocusHelper.abandonAudioFocus(this.focusChangeListener);
                }
                return false;
            } catch (IOException e) {
                try {
                    Log.e(TAG, "start recording error", e);
                } finally {
                    this.recorder.release();
                    this.recorder = null;
                    this.audioFocusHelper.abandonAudioFocus(this.focusChangeListener);
                }
                return false;
            } catch (RuntimeException e) {
                try {
                    Log.e(TAG, "start recording error", e);
                } finally {
                    this.recorder.release();
                    this.recorder = null;
                    this.audioFocusHelper.abandonAudioFocus(this.focusChangeListener);
                }
                return false;
            }
        } else {
            // When focus is refused, the recorder is released and no focus is abandoned, because
            // none was granted; the prepared file is left in place.
            Log.w(TAG, "request audio focus failed.");
            this.recorder.release();
            this.recorder = null;
            return false;
        }
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void prepareFile() {
        String dir = this.dataDir;
        if (dir == null || TextUtils.isEmpty(dir)) {
            this.dataDir = ApplicationDelegate.getBinderDataPath();
        }
        // The name is built from the current time in milliseconds, giving for example
        // dataDir/chat/voice<millis>.m4a, so each call yields a new path.
        File file = new File(this.dataDir, "chat/voice" + System.currentTimeMillis() + ".m4a");
        if (!file.exists()) {
            // The parent directory is created when missing. A failed create is only printed, and
            // the path is stored anyway.
            file.getParentFile().mkdirs();
            try {
                boolean createNewFile = file.createNewFile();
                Log.d(TAG, "create new file is ={}", Boolean.valueOf(createNewFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.filePath = file.getAbsolutePath();
    }

    public void stop(boolean deleteFile) {
        if (this.recorder == null) {
            return;
        }
        try {
            try {
                // MediaRecorder.stop throws when no valid audio was captured, for example right
                // after start; that is logged and the recorder is still released.
                this.recorder.stop();
            } catch (Throwable th) {
                Log.e(TAG, "AudioRecorder", "stop()", th);
            }
        } finally {
            this.recorder.release();
            this.recorder = null;
            ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
        }
        // The file is deleted only on request and only when a path was prepared. Otherwise it
        // stays on disk for the caller to read through getFilePath.
        if (deleteFile && !TextUtils.isEmpty(this.filePath)) {
            File file = new File(this.filePath);
            if (file.exists()) {
                boolean delete = file.delete();
                Log.d(TAG, "file is deleted={}", Boolean.valueOf(delete));
            }
        }
        // Reached only after a started recording; start's failure paths already abandon focus
        // themselves.
        this.audioFocusHelper.abandonAudioFocus(this.focusChangeListener);
    }
}
