/*
 * Receives the result of LiveMeetManager.queryMeet for LiveMeetActivity and always ends in
 * autoJoinAudio: on success with the queried meet's mute-on-entry flag, on error with false.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.util.Log;

class QueryMeetCallback implements Callback<UserBinder> {

    final LiveMeetActivity meetActivity;

    QueryMeetCallback(LiveMeetActivity activity) {
        meetActivity = activity;
    }

    @Override
    public void onError3(int errCode, String err) {
        Log.e(LiveMeetActivity.TAG, "queryMeet: errorCode={}, message={}", errCode, err);
        meetActivity.autoJoinAudio(false);
    }

    @Override
    public void onSuccess(UserBinder obj) {
        Log.i(LiveMeetActivity.TAG, "queryMeet: onCompleted");
        // The returned UserBinder is wrapped in a MeetItem to read the meet setting.
        MeetItem meetItem = new MeetItem(obj);
        boolean muteOnEntry = meetItem.isMuteOnEntry();
        meetActivity.autoJoinAudio(muteOnEntry);
    }
}
