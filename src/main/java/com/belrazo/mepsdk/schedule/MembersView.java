/*
 * Contract the meet-members presenter drives: it shows members, refreshes presence, shows the
 * user-limit error, toggles loading and reports a finished call or meeting.
 */
package com.belrazo.mepsdk.schedule;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.List;

public interface MembersView extends BaseView {

    void showMembers(List<ContactInfo> members);

    void refreshPresence(List<ContactInfo> itemsChanged);

    void showLimitError();

    void showLoadingDialog();

    void hideLoadingDialog();

    void onUserAdded(User2 user);

    void onMeetStarted();

    void dismiss();

}
