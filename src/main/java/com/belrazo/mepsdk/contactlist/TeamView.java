/*
 * Presenter contract for a team list, attached to a TeamListView and initialized with Void. Its
 * setters control what the list includes and its loading, refresh and search modes. The other
 * methods show the empty state, open chats or profiles for a MemberScope, set menu item
 * visibility, push binders, and show messages.
 */
package com.belrazo.mepsdk.contactlist;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.User2;

import java.util.List;

public interface TeamView extends Presenter<TeamListView, Void> {
    void setShowAvailableClients(boolean showAvailableClients);

    /**
     * The user ids of bots the list may show (other bots stay hidden).
     */
    void setIncludedIds(List<String> ids);

    void setRefreshing(boolean refreshing);

    void setLoadingState(boolean isLoadingState);

    void setSearchModel(boolean isSearchModel);

    void showEmptyState();

    void openChat(String displayName, boolean isTeam, boolean isPublic, MemberScope item, boolean silent);

    void setShowDeactivated(boolean showDeactivated);

    void openProfile(MemberScope item, boolean showInvite, boolean silent);

    void setMenuItems(boolean inviteVisible, boolean chatVisible, boolean addMembersVisible);

    <T extends User2> void showBinders(List<T> binders);

    void showMessage(String message, boolean isTest);
}
