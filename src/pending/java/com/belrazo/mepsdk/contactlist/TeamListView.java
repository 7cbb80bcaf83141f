package com.belrazo.mepsdk.contactlist;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.PresenceInteractor;

import java.util.Collection;
import java.util.List;

/**
 * team list view interface
 */
public interface TeamListView extends BaseView {
    /**
     * Team list screen contract; the presenter pushes loading, errors, items and presence through
     * it.
     */
    void showError(int errorCode, String errorInfo);

    void setLoadingVisible(boolean visible);

    /**
     * Teams arrive already split into the user's own teams and external ones.
     */
    void showSplitItems(List<UserTeam> myTeams, List<UserTeam> externalTeams);

    void showItem(Contact item);

    void showBinderList(List<? extends Contact> binders);

    void showPresence(Collection<PresenceInteractor.PresenceData> statuses);

    /**
     * The flag is passed with the items as given; its effect depends on the implementation.
     */
    void showItemsWithFlag(List<? extends Contact> items, boolean notifyFlag);

    void setListItems(List<? extends Contact> items);

    void showFilteredItems(List<? extends Contact> items);
}
