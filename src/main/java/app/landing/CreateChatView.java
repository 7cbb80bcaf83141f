/*
 * Screen callbacks for a failed or completed group chat creation.
 */
package app.landing;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinder;

public interface CreateChatView extends BaseView {
    void showError(int errorCode, String message);
    void onGroupCreated(UserBinder groupChat);
}
