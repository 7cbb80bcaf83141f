/*
 * Presents contacts and teams to a TeamListView. Members come in sequence-based pages from the
 * shared MemberManager, can be searched by keyword, and are kept in step with relation,
 * collaborator, presence and team events. initialize must run first because it creates the
 * interactors, fetches the managers and registers with EventBus; attachView hooks presence
 * batches, and cleanup releases what initialize set up. The paging fields nextSequence,
 * requestedSequence and hasMore are shared by the plain list, the client list and search;
 * openProfile and openChat zero the sequences before a first page. Many asynchronous callbacks
 * recheck the view, search mode, keyword or scope before touching the UI, so replies that arrive
 * after the user has moved on are dropped.
 */
package com.belrazo.mepsdk.contactlist;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderAgentInteractor;
import com.belrazo.binder.model.interactor.BinderQueryInteractor2;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.feed.AclManager;
import app.feed.CoreManager;
import app.feed.MemberManager;
import app.feed.PresenceManager;
import app.feed.RepositoryListener;
import app.feed.model.ActionResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.StringUtils2;

/**
 * Abstract presenter that answers view requests and also listens for agent, presence-batch,
 * relation-repository and business-group callbacks; subclasses supply searchAvailableClients and
 * showTeams.
 */
public abstract class ContactListPresenter implements
        TeamView,
        BinderAgentInteractor.BinderAgentListener,
        PresenceManager.BatchStatusListener,
        RepositoryListener<UserRelation>,
        BizGroupMemberInteractor.BizGroupListener {
    protected static final String TAG = "d";
    /**
     * Set by attachView and cleared by detachView, so callbacks that may finish after detach test
     * it for null before each UI call.
     */
    protected TeamListView view;
    /**
     * Type of contacts currently shown, e.g. all or external.
     */
    protected MemberScope contactType;
    /**
     * Bots are only shown if their user ids are included in this list.
     */
    private List<String> includedIds;
    /**
     * Last keyword given to openChat or showMessage; search callbacks compare their captured
     * keyword with it and drop replies that no longer match.
     */
    String keyword;
    /**
     * Contacts from openProfile and plain paging; onBatchStatusChanged reads them together with
     * contactsById when applying presence ranks.
     */
    private List<User2> loadedContacts = new ArrayList<>();
    /**
     * Null until initialize; most loaders return early when it is null.
     */
    protected MemberManager contactCache;
    protected PresenceManager presenceManager;
    /**
     * Created lazily by fetchTeamsFromUser and reused on later calls; cleanup unsubscribes it.
     */
    protected BinderQueryInteractor2 teamSubscriber;
    private BizGroupMemberInteractor publicTeamInteractor;
    private BinderAgentInteractor relationInteractor;
    /**
     * Keyed by getId, not getUserId. It is null until fetchRelationContactsFromServer creates it,
     * and the relation and collaborator event handlers only record or drop entries once it exists.
     */
    private Map<String, User2> contactsById;
    /**
     * Start sequence for the next page, copied from the nextStartSequence of the last reply that
     * was accepted.
     */
    private long nextSequence = 0;
    /**
     * Set from each accepted reply; once a reply reports no further pages, the next-page methods
     * return early until a later reply sets it again.
     */
    private boolean hasMore = true;
    /**
     * Equals nextSequence while a page request is outstanding, so the next-page guards skip
     * duplicate requests for the same start point.
     */
    private long requestedSequence = 0;
    /**
     * Plain-list callbacks discard their results while this is true, and search callbacks discard
     * theirs while it is false.
     */
    protected boolean mIsSearchModel;
    /**
     * When false, the current user (isMyself2) is filtered out of lists. It also decides whether a
     * bot current user is added to external results and which flag is passed to showItemsWithFlag.
     */
    protected boolean showAvailableClients = false;
    private boolean showDeactivated = false;
    /**
     * Set for the external scope by setMenuItems and openChat; while true, relation and
     * collaborator events leave the view alone.
     */
    private boolean availableClientsOnly = false;

    @Override
    public void initialize(Void unused) {
        // This registration pairs with the unregister in cleanup; onSubscribeEvent only receives
        // events between the two.
        EventBus.getDefault().register(this);
        relationInteractor = new UserContactsInteractorImpl();
        relationInteractor.attach(SdkManager.getSdk(), this);
        publicTeamInteractor = new BizGroupInteractorImpl();
        // Member queries go through the manager from getSyncManager, and presence goes through the
        // one from getTeamManager.
        contactCache = CoreManager.getInstance().getSyncManager();
        presenceManager = CoreManager.getInstance().getTeamManager();
    }

    @Override
    public void attachView(TeamListView view) {
        this.view = view;
        // Before initialize presenceManager is null, so no listener is added and presence batches
        // do not arrive until attachView runs again.
        if (presenceManager != null) {
            presenceManager.addBatchStatusListener(this);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
        if (presenceManager != null) {
            presenceManager.removeBatchStatusListener(this);
        }
    }

    @Override
    public void setShowDeactivated(boolean showDeactivated) {
        this.showDeactivated = showDeactivated;
    }

    @Override
    public void setShowAvailableClients(boolean showAvailableClients) {
        this.showAvailableClients = showAvailableClients;
    }

    @Override
    public void setSearchModel(boolean isSearchModel) {
        this.mIsSearchModel = isSearchModel;
    }

    @Override
    public void setIncludedIds(List<String> ids) {
        this.includedIds = ids;
    }

    @Override
    public void setRefreshing(boolean fetchAllContacts) {
        // If no more contacts or already requested by current sequence, no need to query again
        if (!hasMore || requestedSequence == nextSequence) {
            if (view != null) {
                view.setLoadingVisible(false);
            }
            return;
        }

        // Recording the sequence before the asynchronous call makes repeated scroll triggers
        // return early. For example, with nextSequence 50 the first call loads from 50, and later
        // calls return until the reply moves nextSequence to, say, 100.
        requestedSequence = nextSequence;
        Log.d(TAG, "loadNextPage: start");
        // Relations are included only for scope ALL; collaborators also need the current org not
        // to be restricted.
        boolean includeRelation = isTypeAll();
        boolean includeCollaborator = shouldIncludeCollaborators();
        Log.d(TAG, "loadNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        contactCache.loadMembers(
                new RelationContactFilter(includeRelation),
                nextSequence,
                includeRelation,
                includeCollaborator,
                new MemberManager.MemberCallback() {
                    @Override
                    public void onMembers(List<User2> users, boolean hasMore, long nextStartSequence) {
                        Log.d(TAG, "loadNextPage: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);
                        // In search mode the reply is ignored and nextSequence is left as it was,
                        // so later calls hit the early return until openProfile or openChat resets
                        // the sequences.
                        if (mIsSearchModel) {
                            Log.d(TAG, "loadNextPage : mIsSearchModel" + mIsSearchModel);
                            return;
                        }
                        List<User2> addedList = new ArrayList<>();
                        if (!users.isEmpty()) {
                            // Appended rather than replaced, so presence updates also reach
                            // contacts from earlier pages; the view appends them with flag false.
                            loadedContacts.addAll(users);
                            if (view != null) {
                                Log.i(TAG, "loadNextPage notifyContactsAdded");
                                view.showItemsWithFlag(users, false);
                            }
                            addedList.addAll(users);
                        }
                        // Only a successful reply advances the paging state, which re-arms the
                        // guard for the next call.
                        ContactListPresenter.this.nextSequence = nextStartSequence;
                        ContactListPresenter.this.hasMore = hasMore;
                        if (view != null) {
                            view.setLoadingVisible(ContactListPresenter.this.hasMore);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }
                });
    }

    /**
     * Member filter for the relation-aware list. Checks run in order: deactivated users first,
     * then the current user, then the scope rule.
     */
    private class RelationContactFilter implements MemberManager.MemberFilter {
        final boolean includeRelation;

        RelationContactFilter(boolean includeRelation) {
            this.includeRelation = includeRelation;
        }

        @Override
        public boolean accept(User2 user) {
            // Deactivated users are dropped unless showDeactivated is set.
            if (user.isDisabled()) {
                if (!showDeactivated) {
                    return false;
                }
            }
            // The current user is kept only while available clients are shown.
            if (user.isMyself2()) {
                if (!showAvailableClients) {
                    return false;
                }
            }
            // For scope ALL, bots must appear in includedIds only when that list is non-empty.
            // With includedIds ["u1"], bot u1 passes and bot u2 is rejected; with a null or empty
            // list, every bot passes, and non-bots always pass.
            if (includeRelation) {
                if (user.isBot() && includedIds != null && !includedIds.isEmpty()) {
                    if (includedIds.contains(user.getUserId())) {
                        return true;
                    }
                    return false;
                }
                return true;
            } else {
                // For other scopes only internal users are accepted.
                return user.isInternal();
            }
        }
    }

    /**
     * Used by the external search in openChat: it hides only deactivated users (unless
     * showDeactivated), and lets the current user and bots through.
     */
    private class DeactivatedContactFilter implements MemberManager.MemberFilter {
        @Override
        public boolean accept(User2 user) {
            if (user.isDisabled()) {
                return showDeactivated;
            }
            return true;
        }
    }

    @Override
    public void setLoadingState(boolean isClient) {
        if (!hasMore || requestedSequence == nextSequence) {
            if (view != null) {
                view.setLoadingVisible(false);
            }
            return;
        }

        Log.d(TAG, "loadClientsNextPage: start");
        this.requestedSequence = nextSequence;
        retrieveClientsBySequence(requestedSequence, isClient, new Callback<List<User2>>() {
            @Override
            public void onSuccess(List<User2> result) {
                if (view != null) {
                    Log.i(TAG, "loadClientsNextPage notifyContactsAdded");
                    view.showItemsWithFlag(result, showAvailableClients);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Only logged here; retrieveClientsBySequence has already hidden the loader on its
                // own error paths.
                Log.e(TAG, "retrieveAllClientsBySequence errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void setMenuItems(boolean excludeGroup, boolean isSearch, boolean fetchClients) {
        Log.d(TAG, "fetchRelationContacts availableClients = {}", fetchClients);
        if (this.contactCache == null) {
            return;
        }

        this.contactType = MemberScope.EXTERNAL;
        this.availableClientsOnly = fetchClients;
        if (view != null) {
            view.showLoading();
        }
        if (availableClientsOnly) {
            searchAvailableClients(null, isSearch);
        } else {
            fetchRelationContactsFromServer(excludeGroup, new Callback<List<User2>>() {
                @Override
                public void onSuccess(List<User2> result) {
                    // The scope is checked again because another call may have changed contactType
                    // while the fetch was running; the result is then dropped.
                    if (contactType == MemberScope.EXTERNAL) {
                        User2 user2 = MyProfileInteractorImpl.getInstance().getSettings();
                        // The current user is appended only when it is a bot and available clients
                        // are shown. The list is sorted by name only for a bot current user, which
                        // places that appended entry in name order; otherwise server order is
                        // kept.
                        if (showAvailableClients && user2.isBot()) {
                            result.add(user2);
                        }
                        if (user2.isBot()) {
                            List<User2> sortedList = sortByName(result);
                            showContacts(sortedList, isSearch);
                        } else {
                            showContacts(result, isSearch);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideLoading();
                        // On failure the view gets an empty list rather than keeping stale rows.
                        view.setListItems(new ArrayList<User2>());
                    }
                }
            });
        }
    }

    /**
     * Shows contacts in two steps. When isSearch is false it first loads group members, appends
     * them to the same list (so the caller's list is changed), then calls itself with true to
     * display. If that load fails, the contacts are shown without group members.
     */
    protected void showContacts(final List<User2> contacts, final boolean isSearch) {
        Log.d(TAG, "setListItems: {}", contacts);
        if (isSearch) {
            if (view != null) {
                view.hideLoading();
                view.setListItems(contacts);
            }
        } else {
            MyProfileInteractorImpl.getInstance().loadGroupMembers(new Callback<List<BizGroupMember>>() {
                @Override
                public void onSuccess(List<BizGroupMember> result) {
                    contacts.addAll(result);
                    showContacts(contacts, true);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    showContacts(contacts, true);
                }
            });
        }
    }

    @Override
    public void openProfile(MemberScope currentType, boolean excludeGroup, boolean isSearchModel) {
        Log.d(TAG, "fetchContacts ContactType = {}", currentType);
        if (contactCache == null) {
            view.setListItems(null);
            return;
        }
        contactType = currentType;
        // Both sequences are zeroed, so the next-page guards block paging until one of the replies
        // below advances nextSequence.
        nextSequence = 0;
        requestedSequence = 0;
        final boolean includeRelation = isTypeAll();
        final boolean includeCollaborator = shouldIncludeCollaborators();
        Log.d(TAG, "fetchContacts: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        if (view != null) {
            view.showLoading();
        }

        Log.d(TAG, "fetchAllContacts: start");
        // Filled by the cache reply so the first-page reply can skip an identical redraw.
        final List<User2> cacheUsers = new ArrayList<>();
        //retrieve the cache first
        contactCache.queryMembers(new RelationContactFilter(includeRelation), new MemberManager.MemberCallback() {
            @Override
            public void onMembers(List<User2> users, boolean hasMore, long nextStartSequence) {
                Log.d(TAG, "retrieveCache: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);
                if (mIsSearchModel) {
                    Log.d(TAG, "retrieveCache : mIsSearchModel" + mIsSearchModel);
                    if (view != null) {
                        view.hideLoading();
                    }
                    return;
                }

                if (!users.isEmpty()) {
                    cacheUsers.addAll(users);
                    Log.d(TAG, "retrieveCache: users = " + users.size());
                    // Replaced, not appended as in setRefreshing, because this starts a fresh
                    // list.
                    loadedContacts = users;
                }

                nextSequence = nextStartSequence;
                ContactListPresenter.this.hasMore = hasMore;
                if (view != null) {
                    view.setLoadingVisible(ContactListPresenter.this.hasMore);
                }
                // The isSearchModel parameter, not the field, decides the display path; false
                // makes showContacts merge group members first.
                showContacts(users, isSearchModel);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });

        //load the first page
        contactCache.loadMembers(
                new RelationContactFilter(includeRelation),
                0,
                includeRelation,
                includeCollaborator,
                new MemberManager.MemberCallback() {
                    @Override
                    public void onMembers(List<User2> users, boolean hasMore, long nextStartSequence) {
                        Log.d(TAG, "loadFirstPage: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);
                        if (view != null) {
                            view.hideLoading();
                        }

                        if (mIsSearchModel) {
                            Log.d(TAG, "loadFirstPage : mIsSearchModel" + mIsSearchModel);
                            return;
                        }

                        // The skip only applies when the cache reply came first with a non-empty
                        // result of equal size and List.equals holds element by element in order.
                        // If the page reply wins the race, cacheUsers is still empty and both
                        // replies are drawn. When skipped, the paging state from the cache reply
                        // stays in effect.
                        if (cacheUsers != null && !cacheUsers.isEmpty() && cacheUsers.size() == users.size()) {
                            if (users.equals(cacheUsers)) {
                                Log.d(TAG, "loadFirstPage : cacheUsers is same with user, return");
                                return;
                            }
                        }

                        // An empty first page keeps the previous loadedContacts.
                        if (!users.isEmpty()) {
                            loadedContacts = users;
                        }
                        nextSequence = nextStartSequence;
                        ContactListPresenter.this.hasMore = hasMore;
                        if (view != null) {
                            view.setLoadingVisible(ContactListPresenter.this.hasMore);
                        }
                        showContacts(users, isSearchModel);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }
                });

    }

    /**
     * Restricted orgs never include collaborators; otherwise collaborators follow the same rule as
     * relations, scope ALL only.
     */
    private boolean shouldIncludeCollaborators() {
        if (CoreManager.getInstance().getUserManager().getCurrentGroup().isRestrictedOrg()) {
            return false;
        }

        return isTypeAll();
    }

    private boolean isTypeAll() {
        return contactType == MemberScope.ALL;
    }

    /**
     * Chain for one page of clients: loadAllMembers from the given sequence, then group exclusion,
     * then removal of deactivated users and the current user, then recording in contactsById,
     * updating the paging state and calling the callback. Collaborators are included unless the
     * org is restricted. In search mode the callback is never called.
     */
    private void retrieveClientsBySequence(long nextSequence, final boolean withoutGroup, final Callback<List<User2>> callback) {
        boolean containCollaborators = !CoreManager.getInstance().getUserManager().getCurrentGroup().isRestrictedOrg();
        contactCache.loadAllMembers(nextSequence, true, containCollaborators, new MemberManager.MemberCallback() {
            @Override
            public void onMembers(List<User2> users, final boolean hasMore, final long nextStartSequence) {
                excludeGroupMembers(users, withoutGroup, new Callback<List<User2>>() {
                    @Override
                    public void onSuccess(List<User2> result) {
                        if (view != null) {
                            view.hideLoading();
                        }

                        if (mIsSearchModel) {
                            Log.d(TAG, "retrieveAllClientsBySequence : mIsSearchModel" + mIsSearchModel);
                            return;
                        }
                        // exclude deactivated and myself user unless they should be shown
                        Iterator<User2> iterator = result.iterator();
                        while (iterator.hasNext()) {
                            User2 user = iterator.next();
                            if (!showDeactivated && user.isDisabled()) {
                                iterator.remove();
                                continue;
                            }
                            if (!showAvailableClients && user.isMyself2()) {
                                iterator.remove();
                                continue;
                            }
                            // Survivors are recorded by getId so that later relation and
                            // collaborator events can tell which entries are already shown.
                            // contactsById must exist here; fetchRelationContactsFromServer
                            // creates it before its first call.
                            contactsById.put(user.getId(), user);
                        }

                        ContactListPresenter.this.nextSequence = nextStartSequence;
                        ContactListPresenter.this.hasMore = hasMore;

                        if (view != null) {
                            view.setLoadingVisible(ContactListPresenter.this.hasMore);
                        }

                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Removes the contacts that are confirmed group members if withoutGroup is set, and passes
     * the result to the callback.
     *
     * @param contactList    The list that need to be filtered.
     * @param withoutGroup   Whether group members need to be excluded
     * @param callback       The callback.
     */
    private <T extends User2> void excludeGroupMembers(List<T> contactList, boolean withoutGroup, final Callback<List<T>> callback) {
        if (withoutGroup) {
            // Keyed by userId, so duplicate ids collapse to one lookup; contacts with an empty
            // userId are left out of the query.
            final Map<String, T> resultMap = new HashMap<>();
            for (final T contact : contactList) {
                String userId = contact.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    resultMap.put(userId, contact);
                }
            }

            contactCache.fetchMembersByIds(new ArrayList<>(resultMap.keySet()), new Callback<List<BizGroupMember>>() {
                @Override
                public void onSuccess(List<BizGroupMember> memberList) {
                    for (final BizGroupMember member : memberList) {
                        if (member.isConfirmed()) {
                            // Only confirmed memberships remove a contact; unconfirmed members
                            // stay in the result.
                            resultMap.remove(member.getUserId());
                        }
                    }

                    if (callback != null) {
                        List<T> result = new ArrayList<>();
                        // Rebuilt from the original list so order is kept. Contacts without a
                        // userId are always kept, and duplicates of a non-member id all survive.
                        // Example: [A(u1), B(empty id), C(u2)] with u2 confirmed gives [A, B].
                        for (final T contact : contactList) {
                            String userId = contact.getUserId();
                            if (TextUtils.isEmpty(userId) || resultMap.containsKey(userId)) {
                                result.add(contact);
                            }
                        }
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (callback != null) {
                        // When the lookup fails, the unfiltered list is passed to onSuccess, so
                        // the caller receives the same callback as on success.
                        callback.onSuccess(contactList);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(contactList);
            }
        }
    }

    // Searches the available clients, with or without a query
    abstract void searchAvailableClients(String query, boolean isSearch);

    @Override
    public void openChat(final String query, boolean exclude, final boolean isSearch, MemberScope scope, boolean fetchClients) {
        Log.d(TAG, "search: start keyword =" + query + " type = " + scope + " availableClients = " + fetchClients);
        contactType = scope;
        keyword = query;
        if (contactCache == null) {
            return;
        }
        // Zeroed so doSearch asks for results from sequence 0.
        nextSequence = 0;
        requestedSequence = 0;
        if (scope == MemberScope.EXTERNAL) {
            availableClientsOnly = fetchClients;
            if (view != null) {
                view.showLoading();
            }
            if (availableClientsOnly) {
                searchAvailableClients(query, isSearch);
            } else {
                boolean containCollaborators = !CoreManager.getInstance().getUserManager().getCurrentGroup().isRestrictedOrg();
                doSearch(scope, keyword, new DeactivatedContactFilter(), true, false, true, containCollaborators, exclude, isSearch);
            }
        } else {
            final boolean includeRelation = isTypeAll();
            final boolean includeCollaborator = shouldIncludeCollaborators();
            doSearch(scope, keyword, new RelationContactFilter(includeRelation), false, true, includeRelation, includeCollaborator, exclude, isSearch);
        }
    }

    /**
     * The KeywordSearchCallback captures the presenter's keyword and scope at request time, which
     * openChat has just set, so they match until another search starts. isSearch becomes
     * directResults and exclude becomes resultFlag.
     */
    private void doSearch(final MemberScope searchType, final String keyword, MemberManager.MemberFilter filter,
                          boolean searchName, boolean searchEmail, boolean includeRelation, boolean includeCollaborator,
                          boolean exclude, boolean isSearch) {
        if (view != null) {
            view.showLoading();
        }
        contactCache.filterMembers(keyword, filter, nextSequence, searchName, searchEmail, includeRelation, includeCollaborator, new KeywordSearchCallback(this.keyword, this.contactType, searchType, keyword, isSearch, exclude));
    }

    /**
     * Checks nine fields in a fixed order with StringUtils2.contains and returns on the first
     * match; here it decides whether a bot current user joins external search results.
     */
    protected static boolean matchesKeyword(String keyword, User2 user2) {
        if (StringUtils2.contains(user2.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils2.contains(user2.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils2.contains(user2.getDisplayName(), keyword)) {
            return true;
        }
        if (StringUtils2.contains(user2.getDisplayId(), keyword)) {
            return true;
        }
        if (StringUtils2.contains(user2.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils2.contains(user2.getTitle(), keyword)) {
            return true;
        }
        if (StringUtils2.contains(user2.getPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils2.contains(user2.getExtensionPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils2.contains(user2.getWorkPhoneNumber(), keyword)) {
            return true;
        }

        return false;
    }

    @Override
    public void cleanup() {
        if (contactsById != null) {
            contactsById.clear();
        }
        if (relationInteractor != null) {
            relationInteractor.cleanup();
            relationInteractor = null;
        }
        if (publicTeamInteractor != null) {
            publicTeamInteractor.cleanup();
            publicTeamInteractor = null;
        }
        if (contactCache != null) {
            contactCache.removeMemberListener(this);
            contactCache.removeBizMemberListener(this.collaboratorListener);
        }
        if (teamSubscriber != null) {
            teamSubscriber.unsubscribe();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public <T extends User2> void showBinders(final List<T> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        final int totalSize = data.size();
        // query presence in pages of 500 users
        for (int bizStart = 0; bizStart < totalSize; bizStart += 500) {
            // start and end are copied into finals so each callback logs its own chunk bounds.
            final int start = bizStart;
            final int end = Math.min(totalSize, start + 500);

            List<T> bizSub = data.subList(start, end);
            Log.d(TAG, "query presence pagination, {} - {}...", start, end);
            presenceManager.fetchPresence(bizSub, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "query presence pagination, {} - {} success", start, end);
                    if (view != null) {
                        view.showBinderList(data);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.d(TAG, "query presence pagination, {} - {} failed, errorCode={}, message={}",
                            start, end, errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void showEmptyState() {
        User2 user2 = MyProfileInteractorImpl.getInstance().getSettings();

        AclManager aclManager = CoreManager.getInstance().getBinderManager();
        if (user2.isInternal() && !user2.isOrgAdmin() && !aclManager.canDownload()) {
            fetchTeamsFromUser();
        } else {
            fetchTeamsFromOrg();
        }
    }

    private void fetchTeamsFromUser() {
        Log.d(TAG, "fetchTeamListFormUser");
        // setListener(null) runs only when the subscriber is first created; results arrive through
        // the subscribe callback.
        if (teamSubscriber == null) {
            teamSubscriber = new UserTeamsInteractorImpl();
            teamSubscriber.setListener(null);
        }

        teamSubscriber.subscribe(new Callback<Collection<UserTeam>>() {
            @Override
            public void onSuccess(Collection<UserTeam> teams) {
                Log.d(TAG, "fetchTeamListFormUser teams = {}", teams);
                splitTeams(teams);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribe errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Changes the given collection: ACD and SR teams are removed from it. Of the rest, type 10
     * goes to collabTeams and type 20 to managedTeams; teams of any other type stay in the
     * collection but appear in neither list.
     */
    private void splitTeams(Collection<UserTeam> teams) {
        List<UserTeam> collabTeams = new ArrayList<>();
        List<UserTeam> managedTeams = new ArrayList<>();
        Iterator<UserTeam> it = teams.iterator();
        while (it.hasNext()) {
            UserTeam team = it.next();
            if (!team.isAcdTeam() && !team.isSrTeam()) {
                if (team.getType() == 10) {
                    collabTeams.add(team);
                } else if (team.getType() == 20) {
                    managedTeams.add(team);
                }
            } else {
                it.remove();
            }
        }
        showTeams(collabTeams, managedTeams);
    }

    /**
     * Subclasses render the two lists built by splitTeams.
     */
    abstract void showTeams(List<UserTeam> collabTeams, List<UserTeam> managedTeams);

    /**
     * Adds this as a listener before fetching, so later team changes reach onAdded, onRemoved and
     * onUpdated2. The whole method is skipped before initialize and after cleanup, when the
     * interactor is null.
     */
    private void fetchTeamsFromOrg() {
        Log.d(TAG, "fetchTeamListFormOrg");
        if (publicTeamInteractor != null) {
            publicTeamInteractor.addListener(this);
            publicTeamInteractor.getGroups(new Callback<Collection<UserTeam>>() {
                @Override
                public void onSuccess(Collection<UserTeam> teams) {
                    Log.d(TAG, "subscribePublicTeam teams = {}", teams);
                    splitTeams(teams);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "subscribePublicTeam errorCode={},message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> changes) {
        Log.i(TAG, "PresenceData: " + changes);
        if (mIsSearchModel) {
            if (view != null) {
                view.showPresence(changes);
            }
            return;
        }

        List<User2> data = new ArrayList<>();
        if (contactsById != null) {
            data.addAll(contactsById.values());
        }

        if (loadedContacts != null) {
            data.addAll(loadedContacts);
        }

        // Every user whose userId matches a change gets that status as rank and is removed from
        // the working copy, so a later change for the same id in the same batch finds nothing.
        // With changes [u1→a, u1→b], u1 ends with a. Removal affects only the copy, not the stored
        // collections.
        for (final PresenceInteractor.PresenceData presence : changes) {
            for (Iterator<User2> it = data.iterator(); it.hasNext(); ) {
                User2 user2 = it.next();
                if (!presence.userId.equals(user2.getUserId())) {
                    continue;
                }
                user2.setRank(presence.status);
                it.remove();
            }
        }
        if (view != null) {
            // The view is called with null rather than with the updated users.
            view.showBinderList(null);
        }
    }

    @Override
    public void onCreated(Collection<UserRelation> contacts) {
        Log.d(TAG, "UserRelation onCreated: {}", contacts);
        List<UserRelation> addList = new ArrayList<>();
        if (contacts != null) {
            for (final UserRelation user : contacts) {
                if (user.isDisabled()) {
                    continue;
                }
                addList.add(user);
                if (contactsById != null) {
                    contactsById.put(user.getId(), user);
                }
            }
        }
        // The view appends them only on the plain external list, outside search and
        // available-clients-only mode; contactsById is updated in every mode.
        if (view != null && contactType == MemberScope.EXTERNAL && !mIsSearchModel && !availableClientsOnly) {
            view.showItemsWithFlag(addList, true);
        }
    }

    @Override
    public void onItemsLoaded(Collection<UserRelation> items) {

    }

    @Override
    public void onUpdated(Collection<UserRelation> contacts) {
        Log.d(TAG, "UserRelation onUpdated: {}", contacts);
        List<UserRelation> deleteList = new ArrayList<>();
        List<UserRelation> addList = new ArrayList<>();
        if (contacts != null) {
            for (final UserRelation user : contacts) {
                if (user.isDisabled()) {
                    if (!showDeactivated && contactsById != null && contactsById.containsKey(user.getId())) {
                        deleteList.add(user);
                        contactsById.remove(user.getId());
                    }
                    continue;
                }
                if (contactsById != null && !contactsById.containsKey(user.getId())) {
                    addList.add(user);
                    contactsById.put(user.getId(), user);
                }
            }
        }
        if (view != null && contactType == MemberScope.EXTERNAL && !mIsSearchModel && !availableClientsOnly) {
            view.showFilteredItems(deleteList);
            view.showItemsWithFlag(addList, true);
        }
    }

    @Override
    public void onDeleted(Collection<UserRelation> contacts) {
        Log.d(TAG, "UserRelation onDeleted: {}", contacts);
        if (contacts != null) {
            for (final UserRelation user : contacts) {
                if (contactsById != null) {
                    contactsById.remove(user.getId());
                }
            }
        }
        if (view != null && !availableClientsOnly) {
            ArrayList<UserRelation> relations = new ArrayList<>(contacts);
            view.showFilteredItems(relations);
        }
    }

    @Override
    public void onAdded(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsDeleted teams = {}", teams);
        for (UserTeam team : teams) {
            team.setLoaded(true);
        }
    }

    @Override
    public void onRemoved(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsUpdated teams = {}", teams);
    }

    @Override
    public void onUpdated2(Collection<UserTeam> teams) {
        Log.d(TAG, "onTeamsCreated teams = {}", teams);
    }

    @Subscribe
    public void onSubscribeEvent(ActionResult actionResult) {
        if (actionResult.getCode() == 205) {
            Bundle extras = actionResult.getExtras();
            if (extras != null) {
                String arg = extras.getString("extra_arg_contacts_key");
                if (publicTeamInteractor != null) {
                    Callback<BizGroupMember> callback = new Callback<BizGroupMember>() {
                        @Override
                        public void onSuccess(BizGroupMember groupMember) {
                            if (view != null) {
                                view.showItem(groupMember);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.d(TAG, "errorCode=" + errorCode + ",message=" + errorMessage);
                        }
                    };
                    if (extras.getBoolean("extra_arg_is_email")) {
                        publicTeamInteractor.getGroupMember(arg, callback);
                    } else {
                        publicTeamInteractor.findGroupMember(arg, callback);
                    }
                }
            }
        }
    }

    @Override
    public void showMessage(String keyword, boolean isSearch) {
        // If no more contacts or already requested by current sequence, no need to query again
        if (!hasMore || requestedSequence == nextSequence) {
            if (view != null) {
                view.setLoadingVisible(false);
            }
            return;
        }

        requestedSequence = nextSequence;
        Log.d(TAG, "loadSearchNextPage: start keyword = " + keyword);
        this.keyword = keyword;
        boolean includeRelation;
        boolean includeCollaborator;
        boolean searchName;
        boolean searchEmail;
        MemberManager.MemberFilter filter = null;
        if (contactType == MemberScope.EXTERNAL) {
            includeRelation = true;
            includeCollaborator = !CoreManager.getInstance().getUserManager().getCurrentGroup().isRestrictedOrg();
            searchName = true;
            searchEmail = false;
        } else {
            includeRelation = isTypeAll();
            includeCollaborator = shouldIncludeCollaborators();
            searchName = false;
            searchEmail = true;
            filter = new RelationContactFilter(includeRelation);
        }
        Log.d(TAG, "loadSearchNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        contactCache.filterMembers(keyword, filter, nextSequence, searchName, searchEmail, includeRelation, includeCollaborator, new BaseCallbackHolder(keyword, contactType) {
            @Override
            public void onMembers(List<User2> users, boolean hasMore, long nextStartSequence) {
                Log.d(TAG, "loadSearchNextPage: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);
                // Replies are dropped once search mode has been left, or when the keyword or scope
                // has changed since the request.
                if (!mIsSearchModel) {
                    Log.d(TAG, "loadSearchNextPage : mIsSearchModel" + mIsSearchModel);
                    if (view != null) {
                        view.hideLoading();
                    }
                    return;
                }
                if (!TextUtils.equals(ContactListPresenter.this.keyword, this.name) || ContactListPresenter.this.contactType != this.item) {
                    Log.d(TAG, "loadSearchNextPage : mKeyword + " + ContactListPresenter.this.keyword + " mCurrentType = " + ContactListPresenter.this.contactType);
                    if (view != null) {
                        view.hideLoading();
                    }
                    return;
                }
                if (!users.isEmpty()) {
                    if (view != null) {
                        // Results are appended; the flag is true only for external scope with
                        // available clients shown.
                        view.showItemsWithFlag(users, contactType == MemberScope.EXTERNAL && showAvailableClients);
                    }
                }
                ContactListPresenter.this.nextSequence = nextStartSequence;
                ContactListPresenter.this.hasMore = hasMore;
                if (view != null) {
                    view.setLoadingVisible(ContactListPresenter.this.hasMore);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "search errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Fetch user relation contacts
     *
     * @param excludeGroup Whether group members need to be excluded
     */
    public void fetchRelationContactsFromServer(boolean excludeGroup, final Callback<List<User2>> callback) {
        Log.d(TAG, "fetchRelationContacts2()");
        if (contactCache == null) {
            return;
        }

        if (view != null) {
            view.showLoading();
        }
        if (this.contactsById == null) {
            this.contactsById = new HashMap<>();
        }
        this.contactsById.clear();
        retrieveClientsBySequence(0, excludeGroup, callback);
    }

    /**
     * Callback for the first page of a search. It holds the scope and keyword of the request; when
     * directResults is set, hits are shown as they are, otherwise group members whose names match
     * are merged in first.
     */
    private class KeywordSearchCallback extends BaseCallbackHolder {
        final MemberScope searchType;
        final String searchKeyword;
        final boolean directResults;
        final boolean resultFlag;

        KeywordSearchCallback(String keyword, MemberScope currentType,
                              final MemberScope searchType, final String searchKeyword,
                              final boolean directResults, boolean resultFlag) {
            super(keyword, currentType);
            this.searchType = searchType;
            this.searchKeyword = searchKeyword;
            this.directResults = directResults;
            this.resultFlag = resultFlag;
        }

        @Override
        public void onMembers(List<User2> users, boolean hasMore, long nextStartSequence) {
            if (!mIsSearchModel) {
                Log.d(TAG, "searchByKeyword : mIsSearchModel" + mIsSearchModel);
                if (view != null) {
                    view.hideLoading();
                }
                return;
            }
            if (!TextUtils.equals(ContactListPresenter.this.keyword, this.name) || ContactListPresenter.this.contactType != this.item) {
                Log.d(TAG, "searchByKeyword : mKeyword + " + ContactListPresenter.this.keyword + " mCurrentType = " + ContactListPresenter.this.contactType);
                if (view != null) {
                    view.hideLoading();
                }
                return;
            }

            // External searches add a bot current user if it matches the keyword and available
            // clients are shown, and the whole list is sorted by name when the current user is a
            // bot.
            if (searchType == MemberScope.EXTERNAL) {
                User2 user2 = MyProfileInteractorImpl.getInstance().getSettings();
                if (showAvailableClients && user2.isBot() && matchesKeyword(searchKeyword, user2)) {
                    users.add(user2);
                }

                if (user2.isBot()) {
                    users = sortByName(users);
                }
            }

            final List<User2> list = users;
            final long sequence = nextStartSequence;
            final boolean has = hasMore;
            if (directResults) {
                applyResults(list, sequence, has, searchKeyword, resultFlag);
            } else {
                // Loads all group members and filters them locally by name in
                // MemberFilterCallback.
                MyProfileInteractorImpl.getInstance().loadGroupMembers(new MemberFilterCallback(list, sequence, has));
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (view != null) {
                view.showError(errorCode, errorMessage);
            }
        }

        /**
         * The raw List type lets BizGroupMember entries be added to the search hits.
         */
        class MemberFilterCallback implements Callback<List<BizGroupMember>> {
            final List list;
            final boolean hasMore;
            final long sequence;

            MemberFilterCallback(List list, long sequence, boolean hasMore) {
                this.list = list;
                this.sequence = sequence;
                this.hasMore = hasMore;
            }

            @Override
            public void onSuccess(List<BizGroupMember> result) {
                for (BizGroupMember member : result) {
                    // A member's name from ActorNames.getNameOrEmpty is matched against the search
                    // keyword, and matches are appended after the search hits.
                    if (StringUtils2.contains(ActorNames.getNameOrEmpty(member), searchKeyword)) {
                        list.add(member);
                    }
                }
                applyResults(list, sequence, hasMore, searchKeyword, resultFlag);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // If group members fail to load, only the search hits are shown.
                applyResults(list, sequence, hasMore, searchKeyword, resultFlag);
            }
        }
    }

    /**
     * Replaces the whole view list instead of appending, then stores the reply's paging state;
     * searches use this for their first page.
     */
    final void applyResults(List<User2> list, long sequence, boolean hasMore, String keyword, boolean resultFlag) {
        if (view != null) {
            view.hideLoading();
            view.setListItems(list);
        }

        nextSequence = sequence;
        this.hasMore = hasMore;
        if (view != null) {
            view.setLoadingVisible(this.hasMore);
        }
    }

    /**
     * Pairs a contact with its sort key so the key is built once per contact, not on every
     * comparison.
     */
    public static class SortableContact<T extends User2> {
        T contact;
        String sortName;

        SortableContact(T contact) {
            this.contact = contact;
            this.sortName = buildSortName(contact);
        }

        /**
         * Fallback chain for the key: first and last name, then first name alone, then getName,
         * then email, then an empty string. First name "Ana" with an empty last name gives "Ana";
         * an empty first name with name "Bo" gives "Bo".
         */
        public static String buildSortName(User2 contact) {
            String firstName = contact.getFirstName();
            if (!TextUtils.isEmpty(firstName)) {
                String lastName = contact.getLastName();
                if (TextUtils.isEmpty(lastName)) {
                    return firstName;
                }
                return firstName + " " + lastName;
            }

            String name = contact.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }

            String email = contact.getEmail();
            if (!TextUtils.isEmpty(email)) {
                return email;
            }
            return "";
        }
    }

    /**
     * Returns a new list and leaves the input unchanged. Collections.sort is stable, so equal keys
     * keep their input order, and contacts whose key is empty come first.
     */
    protected static <T extends User2> List<T> sortByName(Collection<T> list) {
        List<SortableContact<T>> sortableList = new ArrayList<>(list.size());
        for (final T contact : list) {
            sortableList.add(new SortableContact<>(contact));
        }

        Collections.sort(sortableList, (o1, o2) -> ContactListPresenter.compareByName(o1, o2));

        List<T> result = new ArrayList<>(list.size());
        for (final SortableContact<T> con : sortableList) {
            result.add(con.contact);
        }
        return result;
    }

    /**
     * Case-insensitive, so "bo" and "Bo" compare equal and keep their input order.
     */
    private static int compareByName(SortableContact a, SortableContact b) {
        return a.sortName.compareToIgnoreCase(b.sortName);
    }

    /**
     * Applies to collaborator entries the same add, update and delete rules as the relation
     * handlers above; cleanup removes it through removeBizMemberListener.
     */
    RepositoryListener<ResourceEntry> collaboratorListener = new RepositoryListener<ResourceEntry>() {
        @Override
        public void onDeleted(Collection<ResourceEntry> contacts) {
            Log.d(TAG, "Collaborators onDeleted: {}", contacts);
            if (contacts != null) {
                for (ResourceEntry contact : contacts) {
                    if (contactsById != null) {
                        contactsById.remove(contact.getId());
                    }
                }
            }
            // Deletions reach the view in any scope or search mode; only available-clients-only
            // mode blocks them.
            if (view != null && !availableClientsOnly) {
                ArrayList<ResourceEntry> relations = new ArrayList<>(contacts);
                view.showFilteredItems(relations);
            }
        }

        @Override
        public void onItemsLoaded(Collection<ResourceEntry> items) {

        }

        @Override
        public void onCreated(Collection<ResourceEntry> collaborators) {
            Log.d(TAG, "Collaborators onCreated: {}", collaborators);
            // Creation is handed to the main-thread handler, so these additions run on the main
            // thread, while the other handlers run on the calling thread.
            AppExecutors.mainHandler().post(() -> processCreated(collaborators));
        }

        private void processCreated(Collection<ResourceEntry> collaborators) {
            Log.d(TAG, "Collaborators 2 onCreated: {}", collaborators);
            List<ResourceEntry> addList = new ArrayList<>();
            if (collaborators != null) {
                for (final ResourceEntry entry : collaborators) {
                    if (entry.isDisabled()) {
                        continue;
                    }
                    addList.add(entry);
                    if (contactsById != null) {
                        contactsById.put(entry.getId(), entry);
                    }
                }
            }

            if (view != null && contactType == MemberScope.EXTERNAL && !mIsSearchModel && !availableClientsOnly) {
                view.showItemsWithFlag(addList, true);
            }
        }

        @Override
        public void onUpdated(Collection<ResourceEntry> collaborators) {
            // Same comparison as the relation onUpdated: newly deactivated known entries are
            // removed unless shown, unknown active ones are added, and known active ones are
            // ignored.
            Log.d(TAG, "Collaborators onUpdated: {}", collaborators);
            List<ResourceEntry> deleteList = new ArrayList<>();
            List<ResourceEntry> addList = new ArrayList<>();
            if (collaborators != null) {
                for (final ResourceEntry entry : collaborators) {
                    if (entry.isDisabled()) {
                        if (!showDeactivated && contactsById != null && contactsById.containsKey(entry.getId())) {
                            deleteList.add(entry);
                            contactsById.remove(entry.getId());
                        }
                        continue;
                    }
                    if (contactsById != null && !contactsById.containsKey(entry.getId())) {
                        addList.add(entry);
                        contactsById.put(entry.getId(), entry);
                    }
                }
            }
            if (view != null && contactType == MemberScope.EXTERNAL && !mIsSearchModel && !availableClientsOnly) {
                view.showFilteredItems(deleteList);
                view.showItemsWithFlag(addList, true);
            }
        }
    };

}
