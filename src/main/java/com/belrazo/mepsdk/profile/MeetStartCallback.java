/*
 * Relays the outcome of starting an audio meet back to a UserProfilePresenter: success registers
 * the call with CallManager2 and reports the meet as created, and failure only clears the loading
 * indicators.
 */
package com.belrazo.mepsdk.profile;

import app.call2.CallManager2;
import app.callback.ResultCallback;
import app.call.Call;

class MeetStartCallback implements ResultCallback<Call> {
    final UserProfileContract.UserProfilePresenter presenter;

    MeetStartCallback(UserProfileContract.UserProfilePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(Call callEvent) {
        CallManager2.getInstance().setCall(callEvent);

        // The view is read when the callback fires, so a view detached since the call started gets
        // no updates.
        if (presenter.view != null) {
            presenter.view.onMeetCreated(presenter.userObject);
            presenter.view.hideProgress();
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (presenter.view != null) {
            presenter.view.hideLoading();
            presenter.view.hideProgress();
        }
    }
}
