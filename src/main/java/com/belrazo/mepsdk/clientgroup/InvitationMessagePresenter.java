/*
 * Presenter contract for the invitation message editor, adding a save call.
 */
package com.belrazo.mepsdk.clientgroup;

import app.ui.Presenter;

interface InvitationMessagePresenter extends Presenter<InvitationMessageView, Void> {
    void saveInvitationMessage(String message);
}
