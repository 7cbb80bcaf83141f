/*
 * Reads and writes the invitation message stored as the Tag keyed "invitation_message" on the
 * profile interactor singleton. attachView looks up that tag and gives the view its value, or an
 * empty string. saveInvitationMessage writes through the interactor. detachView and cleanup both
 * clear the view reference.
 */
package com.belrazo.mepsdk.clientgroup;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Tag;

final class InvitationMessagePresenterImpl implements InvitationMessagePresenter {
    private InvitationMessageView view;
    private final BinderSettingsInteractor interactor;

    InvitationMessagePresenterImpl() {
        this.interactor = MyProfileInteractorImpl.getInstance();
    }

    /**
     * Scans the tags linearly and returns the first one with the key, or null when none matches.
     */
    private Tag findInvitationMessageItem() {
        for (Tag item : this.interactor.getTags()) {
            if ("invitation_message".equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }

    /**
     * Without a tag, a new one is written through renameTag. With a tag, a write happens only
     * when the value changed. message must be non-null.
     */
    @Override
    public void saveInvitationMessage(String message) {
        Tag item = this.findInvitationMessageItem();
        if (item == null) {
            this.interactor.renameTag("invitation_message", message, null);
        } else if (!message.equals(item.getValue())) {
            this.interactor.attachTag(item, message, null);
        }

    }

    @Override
    public void attachView(InvitationMessageView view) {
        // The view is stored before use because it is called right below.
        this.view = view;
        Tag item = this.findInvitationMessageItem();
        String message = null;
        if (item != null) {
            message = item.getValue();
        }

        // A missing tag or a null or empty value reaches the view as "".
        this.view.setInvitationMessage(TextUtils.isEmpty(message) ? "" : message);
    }
}
