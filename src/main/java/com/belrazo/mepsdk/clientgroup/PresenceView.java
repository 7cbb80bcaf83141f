/*
 * View contract that receives a presence status to display.
 */
package com.belrazo.mepsdk.clientgroup;

import app.ui.BaseView;

import com.belrazo.binder.model.interactor.PresenceInteractor;

public interface PresenceView extends BaseView {
    void showPresence(PresenceInteractor.PresenceData presenceData);
}
