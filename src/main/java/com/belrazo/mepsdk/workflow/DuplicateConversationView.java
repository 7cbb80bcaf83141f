/*
 * Callbacks from DuplicateConversationPresenter: an error code and message, or the ready binder.
 */
package com.belrazo.mepsdk.workflow;

import app.ui.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

public interface DuplicateConversationView extends BaseView {

    void showError(int errorCode, String errorMessage);

    void onConversationReady(UserBinder binder);
}
