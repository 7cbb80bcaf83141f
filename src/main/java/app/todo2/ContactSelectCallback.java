package app.todo2;

import android.text.TextUtils;

import androidx.activity.result.ActivityResult;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.contact2.ContactInfo;

class ContactSelectCallback implements Callback<User2> {
    final TodoDetailsFragment fragment;
    final ActivityResult result;

    ContactSelectCallback(TodoDetailsFragment fragment, ActivityResult result) {
        this.fragment = fragment;
        this.result = result;
    }

    /**
     * The dialog's positive button reopens the picker through the fragment, so the user can retry;
     * the negative button has no listener.
     */
    final void showErrorDialog(boolean binderClosed) {
        com.belrazo.binder.ui.util.AndroidUtils.showYesNoDialog(fragment.requireActivity(),
                binderClosed,
                (di, k) -> {
                    fragment.openTodoDetails();
                },
                null);
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        if (errorCode == 120) {
            com.belrazo.binder.ui.util.AndroidUtils.showErrorMessage(fragment.requireActivity());
        } else {
            // The binderClosed flag is set only for code 3000.
            showErrorDialog(errorCode == 3000);
        }
    }

    @Override
    public void onSuccess(User2 contact) {
        if (fragment.entity.getWorkflowStep() != null) {
            String contactGroupId = "";
            // A group id is sent only for a BoardUser of member type; any other contact is sent
            // with an empty group id.
            if (contact instanceof BoardUser && ((BoardUser) contact).isBoardMemberType()) {
                contactGroupId = contact.getGroupId();
            }

            fragment.presenter.assignToUserId(contact.getUserId(), contactGroupId, new ContactSendCallback(this));
            return;
        }

        String contactGroupId = "";
        if (contact instanceof BoardUser && ((BoardUser) contact).isBoardMemberType()) {
            contactGroupId = contact.getGroupId();
        } else {
            // For a plain to-do this value only decides between the two branches below; it is not
            // passed on.
            contactGroupId = contact.getUserId();
        }

        if (TextUtils.isEmpty(contactGroupId)) {
            fragment.presenter.assignTo(null);
        } else {
            // The assignee comes from the "contact" extra of the picker result, not from the
            // contact argument, and nothing is assigned if that extra has no target.
            ContactInfo info = result.getData().getParcelableExtra("contact");
            User2 user = (User2) info.getTarget();
            if (user != null) {
                fragment.presenter.assignTo(user);
            }
        }
    }

}
