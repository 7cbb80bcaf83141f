/*
 * Interface extending Presenter over a ScheduleView and a Long, adding loading, emptiness and
 * paging queries plus calls that show a member selection or a plain member list.
 */
package com.belrazo.mepsdk.schedule;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contact2.MeetInfo;

import java.util.List;

public interface MemberListView2 extends Presenter<ScheduleView, Long> {

    boolean isLoading();

    void showMemberSelection(MeetInfo meetInfo, List<ContactInfo> contacts, UserBinder sourceBinder, List<BoardUser> admins);

    void showMembers(List<ContactInfo> result);

    boolean isEmpty();

    boolean hasMoreMembers();

}
