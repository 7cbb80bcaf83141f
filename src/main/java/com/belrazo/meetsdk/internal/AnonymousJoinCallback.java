/*
 * Finishes a join started by startJoinSession. Whether the join fails or succeeds, it first
 * cancels the pending 30-second timeout. It then hands the result to the manager's stored
 * joinCallback and clears that callback, so the caller hears once and a later timeout finds
 * nothing to report.
 */
package com.belrazo.meetsdk.internal;

import androidx.annotation.NonNull;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

class AnonymousJoinCallback implements MeetCallback<MeetSessionProvider> {
    final MeetSessionManager manager;
    final Runnable timeoutTask;

    AnonymousJoinCallback(MeetSessionManager manager, Runnable timeoutTask) {
        this.manager = manager;
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void onFailed(@NonNull MeetError meetError) {
        Log.e(MeetSessionManager.TAG, "Join session as anonymous user failed and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
        manager.handler.removeCallbacks(timeoutTask);
        // Cleanup clears the session and any parked join before the caller is told, so the manager
        // already accepts a new join when onFailed returns.
        manager.cleanupForApp();
        if (manager.joinCallback != null) {
            manager.joinCallback.onFailed(meetError);
            manager.joinCallback = null;
        }
    }

    @Override
    public void onSuccess(MeetSessionProvider sessionProvider) {
        manager.handler.removeCallbacks(timeoutTask);
        // The provider is marked valid before the caller receives it, as on joinSession's success
        // path.
        sessionProvider.setSessionValid(true);
        Log.i(MeetSessionManager.TAG, "Join session as anonymous user successfully");
        if (manager.joinCallback != null) {
            manager.joinCallback.onSuccess(sessionProvider);
            manager.joinCallback = null;
        }
    }
}
