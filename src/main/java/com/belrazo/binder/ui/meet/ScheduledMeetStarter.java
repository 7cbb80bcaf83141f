/*
 * Waits for a binder interactor's offline-change event, then starts a scheduled meet named after
 * the binder and tied to its board id. Audio or UC calls reuse the supplied config and first tag
 * the binder with a call flag, leaving the start to AudioCallStartCallback. Other meets build a
 * fresh config and start at once. A failure or warning from the request clears the interactor's
 * listeners, and only a failure reaches the start callback.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.meetsdk.internal.SessionApi;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Listen for interactor loading updates
 */
class ScheduledMeetStarter extends BinderInteractor.EmptyBinderListener {
    private static final String TAG = "LiveMeetManager";

    ScheduledMeetStarter(LiveMeetManager service, BinderInteractor interactor,
            SessionApi.MxSessionConfig sessionConfig, UserBinder binder, boolean isRestart,
            LiveMeetManager.StartCallback callback) {
        this.service = service;
        this.interactor = interactor;
        this.sessionConfig = sessionConfig;
        this.binder = binder;
        this.isRestart = isRestart;
        this.callback = callback;
    }
    final BinderInteractor interactor;
    final SessionApi.MxSessionConfig sessionConfig;
    final UserBinder binder;
    final boolean isRestart;
    final LiveMeetManager.StartCallback callback;
    final LiveMeetManager service;

    @Override
    public void onOfflineChanged(boolean offline) {
        Log.i(TAG,
                "startScheduledMeet(), auto record enabled? " + interactor.hasPendingUpdates());
        // A null config, or one that is neither audio nor UC, goes to the else branch, which
        // ignores the supplied config.
        if (sessionConfig != null && (sessionConfig.isAudioCall || sessionConfig.isUCCall)) {
            Log.i(TAG, "startScheduledMeet: start audio call");
            sessionConfig.topic = binder.getDisplayName();
            sessionConfig.meetBinderId = binder.getBoardId();
            // Auto-record follows hasPendingUpdates(), the same value logged above.
            sessionConfig.autoRecordEnabled = interactor.hasPendingUpdates();
            sessionConfig.isRestart = isRestart;

            Map<String, String> settings = new HashMap<>();
            // The flag is stored as the string "true", and the meet starts only once createTags
            // reports success to AudioCallStartCallback.
            settings.put("API_MXCallFlag", Boolean.TRUE.toString());
            interactor.createTags(settings, new AudioCallStartCallback(this));
        } else {
            // This local config hides the field, so values set here never reach the field that
            // AudioCallStartCallback reads.
            SessionApi.MxSessionConfig sessionConfig = new SessionApi.MxSessionConfig();
            sessionConfig.topic = binder.getDisplayName();
            sessionConfig.meetBinderId = binder.getBoardId();
            sessionConfig.autoRecordEnabled = interactor.hasPendingUpdates();
            sessionConfig.isRestart = isRestart;
            service.startMeetWithConfig(sessionConfig, null, callback);
            // Here listeners are cleared right after the start call; the audio path clears them in
            // the tag callback instead.
            interactor.clearListeners();
        }
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        Log.e(TAG, "startScheduledMeet(), meet binder load failed, error code is "
                + errorCode + ", error message is " + errorMsg);
        if (interactor != null) {
            interactor.clearListeners();
        }
        if (callback != null) {
            callback.onStartFailed(errorCode, errorMsg);
        }
    }

    @Override
    public void onRequestWarning(int errorCode, String errorMsg) {
        // A warning only detaches listeners; the start callback is not notified.
        if (interactor != null) {
            interactor.clearListeners();
        }
    }
}
