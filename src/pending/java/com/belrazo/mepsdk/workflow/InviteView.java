package com.belrazo.mepsdk.workflow;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.interactor.PresenceInteractor;

import java.util.List;

/**
 * Contract for an invite screen that lists binder members. InviteFragment in this package
 * implements MemberListView, not this interface.
 */
public interface InviteView extends BaseView {
    public void onDataLoaded();

    public void showBinderInfo(PresenceInteractor.PresenceData presenceData);

    public void showMembers(List<BoardUser> users, BinderEntity entity);

    public void addMember(BoardUser member);

    public void showEmptyView();

    public void showContent();

    public void showError();

    void setInviteEnabled(boolean allowInvite);

    void hideContent();

    public void dismiss();

    public void refreshMembers();

    public void clearSearch();

    public void showProgress();

    public void hideProgress();

    public void showSuccess();

    public void finishView();

    public void onRefresh();

    public void showNetworkError();

    public void showNoPermission();

    void onInviteSent();

    void showErrorMessage(String msg);

    void showSelectedMembers(List<BoardUser> users);

    void hideLoadingDialog();
}
