package video;

/*
 * Stand-in for the meeting engine's video transport (the native channel that sent and received the
 * participants' camera video, which cannot be had here). It keeps the component's state in memory:
 * whether it is joined, the tracks it holds and the spotlight track; it reports joining and leaving
 * to the joiner as the engine did. No video is captured, sent or decoded, so no remote track
 * arrives.
 */

import android.content.Context;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.VideoComponent;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.internal.SessionComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rpc.BinderService;
import sdk.errors.SdkError;

public class VideoProvider implements VideoComponent, SessionComponent {
    /** Hears the video component left, whoever left it. */
    public interface OnLeftListener {
        void onLeft(VideoComponent component);
    }

    private final Context context;
    private LiveSessionInteractor liveSession;
    private OnLeftListener onLeftListener;
    private VideoComponent.VideoOptions options;
    private boolean joined;
    private final List<VideoTrack> tracks = new ArrayList<>();
    private VideoTrack spotlight;

    public VideoProvider(Context context) {
        this.context = context;
    }

    public void init(BinderService client, LiveSessionInteractor liveSession) {
        this.liveSession = liveSession;
    }

    @Override
    public com.belrazo.mxvideo.AVProvider getAvProvider() {
        return com.belrazo.mxvideo.AVProvider.getInstance(context, null);
    }

    public void setOnLeftListener(OnLeftListener listener) {
        this.onLeftListener = listener;
    }

    public void join(VideoComponent.VideoOptions options, MeetCallback<Void> callback) {
        if (liveSession == null) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(259));
            }
            return;
        }
        this.options = options;
        joined = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (options != null) {
            options.onVideoStarted(this);
        }
    }

    public void leave(MeetCallback<Void> callback) {
        boolean wasJoined = joined;
        joined = false;
        tracks.clear();
        spotlight = null;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (wasJoined) {
            if (options != null) {
                options.onStopped(this);
            }
            if (onLeftListener != null) {
                onLeftListener.onLeft(this);
            }
        }
    }

    public boolean isJoined() {
        return joined;
    }

    @Override
    public Collection<VideoTrack> getVideoTracks() {
        return Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    @Override
    public void setSpotlightVideoTrack(VideoTrack track, MeetCallback<Void> callback) {
        if (track != null && !tracks.contains(track)) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(2));
            }
            return;
        }
        spotlight = track;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (options != null) {
            options.onSpotlightTrackChanged(this, track);
        }
    }

    @Override
    public void onReconnectingTimeout() {
        leave(null);
    }

    public void cleanup() {
        options = null;
        onLeftListener = null;
        tracks.clear();
        spotlight = null;
        joined = false;
    }
}
