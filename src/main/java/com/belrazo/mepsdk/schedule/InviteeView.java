/*
 * Callbacks the invitee presenter uses to update its screen: search results, templates and files,
 * recent lists, loading state, selected members, the chosen date and the invitee set. Several list
 * methods take the list together with a separate total count, and single binders or members can
 * also be added one at a time.
 */
package com.belrazo.mepsdk.schedule;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Date;
import java.util.List;

import app.pdf.form.BinderInfo;
import app.pdf.form.TimestampedFlags;

public interface InviteeView extends BaseView {

    void showError(String errorMessage);
    void showSearchResults(List<UserBinder> results);

    void showTemplates(List<TimestampedFlags> results, int totalCount);

    void showRecentTemplates(List<TimestampedFlags> results, int totalCount);

    void addBinder(UserBinder binder);

    void clearInvitees();

    void showMessage(String message);

    void showEmpty();

    void showFiles(List<BinderInfo> files, int totalCount);

    void showLoading();

    void showRecentFiles(List<BinderInfo> files, int totalCount);

    void hideLoading();

    void showSelectedMembers(List<UserBinder> selectedMembers);

    void showMember(UserBinder member);

    void showMembers(List<UserBinder> search);

    void showDate(Date date);

    void showInvitees(InviteesVO invitees);
}
