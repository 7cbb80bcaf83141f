/*
 * Acts on the tag creation that ScheduledMeetStarter starts for audio or UC calls: success starts
 * the meet with the starter's prepared config, and either outcome clears the interactor's
 * listeners.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.interactor.Callback;
class AudioCallStartCallback implements Callback<Void> {
    AudioCallStartCallback(ScheduledMeetStarter starter) {
        this.starter = starter;
    }
    final ScheduledMeetStarter starter;

    @Override
    public void onSuccess(Void response) {
        starter.service.startMeetAfterPrecheck(starter.sessionConfig, null, false, starter.callback);
        if (starter.interactor != null) {
            starter.interactor.clearListeners();
        }
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        if (starter.interactor != null) {
            starter.interactor.clearListeners();
        }
    }
}
