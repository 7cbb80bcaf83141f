/*
 * Declares the callbacks that a dashboard screen implements, extending BaseView, to receive binder
 * lists, templates, feeds, counts, an avatar, tabs and contact pages. It holds no state or logic.
 * Each method either hands data to the implementing view or changes what it displays.
 */
package com.belrazo.mepsdk.dashboard;

import app.ui.BaseView;

import android.graphics.Bitmap;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.binderlist.MemberItem;
import com.belrazo.mepsdk.binderlist.Page;
import com.belrazo.mepsdk.binderlist.TransactionGroups;
import com.belrazo.mepsdk.binderlist.WebApp;

import java.util.Collection;
import java.util.List;

public interface DashboardView extends BaseView {
    void showSearchResults(List<BinderTemplate> list);
    void setLoading(boolean loading);
    /**
     * replaceAll, addToList and removeFromList take a Collection instead of a List, so callers may
     * pass any collection type and the signature promises no order.
     */
    void replaceAll(Collection<UserBinder> binders);
    void addToList(Collection<UserBinder> binders);
    void removeFromList(Collection<UserBinder> binders);
    void hideProgress();
    void hideLoading();
    void appendBinderList(List<BinderTemplate> templates);
    void setBinderList(List<BinderTemplate> templates);
    void refreshBinderList(List<BinderTemplate> templates);
    void showEmpty();
    void showError(String error);
    void onRefresh();
    void showAll(List<UserBinder> binders);
    void showCount(int count);
    void showUnread(List<UserBinder> list);
    void showMore(List<BinderFeed> list);
    void showBinder(UserBinder binder);
    void showGuests(List<WebApp> itemList);
    void showFavorites(List<UserBinder> binders);
    void showState(TransactionGroups groups);
    /**
     * Along with the binders, this passes two separate positions: one for a pager and one for a
     * bottom menu.
     */
    void showPage(List<UserBinder> list, int pagerPosition, int bottomMenuPosition);
    void showFiltered(List<UserBinder> binders, boolean animate, int currentPosition);
    void showAvatar(Bitmap bitmap, boolean bool);
    void showAdded(Collection<UserBinder> binders);
    void showArchived(List<UserBinder> list);
    void showShared(List<UserBinder> binders);
    void showPinned(List<UserBinder> binders);
    void showUsers(List<Page> contacts);
    void showRole(BoardUser self);
    /**
     * All three counts arrive in a single call, so an implementation can refresh them together.
     */
    void updateCounts(int unread, int archived, int shared);
    /**
     * OrderedItem is a nested type of DashboardPresenter, so this interface compiles only together
     * with that class.
     */
    void showGroups(List<DashboardPresenter.OrderedItem> entryList);
    void showMembers(List<WebApp> item1);
    void showTabs(List<MemberItem> tabItems, int offScreenPageLimit, int initialPosition);
    void showStates(List<WebApp> titles);
    void showGroupList(List<Page> contacts);
    void showMember(String role, UserBinder binder, BoardUser me);
    void showRecent(List<UserBinder> binders);
    void showContacts(List<Page> contacts);
    void dismiss();
    void showItems(List<BinderFeed> list);
    /**
     * Presence of the team's relations changed: redraw the team list.
     */
    void updateRelationData();
}
