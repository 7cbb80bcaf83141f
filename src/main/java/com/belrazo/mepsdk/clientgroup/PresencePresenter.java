/*
 * Presenter contract for presence display, adding an explicit presence query call.
 */
package com.belrazo.mepsdk.clientgroup;

import app.ui.Presenter;

public interface PresencePresenter extends Presenter<PresenceView, Void> {

    void subscribePresence();
}
