/*
 * Every method is a void callback, so the presenter pushes state changes and navigation requests
 * to the screen and never reads anything back. The navigate methods pass along the members,
 * workspace or session key that the next screen needs.
 */
package com.belrazo.mepsdk.workflow;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.interactor.PresenceInteractor;

import java.util.List;

/**
 * The project screen as its presenter drives it: ChatPresenter reports binder, member, presence,
 * call and meet changes through it, and FreemiumProjectActivity implements it.
 */
public interface InviteView extends BaseView {
    void updateUI();

    void showLeaveFailedMessage();

    void showMeetFailedMessage();

    void showUnfollowFailedMessage();

    void showFollowFailedMessage();

    void onMembersChanged();

    void onUnreadCountChanged();

    void onOptionsChanged();

    void showAudioCallProgress();

    void showStartMeetProgress();

    void showCallFailedAlert();

    void navigateToStartMeet(List<BoardUser> members, BinderEntity workspace);

    void navigateToChat(BoardUser member);

    void navigateToMeet(String sessionKey);

    /**
     * Unlike navigateToStartMeet, this one receives members only and no workspace.
     */
    void navigatorToScheduleMeet(List<BoardUser> members);

    void onLoadingChanged(boolean loading);

    void dismissProgress();

    void onMeetingReady();

    void onTabChangedSelf();

    void onMeetEnded();

    void onPresenceChanged(PresenceInteractor.PresenceData presence);

    void onWorkspaceDeleted();

    void onWorkspaceLeft();
}
