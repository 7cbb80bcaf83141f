/*
 * Receives the result of LiveMeetManager.getMeetObj for LiveMeetActivity and joins audio either
 * way: on success with the meet's mute-on-entry setting, on error with false.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

class GetMeetCallback implements Callback<Meet> {

    final LiveMeetActivity meetActivity;

    GetMeetCallback(LiveMeetActivity activity) {
        meetActivity = activity;
    }

    @Override
    public void onError3(int errCode, String err) {
        Log.e(LiveMeetActivity.TAG, "getMeetObj: errorCode={}, message={}", errCode, err);
        meetActivity.autoJoinAudio(false);
    }

    @Override
    public void onSuccess(Meet meet) {
        Log.i(LiveMeetActivity.TAG, "getMeetObj: onCompleted");
        // The Meet is cast to MeetItem to read the setting; any other implementation would throw
        // ClassCastException.
        boolean muteOnEntry = ((MeetItem)meet).isMuteOnEntry();
        meetActivity.autoJoinAudio(muteOnEntry);
    }
}
