/*
 * Handles the result of an anonymous session join started by OwnerCapCheckCallback, reading the
 * session id, join callback and LiveMeetManager from the shared ownerCheck. On failure,
 * UserCapUtil gets the error code first, and the join callback is told only when that helper does
 * not handle it. On success, the manager's listeners are attached to the session; then either a
 * waiting state is reported for a personal room with no host, or chat is joined, success is
 * reported and an event is posted.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.internal.MeetSessionProvider;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import java.util.List;

class AnonymousJoinCallback implements MeetCallback<MeetSession2> {
    private static final String TAG = "LiveMeetManager";

    AnonymousJoinCallback(OwnerCapCheckCallback ownerCheck) {
        this.ownerCheck = ownerCheck;
    }
    final OwnerCapCheckCallback ownerCheck;

    @Override
    public void onFailed(MeetError error) {
        Log.e(TAG,
                "joinSessionAsAnonymousForApp failed and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage());
        LiveMeetManager
                .logMeetMessageFormat(TAG, "joinSessionAsAnonymousForApp() onFailed, error={}",
                        error);
        // When the helper handles the code, only the progress indicator is dismissed and the join
        // callback is not told of the failure.
        if (UserCapUtil.handleMeetUserError(ownerCheck.sessionId, error.getErrorCode())) {
            ProgressHelper.dismiss2();
        } else if (ownerCheck.callback != null) {
            ownerCheck.callback.onJoinFailed(error.getErrorCode(), error.getErrorMessage());
        }
    }

    @Override
    public void onCompleted(MeetSession2 session) {
        Log.i(TAG, "joinSessionAsAnonymousForApp successfully!");
        LiveMeetManager.logMeetEvent(TAG, "joinSessionAsAnonymousForApp() onCompleted");
        ownerCheck.service.foreground.addListener(ownerCheck.service);
        // The session is stored on the manager as a MeetSessionProvider, and the binder info,
        // participants and session id below are all read through this field, so it must be set
        // first.
        ownerCheck.service.sessionProvider = (MeetSessionProvider)session;
        ownerCheck.service.sessionProvider.setPresenterListener(ownerCheck.service.presenterHostListener);
        ownerCheck.service.sessionProvider.setStateListener(ownerCheck.service.sessionListener);

        BinderEntity meetBinderInfo = ownerCheck.service.sessionProvider.getBinderInfo();
        boolean isHostInside = false;
        List<MeetParticipant2> participants = ownerCheck.service.sessionProvider.getParticipants();
        if (null != participants) {
            for (MeetParticipant2 meetParticipant : participants) {
                // Each non-null participant is cast to SessionRoster and the scan stops at the
                // first host, so a null or empty list leaves isHostInside false.
                if (meetParticipant != null && ((SessionRoster) meetParticipant).isHost()) {
                    isHostInside = true;
                    break;
                }
            }
        }
        // Only a personal room with no host present waits; null binder info, a non-personal room
        // or a present host all take the join path.
        if (null != meetBinderInfo && meetBinderInfo.isPersonalRoom() && !isHostInside) {
            //the owner is not in [personal room] now
            Log.i(TAG, "joinMeetWithAccount: completed, it is personal room.");
            if (ownerCheck.callback != null) {
                ownerCheck.callback.onJoinStateChanged(LiveMeetManager.JoinWaitState.WAITING);
            }
        } else {
            ownerCheck.service.joinChat2();
            if (ownerCheck.callback != null) {
                ownerCheck.callback.onJoinSuccess(ownerCheck.service.sessionProvider.getSessionId());
            }
            MeetEventBus.DualEvent event = new MeetEventBus.DualEvent(259);
            // The event carries the session id that was requested, not the id the provider
            // returns.
            event.first = ownerCheck.sessionId;
            MeetEventBus.post(event);
        }
    }
}
