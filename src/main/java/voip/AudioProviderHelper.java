package voip;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.AudioComponent;

import java.util.List;

/**
 * The types AudioProvider's callers hand it: how to join, who hears the channel's rosters change
 * and who hears the provider leave.
 */
public final class AudioProviderHelper {
    private AudioProviderHelper() {
    }

    public static class AudioJoinOptions {
        public boolean muted;
    }

    public interface AudioRosterListener {
        void onRostersUpdated(List<AudioRoster> rosters);

        void onRostersLeft(List<AudioRoster> rosters);
    }

    public interface OnLeftListener {
        void onLeft(AudioComponent component);
    }
}
