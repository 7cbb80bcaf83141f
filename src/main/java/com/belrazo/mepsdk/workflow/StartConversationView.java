/*
 * Callbacks StartConversationPresenter uses to report failure or the conversation's binder.
 */
package com.belrazo.mepsdk.workflow;

import app.ui.BaseView;
import com.belrazo.binder.model.entity.UserBinder;

public interface StartConversationView extends BaseView {

    void showConversationError();

    void showBinder(UserBinder binder);
}
