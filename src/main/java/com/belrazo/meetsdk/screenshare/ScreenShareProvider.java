package com.belrazo.meetsdk.screenshare;

/*
 * Stand-in for the meeting engine's screen share transport (the native channel that captured this
 * device's screen or received a presenter's screen, which cannot be had here). It keeps the share's
 * state in memory: whether this client shares or watches, and reports the share stopping to its
 * listener as the engine did, with the annotation layer and the page view that show the share (a
 * new one for the floating view on request). No screen is captured, sent or received, so it has no
 * snapshot.
 */

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.ScreenShareComponent;
import com.belrazo.meetsdk.internal.SessionComponent;

import rpc.BinderService;
import sdk.errors.SdkError;

public class ScreenShareProvider implements ScreenShareComponent, SessionComponent {
    /** Hears the share stop, whoever stopped it. */
    public interface StopListener {
        void onStopped();
    }

    private final Context context;
    private final BinderService client;
    private final LiveSessionInteractor liveSession;
    private StopListener stopListener;
    private boolean initialized;
    private boolean sharing;
    private boolean watching;
    private ScreenShareAnnotator annotator;
    private ScreenSharePageView shareView;

    public ScreenShareProvider(Context context, BinderService client, LiveSessionInteractor liveSession) {
        this.context = context;
        this.client = client;
        this.liveSession = liveSession;
    }

    public void setStopListener(StopListener listener) {
        this.stopListener = listener;
    }

    public void init() {
        initialized = liveSession != null;
    }

    /** Starts sharing this device's screen; screenDataIntent is the capture permission's result. */
    public void startShare(Object screenDataIntent, ScreenShareOptions options, MeetCallback<Void> callback) {
        if (!initialized) {
            callback.onError(SdkError.fromCode(261));
        } else if (screenDataIntent == null) {
            callback.onError(SdkError.fromCode(516));
        } else {
            sharing = true;
            callback.onCompleted(null);
        }
    }

    /** Starts watching the presenter's shared screen. */
    public void joinShare(ScreenShareOptions options, MeetCallback<Void> callback) {
        if (!initialized) {
            callback.onError(SdkError.fromCode(261));
        } else {
            watching = true;
            if (shareView != null) {
                shareView.startShare();
            }
            callback.onCompleted(null);
        }
    }

    @Override
    public boolean isSharing() {
        return sharing;
    }

    public boolean isWatching() {
        return watching;
    }

    /** Ready once the share runs, started or joined. */
    public boolean isReady() {
        return initialized && (sharing || watching);
    }

    /** The annotation layer over the shared screen. */
    public ScreenShareAnnotator getAnnotator() {
        if (annotator == null) {
            annotator = new ScreenShareAnnotator();
        }
        return annotator;
    }

    /** The page view that shows the shared screen; it shows it at once if the share runs. */
    public void setShareView(ScreenSharePageView view) {
        this.shareView = view;
        if (view != null && watching) {
            view.startShare();
        }
    }

    /** A new page view for the shared screen, registered as the share's view (the floating view's content). */
    public ScreenSharePageView createView(Context context) {
        ScreenSharePageView view = new ScreenSharePageView(context);
        setShareView(view);
        return view;
    }

    /** The last frame of the shared screen; none is received here. */
    public Bitmap getSnapshot() {
        return null;
    }

    public void leave(MeetCallback<Void> callback) {
        boolean wasActive = sharing || watching;
        if (shareView != null) {
            shareView.stopShare();
        }
        if (annotator != null) {
            annotator.stop();
        }
        sharing = false;
        watching = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (wasActive && stopListener != null) {
            stopListener.onStopped();
        }
    }

    @Override
    public void onReconnectingTimeout() {
        leave(null);
    }

    public void cleanup() {
        stopListener = null;
        sharing = false;
        watching = false;
        initialized = false;
    }
}
