/*
 * Receives the user picked in the reassign flow and performs the reassign for the activity's
 * selectedMember. Error 120 shows the cap dialog, and other errors a yes/no dialog whose retry
 * relaunches the flow. On success it resolves the target, blocks the case where the target is a
 * team and the member's field state is not empty, and otherwise calls reassignActions with a
 * ReassignResultCallback.
 */
package com.belrazo.mepsdk.domain;

import android.content.DialogInterface;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.FieldState;
import com.belrazo.mepsdk.util2.UserCapUtil;

class ReassignTargetCallback implements Callback<User2> {

    final com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity
            chatActivity;

    /*package*/ ReassignTargetCallback
            (com.belrazo.mepsdk.domain.OpenChatSetting.ChatSettingActivity
            mActivity) {
        chatActivity = mActivity;
    }

    /**
     * The dialog and button index are ignored; it relaunches for the same selectedMember, which is
     * still set because only a successful reassign clears it.
     */
    private void retryReassign(DialogInterface dialog, int which) {
        chatActivity.launchReassign(chatActivity.selectedMember);
    }

    /*package*/ final void showReassignError(boolean isShowRetry) {
            AndroidUtils.showYesNoDialog(chatActivity, isShowRetry,
                    (dialog, which) -> retryReassign(dialog, which), null);
    }

    @Override
    public void onError3(int errCode, String errMessage) {
        if (errCode == 120) {
            UserCapUtil.showErrorDialog(chatActivity);
        } else {
            showReassignError(errCode == 3000);
        }
    }

    @Override
    public void onSuccess(User2 resolved) {
        BinderInteractor interactor = new BinderInteractor2(chatActivity
                .chatDetails);
        // A BoardUser result is used directly; any other User2 is looked up in chatDetails by its
        // group id, and the lookup may return null.
        BoardUser targetUser = resolved instanceof
                BoardUser ? (BoardUser) resolved : chatActivity.chatDetails
                .queryBoardUser(resolved.getGroupId());
        UserTeam targetTeam = (targetUser != null && targetUser
                .isBoardMemberType()) ? targetUser.getUserGroup() : null;
        // A team-type source is passed by its group id and an individual by its user id; the same
        // rule holds for the target. Example: an individual moved to a team gives (user id, null,
        // null, target group id).
        boolean assignBoard = chatActivity.selectedMember
                .isBoardMemberType();
        boolean assignTeam = (targetTeam != null);
        FieldState targetOwnerField = (FieldState) BinderActionUtil.getBinderUserMap(chatActivity
                .chatDetails).get(chatActivity
                .selectedMember.getDisplayTargetId());
        // For a team target whose entry for the member in the binder user map is non-empty, only a
        // status alert is shown and nothing is reassigned; the alert's flag is whether the team
        // type is 20.
        if (targetTeam != null && targetOwnerField != null && !targetOwnerField.isEmpty()) {
            AndroidUtils.showStatusAlert(chatActivity, targetTeam.getType() == 20);
            return;
        }
        interactor.reassignActions(assignBoard ? null : chatActivity.selectedMember.getUserId(), assignTeam ? null :
                        resolved.getUserId(), assignBoard ? chatActivity.selectedMember.getGroupId() : null,
                assignTeam ? resolved.getGroupId() : null, new ReassignResultCallback(this));
    }
}
