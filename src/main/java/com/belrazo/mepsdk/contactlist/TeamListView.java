/*
 * View contract for a team list screen: error and loading display, teams split into the user's own
 * and external lists, single items, binder lists, presence updates, item lists shown plainly,
 * filtered or with a notify flag, and an error state that can be shown and hidden.
 */
package com.belrazo.mepsdk.contactlist;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.PresenceInteractor;

import java.util.Collection;
import java.util.List;

/**
 * team list view interface
 */
public interface TeamListView extends BaseView {
    void showError(int errorCode, String errorInfo);

    void setLoadingVisible(boolean visible);

    void showSplitItems(List<UserTeam> myTeams, List<UserTeam> externalTeams);

    void showItem(User2 item);

    void showBinderList(List<? extends User2> binders);

    void showPresence(Collection<PresenceInteractor.PresenceData> statuses);

    void showItemsWithFlag(List<? extends User2> items, boolean notifyFlag);

    void setListItems(List<? extends User2> items);

    void showFilteredItems(List<? extends User2> items);

    void showErrorState();

    void hideErrorState();
}
