/*
 * Keeps the member screen's list of pending invitations current by merging two feeds into one
 * shared HashSet of MemberItem. Binder changes arrive on this object as a RepositoryListener, and
 * user-relation changes arrive on the inner relationListener. Adds and removals depend on
 * MemberItem equality. refreshView reports the set size to countView and sends a sorted copy to
 * the view. initialize must run before selection actions work, attachView registers both listeners
 * and onItemsLoaded rebuilds the set. detachView removes both listeners, while cleanup removes the
 * binder listener, drops the view and disposes the interactor.
 */
package app.members;

import android.text.TextUtils;

import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.MemberManager;
import app.feed.RelationManager;
import app.feed.RepositoryListener;
import app.livechat.MEPClientDelegate;
import app.resources.ChatCallbacks;
import app.resources.MepClient;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PendingInvitesPresenter implements MemberPresenter, RepositoryListener<UserBinder> {
    private static final String TAG = "PendingInvitesPresenter";
    /**
     * Used in findEligibleRelation to check that a relation exists for a member's user id.
     */
    private final RelationManager binderCache = CoreManager.getInstance().getSyncStatus();
    /**
     * Delivers binder events to this presenter and answers queryBindersById lookups keyed by user
     * id.
     */
    private final ConversationManager binderRepository = CoreManager.getInstance().getSessionManager();
    /**
     * Delivers relation events to relationListener and supplies the full relation list read in
     * onItemsLoaded.
     */
    private final MemberManager relationRepository = CoreManager.getInstance().getSyncManager();
    /**
     * Removals build a fresh MemberItem and rely on equals matching the stored one. HashSet.add
     * keeps an existing equal item rather than replacing it.
     */
    private final Set<MemberItem> items = new HashSet<>();
    private MemberView view;
    private MemberCallback countView;
    /**
     * Created in initialize and nulled in cleanup. While it is null, onMemberSelected does nothing
     * and findRelation returns null.
     */
    private UserRelationInteractorImpl inviteInteractor;

    private final RepositoryListener<UserRelation> relationListener = new RepositoryListener<UserRelation>() {
        @Override
        public void onItemsLoaded(Collection<UserRelation> relationList) {
        }

        @Override
        public void onUpdated(Collection<UserRelation> relationList) {
            // Splits the batch into relations that still pass isPendingInvite, which are re-added,
            // and all others, which are removed. Pending ones are keyed by user id, so two
            // relations for the same user in one batch leave only the later one.
            Log.d(TAG, "onUpdated(), relationList={}", relationList);
            Map<String, UserRelation> pendingInvites = new HashMap<String, UserRelation>();

            if (!relationList.isEmpty()) {
                for (Iterator it = relationList.iterator(); it.hasNext(); ) {
                    UserRelation r = (UserRelation) it.next();
                    if (isPendingInvite(r)) {
                        pendingInvites.put(r.getUserId(), r);
                    } else {
                        MemberItem item = new MemberItem(r);
                        items.remove(item);
                    }
                }
            }
            // The view is refreshed for any non-empty batch, so removals alone also trigger a
            // refresh.
            if (pendingInvites.size() > 0) {
                // Does one batch lookup for every pending user id. Each id then takes its first
                // active type-0 binder to fill in user info. With no match, the item shows
                // relation data only.
                Map<String, Collection<UserBinder>> binderMap = binderRepository.queryBindersById(pendingInvites.keySet());
                for (Iterator it = pendingInvites.keySet().iterator(); it.hasNext(); ) {
                    String relationId = (String) it.next();
                    UserRelation relation = pendingInvites.get(relationId);
                    Collection<UserBinder> binders = binderMap.get(relationId);
                    UserBinder unbound = pickUnboundBinder(binders);

                    MemberItem newItem = new MemberItem(relation);
                    if (unbound != null) {
                        newItem.setUserInfo(RelationManager.findPrimaryMemberOf(unbound));
                    }
                    items.add(newItem);
                }
            }
            if (!relationList.isEmpty()) {
                refreshView();
            }
        }

        @Override
        public void onCreated(Collection<UserRelation> relationList) {
            // Unlike onUpdated, this handler never removes items, and it refreshes only when at
            // least one pending relation was added.
            Log.d(TAG, "onCreated(), relationList={}", relationList);
            Map<String, UserRelation> pendingInvites = new HashMap<String, UserRelation>();

            if (!relationList.isEmpty()) {
                for (Iterator it = relationList.iterator(); it.hasNext(); ) {
                    UserRelation r = (UserRelation) it.next();
                    if (isPendingInvite(r)) {
                        pendingInvites.put(r.getUserId(), r);
                    }
                }
            }
            if (pendingInvites.size() > 0) {
                Map<String, Collection<UserBinder>> binderMap = binderRepository.queryBindersById(pendingInvites.keySet());
                for (Iterator it = pendingInvites.keySet().iterator(); it.hasNext(); ) {
                    String relationId = (String) it.next();
                    UserRelation relation = pendingInvites.get(relationId);
                    Collection<UserBinder> binders = binderMap.get(relationId);
                    UserBinder unbound = pickUnboundBinder(binders);

                    MemberItem newItem = new MemberItem(relation);
                    if (unbound != null) {
                        newItem.setUserInfo(RelationManager.findPrimaryMemberOf(unbound));
                    }
                    items.add(newItem);
                }
                refreshView();
            }
        }

        @Override
        public void onDeleted(Collection<UserRelation> relationList) {
            // Removes items only for relations in the batch that pass isPendingInvite, and
            // refreshes for any non-empty batch.
            Log.d(TAG, "onDeleted(), relationList={}", relationList);
            if (!relationList.isEmpty()) {
                for (Iterator it = relationList.iterator(); it.hasNext(); ) {
                    UserRelation r = (UserRelation) it.next();
                    if (isPendingInvite(r)) {
                        MemberItem item = new MemberItem(r);
                        items.remove(item);
                    }
                }
                refreshView();
            }
        }
    };
    private final Comparator<MemberItem> itemComparator = (m1, m2) -> {
        return compareItems(m1, m2);
    };

    /**
     * Hides progress and refreshes on both success and error; only success hands the fetched
     * members to the view. The view is checked again inside the callbacks because cleanup may have
     * nulled it before the fetch returns.
     */
    private void loadGroupMembers(List<String> relationIdList) {
        if (view != null) {
            view.showProgress();
        }
        CoreManager.getInstance().getSyncManager().fetchMembersByIds(relationIdList, new com.belrazo.binder.model.interactor.Callback<List<BizGroupMember>>() {
            @Override
            public void onSuccess(List<BizGroupMember> members) {
                if (view != null) {
                    view.hideProgress();
                    view.showGroupMembers(members);
                }
                refreshView();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
                refreshView();
            }
        });
    }

    // pending: not deleted and invitation status 0 or 100
    private boolean isPendingInvite(UserRelation r) {
        // A null relation counts as not pending. For example, status 100 and not deleted gives
        // true, while status 0 but deleted gives false.
        boolean ret = false;
        if (r != null) {
            if (!r.isDeleted()) {
                if (r.getRelationStatus() == 0 || r.getRelationStatus() == 100) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Returns null unless the interactor is initialized and the binder is non-null. Binder type 0
     * resolves through the sync-status relation lookup, and every other type resolves to the
     * binder's primary member.
     */
    private User2 findRelation(UserBinder binder) {
        User2 relation = null;
        if (inviteInteractor != null && binder != null) {
            if (binder.getBinderType() == 0) {
                relation = CoreManager.getInstance().getSyncStatus().findRelationOf(binder);
            } else {
                relation = RelationManager.findPrimaryMemberOf(binder);
            }
        }
        return relation;
    }

    /**
     * Returns the first binder in iteration order that is type 0 and not inactive. For example, an
     * inactive type-0 binder followed by an active one yields the second. A null collection or no
     * match gives null.
     */
    private UserBinder pickUnboundBinder(Collection<UserBinder> binders) {
        UserBinder unbound = null;
        if (binders != null) {
            Iterator<UserBinder> binderIterator = binders.iterator();
            while (binderIterator.hasNext()) {
                UserBinder item = binderIterator.next();

                if (item.getBinderType() == 0
                        && item.isInactive() == false) {
                    unbound = item;
                    break;
                }
            }
        }
        return unbound;
    }

    /**
     * The count is reported even with no view attached. Sorting a copy leaves the set itself
     * unordered.
     */
    private void refreshView() {
        if (countView != null) {
            countView.onResult(items.size());
        }

        if (view != null) {
            List<MemberItem> memberList = new ArrayList<MemberItem>(items);
            Collections.sort(memberList, itemComparator);
            view.showMembers(memberList);
        }
    }

    private void setItemResending(MemberItem item, boolean resending) {
        if (view != null) {
            view.setMemberSelected(item, resending);
        }
    }

    /**
     * Success marks the item selected. Failure clears the mark and shows an action dialog for the
     * error code.
     */
    private void resendInvite(final MemberItem item, UserRelation relation) {
        inviteInteractor.resendInvitation(relation, true, false, false, new com.belrazo.binder.model.interactor.Callback<String>() {
            @Override
            public void onSuccess(String inviteID) {
                setItemResending(item, true);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.setMemberSelected(item, false);
                    view.showActionDialog(errorCode, item);
                }
            }
        });
    }

    /**
     * Returns the primary member only if every filter passes: the binder is active and has a
     * channel type, the member exists, is not disabled and has non-zero status, and binderCache
     * holds a relation for its user id.
     */
    private BoardUser findEligibleRelation(UserBinder binder) {
        if (binder.isInactive()) {
            return null;
        }
        if (!BinderUtil.hasChannelType(binder)) {
            return null;
        }

        BoardUser relation = RelationManager.findPrimaryMemberOf(binder);
        if (relation == null || relation.isDisabled() || relation.getStatus() == 0) {
            return null;
        }

        UserRelation userRelation = binderCache.getRelation(relation.getUserId());
        if (userRelation == null) {
            return null;
        }

        return relation;
    }

    /**
     * Sorts in descending order of sort key. For keys 5 and 3, compare(5, 3) gives -1, so 5 comes
     * first. A null on either side compares as equal.
     */
    private static int compareItems(MemberItem m1, MemberItem m2) {
        if (m1 != null && m2 != null) {
            if (m1.getSortKey() == m2.getSortKey()) {
                return 0;
            }
            return m1.getSortKey() < m2.getSortKey() ? 1 : -1;
        }
        return 0;
    }

    /**
     * Adds an item for every eligible binder, and appends to relationIdList the user id of each
     * relation with status 0. That list decides in onItemsLoaded whether group members are
     * fetched.
     */
    private void collectItems(Collection<UserBinder> bindings, List<String> relationIdList) {
        for (Iterator it = bindings.iterator(); it.hasNext(); ) {
            UserBinder binder = (UserBinder) it.next();
            BoardUser user = findEligibleRelation(binder);
            if (user != null) {
                items.add(new MemberItem(binder, user));
                UserRelation relation = CoreManager.getInstance().getSyncStatus().findRelationOf(binder);
                if (BinderUtil.hasChannelType(binder) && relation != null) {

                    int invite_status = relation.getRelationStatus();
                    if (invite_status == 0) {
                        relationIdList.add(relation.getUserId());
                    }
                }
            }
        }
    }

    @Override
    public void detachView() {
        binderRepository.removeDirectListener(this);
        relationRepository.removeMemberListener(relationListener);
    }

    @Override
    public void onDeleted(Collection<UserBinder> bindings) {
        for (Iterator it = bindings.iterator(); it.hasNext(); ) {
            UserBinder chat = (UserBinder) it.next();
            // The member is passed as null, so removal depends on MemberItem equality not
            // involving the user.
            this.items.remove(new MemberItem(chat, null));
        }
        this.refreshView();
    }

    public boolean isInviteEnabled() {
        // Reads the current group's flag on every call, so an admin change takes effect on the
        // next selection.
        return CoreManager.getInstance().getUserManager().getCurrentGroup().isDirectInvitationEnabled();
    }

    @Override
    public void onCreated(Collection<UserBinder> bindings) {
        // Only binders that pass findEligibleRelation are added, but the view is refreshed even
        // when none qualify.
        for (Iterator it = bindings.iterator(); it.hasNext(); ) {
            UserBinder chat = (UserBinder) it.next();
            BoardUser user = this.findEligibleRelation(chat);
            if (user != null) {
                this.items.add(new MemberItem(chat, user));
            }
        }
        this.refreshView();
    }

    @Override
    public void onMemberSelected(MemberItem item) {
        // Nothing happens before initialize or after cleanup.
        if (inviteInteractor == null) {
            return;
        }
        UserRelation relation = item.getRelation();
        UserBinder binder = item.getUserBinder();
        if (relation != null) {
            // The relation branch resends only when direct invitation is disabled and the relation
            // has an email. Otherwise it opens the relation's details.
            if (!isInviteEnabled() && !TextUtils.isEmpty(relation.getEmail())) {
                resendInvite(item, relation);
            } else {
                if (view != null) {
                    view.showRelationDetail(relation);
                }
            }
        } else if (binder != null) {
            // The binder branch needs the item's user info. Without it, the item is unmarked and
            // no request is sent.
            BoardUser user = item.getUserInfo();
            if (user == null) {
                setItemResending(item, false);
                return;
            }
            inviteInteractor.createSocialConnectionWithResend(user.getUserId(), user.getEmail(), user.getPhoneNumber(), binder.getBinderType(),
                    new com.belrazo.binder.model.interactor.Callback<Void>() {

                        @Override
                        public void onSuccess(Void inviteID) {
                            setItemResending(item, true);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.setMemberSelected(item, false);
                                view.showActionDialog(errorCode, item);
                            }
                        }
                    });
        }
    }

    @Override
    public void cleanup() {
        this.view = null;
        this.binderRepository.removeDirectListener(this);
        if (inviteInteractor != null) {
            inviteInteractor.cleanup();
            this.inviteInteractor = null;
        }
    }

    @Override
    public void initialize(MemberCallback countView) {
        this.countView = countView;
        this.inviteInteractor = new UserRelationInteractorImpl();
        this.inviteInteractor.init(SdkManager.getSdk(), null);
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> bindings) {
        // Fully rebuilds the set: eligible binders first, then every pending relation read
        // straight from relationRepository.
        this.items.clear();
        List<String> relationIdList = new ArrayList<String>();
        collectItems(bindings, relationIdList);

        List<UserRelation> relations = relationRepository.getMemberList();
        Map<String, UserRelation> pendingInvites = new HashMap<String, UserRelation>();

        if (!relations.isEmpty()) {
            for (Iterator it = relations.iterator(); it.hasNext(); ) {
                UserRelation r = (UserRelation) it.next();
                if (isPendingInvite(r)) {
                    pendingInvites.put(r.getUserId(), r);
                }
            }
        }

        // This lookup runs even when there are no pending relations, in which case the loop below
        // adds nothing.
        Map<String, Collection<UserBinder>> binderMap = this.binderRepository.queryBindersById(pendingInvites.keySet());
        for (Iterator it = pendingInvites.keySet().iterator(); it.hasNext(); ) {
            String relationId = (String) it.next();
            UserRelation relation = pendingInvites.get(relationId);
            Collection<UserBinder> binders = binderMap.get(relationId);
            UserBinder unbound = pickUnboundBinder(binders);
            MemberItem newItem = new MemberItem(relation);
            if (unbound != null) {
                newItem.setUserInfo(RelationManager.findPrimaryMemberOf(unbound));
            }
            items.add(newItem);
        }

        // When status-0 user ids were collected, the refresh happens inside loadGroupMembers'
        // callbacks instead of here.
        if (relationIdList.isEmpty()) {
            refreshView();
        } else {
            loadGroupMembers(relationIdList);
        }
    }

    @Override
    public void onUpdated(Collection<UserBinder> bindings) {
        // Each binder is re-checked: eligible ones are added and ineligible ones removed, so an
        // item drops out once its binder becomes inactive or its member is disabled.
        for (Iterator it = bindings.iterator(); it.hasNext(); ) {
            UserBinder chat = (UserBinder) it.next();
            BoardUser user = this.findEligibleRelation(chat);
            MemberItem item = new MemberItem(chat, user);
            if (user != null) {
                this.items.add(item);
            } else {
                this.items.remove(item);
            }
        }
        this.refreshView();
    }

    @Override
    public void attachView(MemberView view) {
        // Registers both listeners. detachView removes the same two.
        this.view = view;
        this.binderRepository.addDirectListener(this);
        this.relationRepository.addMemberListener(this.relationListener);
    }

    /**
     * Hands the resend to the host's listener instead of the built-in flow. Returns true only when
     * that listener exists, the item has a binder and findRelation resolves a relation, which also
     * needs the interactor. The client delegate is cast to MEPClientDelegate, so a delegate of
     * another type raises ClassCastException.
     */
    @Override
    public boolean interceptSelection(MemberItem item) {
        boolean intercepted = false;
        ChatCallbacks.UnreadCountListener resendInvitationListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getResendInvitationListener();
        UserBinder binder = item.getUserBinder();
        if (resendInvitationListener != null && binder != null) {
            User2 relation = this.findRelation(binder);
            if (relation != null) {
                // The binder is wrapped in ChatImpl and then ChatWrapper so the listener receives
                // a chat object together with the relation's sequence.
                ChatImpl fakeChat = new ChatImpl(binder);
                Log.i(TAG, "click resend button: notify callback, chat={}, relationID={}", fakeChat, relation.getSequence());
                intercepted = true;
                resendInvitationListener.onUnreadCountChanged(new ChatWrapper(fakeChat), relation.getSequence());
            }
        }
        return intercepted;
    }
}
