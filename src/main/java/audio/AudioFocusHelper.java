package audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Takes and gives back audio focus for the app's own playback or recording. Recording asks for
 * exclusive transient focus, playback for full focus; devices with telephony use the voice call
 * stream.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final boolean playback;
    private final boolean voiceStream;

    public AudioFocusHelper(Context context, boolean playback, boolean voiceStream) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.playback = playback;
        this.voiceStream = voiceStream;
    }

    /** True when focus was granted. */
    @SuppressWarnings("deprecation")
    public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager == null) {
            return false;
        }
        int stream = voiceStream ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        int gain = playback ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        return audioManager.requestAudioFocus(listener, stream, gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }
}
