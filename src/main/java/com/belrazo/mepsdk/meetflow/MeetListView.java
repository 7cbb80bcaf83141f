/*
 * Display callbacks for a MemberItem list on top of Presenter: toggling progress, showing the
 * list, and showing one selected BoardUser.
 */
package com.belrazo.mepsdk.meetflow;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface MeetListView extends Presenter<MemberListView, UserBinder> {
    void setProgressVisible(boolean visible);

    void showMeetList(List<MemberItem> memberList);

    void showMember(BoardUser selMember);
}
