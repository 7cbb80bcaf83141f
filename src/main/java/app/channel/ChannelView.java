/*
 * Callbacks through which the presenter reports member lookups, channel changes, opened channels,
 * errors and the invitation text to the screen.
 */
package app.channel;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;

public interface ChannelView extends BaseView {
    void onMemberChecked(BizGroupMember bizGroupMember);

    void onChannelUpdated();

    void onChannelOpened(UserBinder userBinder);

    void onError(int errorCode, String errorMsg);

    void showInvitationMessage(String message);
}
