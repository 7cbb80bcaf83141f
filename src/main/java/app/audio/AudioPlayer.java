/*
 * A process-wide singleton holds at most one MediaPlayer at a time. Progress comes from a Runnable
 * on a main-thread Handler that reposts itself; play schedules it and pause, stop and completion
 * cancel it. The paused flag tells a paused player from a stopped one, since isPlaying is false
 * for both.
 */
package app.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * The app's one audio player for voice messages: plays a file or URL, reports its progress every
 * 100 ms while playing, and tells the listener when it completes or is stopped. Starting another
 * file stops the one playing.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private static final long PROGRESS_INTERVAL_MS = 100;

    public interface PlaybackCallback {
        /** Duration and current position of the file playing, in milliseconds. */
        void onProgress(float durationMs, float positionMs);

        void onCompleted();

        void onStopped();
    }

    private static AudioPlayer instance;

    /**
     * Uses the main looper, so onProgress runs on the UI thread whatever thread calls play.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private PlaybackCallback listener;
    private boolean paused;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Once nothing plays, the task does not repost itself, so the loop ends on its own.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (listener != null) {
                    listener.onProgress(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private AudioPlayer() {
    }

    /**
     * The instance is created lazily on the first call, and synchronized prevents two threads from
     * making two instances.
     */
    public static synchronized AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    public void play(String path) {
        // Stopping first keeps one player alive, and the listener hears onStopped for any previous
        // file before the new one starts.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(mp -> onCompleted());
            // prepare is synchronous, so the calling thread blocks until the source is ready.
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "play failed: " + path, e);
            player.release();
            if (listener != null) {
                listener.onStopped();
            }
            return;
        }
        // The field is set only after start succeeds.
        mediaPlayer = player;
        paused = false;
        handler.post(progressTask);
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The paused flag stays true until stop, completion or a new play clears it.
            paused = true;
            handler.removeCallbacks(progressTask);
        }
    }

    /** Stops and frees the file playing; the listener hears onStopped. */
    public void stop() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            paused = false;
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    /** Stops playback and drops the listener. */
    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return mediaPlayer != null && paused;
    }

    /**
     * Runs from the completion listener and frees the player without calling stop, so the listener
     * hears onCompleted and not onStopped.
     */
    private void onCompleted() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        paused = false;
        if (listener != null) {
            listener.onCompleted();
        }
    }
}
