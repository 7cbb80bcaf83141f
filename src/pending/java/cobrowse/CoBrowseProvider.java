package cobrowse;

/*
 * Stand-in for the meeting engine's co-browse transport (the native channel that mirrored a shared
 * web browser between participants, which cannot be had here). It keeps the co-browse's state in
 * memory: started or joined, recorded or not, and reports its stop to the listener as the engine
 * did. No page is mirrored.
 */

import android.content.Context;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.meetsdk.CoBrowseComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.internal.SessionComponent;

import rpc.BinderService;
import sdk.errors.SdkError;

public class CoBrowseProvider implements CoBrowseComponent, SessionComponent {
    private final Context context;
    private final BinderService client;
    private final LiveSessionInteractor liveSession;
    private CoBrowseStopListener stopListener;
    private boolean active;
    private boolean owner;
    private boolean recording;

    public CoBrowseProvider(Context context, BinderService client, LiveSessionInteractor liveSession) {
        this.context = context;
        this.client = client;
        this.liveSession = liveSession;
    }

    public void start(CoBrowseOptions options, CoBrowseStopListener stopListener, MeetCallback<Void> callback) {
        open(true, stopListener, callback);
    }

    public void join(CoBrowseOptions options, CoBrowseStopListener stopListener, MeetCallback<Void> callback) {
        open(false, stopListener, callback);
    }

    private void open(boolean owner, CoBrowseStopListener stopListener, MeetCallback<Void> callback) {
        if (liveSession == null) {
            callback.onError(SdkError.fromCode(261));
            return;
        }
        this.stopListener = stopListener;
        this.owner = owner;
        active = true;
        callback.onCompleted(null);
    }

    /** Whether this client started the co-browse (rather than joined it). */
    public boolean isOwner() {
        return owner;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    public void startRecording(MeetCallback<Void> callback) {
        recording = active;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void stopRecording(MeetCallback<Void> callback) {
        recording = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void leave(MeetCallback<Void> callback) {
        boolean wasActive = active;
        active = false;
        recording = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (wasActive && stopListener != null) {
            stopListener.onStopped(null);
        }
    }

    @Override
    public void onReconnectingTimeout() {
        leave(null);
    }

    public void cleanup() {
        stopListener = null;
        active = false;
        recording = false;
    }
}
