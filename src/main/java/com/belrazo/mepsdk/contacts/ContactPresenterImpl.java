/*
 * Builds the contact list for one binder and keeps presence ranks on the loaded contacts up to
 * date. attachView registers this object as binder listener and as batch presence listener, and
 * asks the interactor to load the binder's account. Each onOfflineChanged call reloads the list:
 * subscribed members are merged with the binder's enabled users and sorted by name, optionally
 * enriched with group-member relations, pushed to the view and cached in loadedContacts.
 * queryPresence fetches statuses for the rows the view reports as visible, and batch presence
 * changes update ranks in the cache. detachView drops the view and the presence listener, and
 * cleanup releases both interactors.
 */
package com.belrazo.mepsdk.contacts;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.feed.CoreManager;
import app.feed.PresenceManager;

/**
 * Loads contacts for one binder and keeps their presence ranks current. initialize must run before
 * attachView, which uses the presence manager that initialize sets.
 */
public class ContactPresenterImpl implements ContactPresenter, BinderInteractor.BinderListener, PresenceManager.BatchStatusListener {
    private static final String TAG = "e";
    ContactListView view;
    private BinderInteractor contactInteractor;
    private BinderEntity binder;
    private PresenceManager presenceManager;
    private BizGroupMemberInteractor memberInteractor;

    /**
     * Sent to subscribeMembers on each load. The fragment sets it from its arguments before any
     * load.
     */
    private boolean excludeBots = true;
    /**
     * When true, loaded contacts get their relation filled from group members before they reach
     * the view.
     */
    private boolean fetchPresence = false;
    /**
     * Cache of the last merged list, used to match presence updates. It is replaced on each
     * successful load.
     */
    private List<User2> loadedContacts = new ArrayList<>();

    /**
     * Looks up group-member records for the contacts' user ids and copies each match's ACL into
     * the contact's relation, taking the first member with an equal user id. Unmatched contacts
     * keep their relation. The view receives the same list on success or error, so a failed lookup
     * only leaves relations unset.
     */
    private void fillMemberInfo(final List<BoardUser> contacts) {
        List<String> userIds = new ArrayList<>();
        for (BoardUser contact : contacts) {
            userIds.add(contact.getUserId());
        }

        memberInteractor.addMembers(userIds, new Callback<List<BizGroupMember>>() {
            @Override
            public void onSuccess(List<BizGroupMember> list) {
                for (BoardUser contact : contacts) {
                    for (BizGroupMember member : list) {
                        if (contact.getUserId().equals(member.getUserId())) {
                            contact.setRelation(member.getAcl());
                            break;
                        }
                    }
                }

                if (view != null) {
                    view.hideLoading();
                    view.setListItems(contacts);
                }
            }

            @Override
            public void onError3(int errCode, String errMsg) {
                if (view != null) {
                    view.setListItems(contacts);
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Orders by display name using String.compareTo, which is case-sensitive: "Zoe" sorts before
     * "adam".
     */
    private final Comparator<BoardUser> nameComparator = (m1, m2) -> compareByName(m1, m2);

    private static int compareByName(BoardUser m1, BoardUser m2) {
        return ActorNames.getDisplayName(m1).compareTo(ActorNames.getDisplayName(m2));
    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate item_update) {
    }

    /**
     * Merges the subscribed members with the binder's own users that are not disabled, then sorts
     * the result by name. The subscribed list is copied first, so the callback's list is left
     * unchanged. Nothing happens after cleanup has cleared the interactor.
     */
    private void loadContacts() {
        if (contactInteractor != null) {
            if (view != null) {
                view.showLoading();
            }

            contactInteractor.subscribeMembers(excludeBots, new Callback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> list) {
                    List<BoardUser> users = binder.getUsers();
                    List<BoardUser> items = new ArrayList<>(list);
                    for (BoardUser user : users) {
                        if (!user.isDisabled()) {
                            items.add(user);
                        }
                    }

                    Collections.sort(items, nameComparator);
                    // With fetchPresence set, the view gets the list only after the member lookup
                    // returns, while loadedContacts is filled right away in both cases. Without it
                    // the loading indicator is not hidden here; the fragment's presence query
                    // after setListItems hides it.
                    if (fetchPresence) {
                        fillMemberInfo(items);
                    } else if (view != null) {
                        view.setListItems(items);
                    }
                    loadedContacts.clear();
                    loadedContacts.addAll(items);
                }

                @Override
                public void onError3(int i, String s) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void onOfflineChanged(boolean offline) {
        loadContacts();
    }

    BinderInteractor newContactInteractor() {
        return new BinderInteractor2();
    }

    /**
     * Later callbacks find the view null and skip UI calls. Removing the batch listener stops
     * presence updates.
     */
    @Override
    public void detachView() {
        view = null;
        presenceManager.removeBatchStatusListener(this);
    }

    @Override
    public void initialize(BinderEntity obj) {
        presenceManager = CoreManager.getInstance().getTeamManager();
        binder = obj;
        contactInteractor = newContactInteractor();
        memberInteractor = new BizGroupInteractorImpl();
    }

    @Override
    public void onItemsUpdated(List<BoardUser> list) {
    }

    @Override
    public void onItemsDeleted(List<BoardUser> list) {
    }

    @Override
    public void onItemsLoaded(List<BoardUser> list) {
    }

    @Override
    public void onBinderOpened() {
    }

    @Override
    public void onBinderClosed() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void setExcludeBots(boolean excludeBots) {
        this.excludeBots = excludeBots;
    }

    @Override
    public void setFetchPresence(boolean fetchPresence) {
        this.fetchPresence = fetchPresence;
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onRequestFailed(int error_code, String description) {
    }

    @Override
    public void onRequestWarning(int warning_code, String description) {
    }

    @Override
    public void onRequestCanceled(int error_code, String description) {
    }

    @Override
    public void onCompleted2() {
    }

    @Override
    public void onItemProgress(BoardUser binderObject, long offset) {
    }

    @Override
    public void attachView(ContactListView view) {
        this.view = view;
        // Without a binder from initialize, contacts are never requested, though the presence listener
        // still registers.
        if (contactInteractor != null && binder != null) {
            contactInteractor.addBinderListener(this);
            contactInteractor.loadAccount(binder.getObjectId(), null);
        }
        presenceManager.addBatchStatusListener(this);
    }

    /**
     * Clears and nulls both interactors. The presence listener is removed only by detachView.
     */
    @Override
    public void cleanup() {
        if (contactInteractor != null) {
            contactInteractor.clearListeners();
            contactInteractor = null;
        }
        if (memberInteractor != null) {
            memberInteractor.cleanup();
            memberInteractor = null;
        }
    }

    @Override
    public void queryPresence(List<BoardUser> items) {
        // On success the rows are redrawn before the loading indicator goes. On failure only the
        // indicator is hidden and existing ranks stay.
        presenceManager.fetchPresence(items, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.refreshItems();
                    view.hideLoading();
                }
            }

            @Override
            public void onError3(int code, String message) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", code, message);
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * For each change, the first cached contact with the same user id takes the new status as its
     * rank. The view is redrawn once, and only if some change matched: three updates for users not
     * in loadedContacts cause no redraw.
     */
    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> changedList) {
        boolean found = false;
        for (PresenceInteractor.PresenceData data : changedList) {
            for (User2 contact : loadedContacts) {
                if (data.userId.equals(contact.getUserId())) {
                    contact.setRank(data.status);
                    found = true;
                    break;
                }
            }
        }
        if (found && view != null) {
            view.refreshItems();
        }
    }
}
