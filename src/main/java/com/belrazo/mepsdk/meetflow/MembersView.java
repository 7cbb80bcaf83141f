/*
 * Declares the presenter contract for editing a meet's members, bound through Presenter to a
 * MeetMembersView and a UserBinder. It mixes permission and state queries with actions that open
 * member selection, map board users to contacts, update RSVP statuses and save or delete a
 * recurring meet; both of those last two take an int save type.
 */
package com.belrazo.mepsdk.meetflow;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contact2.MeetInfo;

import java.util.List;
import java.util.Map;

/**
 * Contract for the meet member editor view, typed over MeetMembersView and UserBinder.
 */
public interface MembersView extends Presenter<MeetMembersView, UserBinder> {

    boolean canAddMember(MeetInfo meet);

    boolean canEditMembers();

    boolean isEditable();

    void deleteRecurringMeet(int saveType);

    void setCount(int i);

    void updateRsvpStatus(Map<String, String> statusMap);

    void showMemberSelection(MeetInfo meetInfo,
                             List<ContactInfo> allContacts,
                             List<ContactInfo> selectedMembers,
                             List<BoardUser> allMembers);

    /**
     * Unlike showMemberSelection, the removed members arrive here as BoardUser rather than
     * ContactInfo, together with the save type.
     */
    void saveRecurringMeet(MeetInfo meetInfo,
                           List<ContactInfo> allContacts,
                           List<BoardUser> selectedMembers,
                           int saveType);

    /**
     * Converts board users into the ContactInfo form that the selection and contact methods take.
     */
    List<ContactInfo> mapToContacts(List<BoardUser> members);

    void showContacts(List<ContactInfo> contactInfoList);

    String getBinderId();

    boolean hasMembers();

    void refreshView();

    List<BoardUser> getMembers();

    boolean isLoading();

    void showMembersDialog(MeetInfo meetInfo, List<ContactInfo> allContacts, List<BoardUser> selectedMembers);
}
