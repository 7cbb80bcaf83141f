package com.belrazo.mepsdk.meetflow;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.List;

/**
 * Screen driven by BaseMeetMembersPresenter.
 */
public interface MeetMembersView extends BaseView {
    void showMembers(List<BoardUser> members);

    void showSettings(BinderEntity binder);

    /**
     * Receives null when only presence ranks changed.
     */
    void showPresence(List<ContactInfo> contacts);

    void dismissProgress();

    /**
     * pending is always true when editable.
     */
    void showBinderInfo(UserBinder userBinder, boolean pending);

    void setEditable(boolean editable);

    void onMeetClosed();

    /** The meet was saved (or, with deleted, removed), so the screens that list it reload it. */
    void notifyMeetUpdated(boolean deleted);
}
