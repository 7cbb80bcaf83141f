/*
 * View contract through which the presenter delivers the stored invitation message text.
 */
package com.belrazo.mepsdk.clientgroup;

import app.ui.BaseView;

interface InvitationMessageView extends BaseView {
    void setInvitationMessage(String message);
}
