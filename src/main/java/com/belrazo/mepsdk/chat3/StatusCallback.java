/*
 * Completion handler for ChatStatusPanel's bot button command. On success it marks the bot as
 * started, so the bot offer is skipped later, and requests status 70; errors are only logged.
 */
package com.belrazo.mepsdk.chat3;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class StatusCallback implements Callback<Void> {

    final ChatStatusPanel panel;

    StatusCallback(ChatStatusPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onSuccess(Void result) {
        this.panel.botStarted = true;
        this.panel.listener.setRoutingStatus(70L);
    }

    @Override
    public void onError3(int errorCode, String message) {
        Log.e(ChatStatusPanel.TAG, "errorCode=" + errorCode + " ,message=" + message);
    }
}
