/*
 * Contract for a presenter bound to an InviteeView that takes no initial data (Void): it tracks
 * selected members and invitees, a meeting date and duration, and a sync toggle, and offers submit
 * and reset actions.
 */
package com.belrazo.mepsdk.schedule;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Date;

public interface InviteePresenter extends Presenter<InviteeView, Void> {
    void setMemberSelected(UserBinder team, boolean selected);

    void addMember(UserBinder binder);

    void removeMember(UserBinder binder);

    void refresh();

    void addInvitee(UserBinder team, InviteesVO vo_invitees);

    void setDate(Date date);

    Date getDate();

    boolean isSyncEnabled();

    void setSyncEnabled(boolean enable);

    void submit();

    void reset();

    void getTitle();

    long getDurationMillis();

    void selectBinder(UserBinder binder);
}
