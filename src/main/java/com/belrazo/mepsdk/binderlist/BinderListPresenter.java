package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.RelationInteractor;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.call.Call;
import app.livechat.MEPClientDelegate;
import app.callback.ResultCallback;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.MemberManager;
import app.feed.PresenceManager;
import app.feed.RepositoryListener;
import binder.members.MemberInviter;
import app.resources.ChatCallbacks.UserAddedListener;
import app.resources.ChatCallbacks.UserRemovedListener;
import app.resources.FeatureFlags;
import app.resources.MepClient;
import app.call2.CallManager2;

/**
 * Presenter for the member list. It merges user relations, direct binders and peer binders into
 * MemberItems, sorts them and hands the result to the view after every repository change.
 */
public class BinderListPresenter implements MemberListPresenter, RepositoryListener<UserBinder>,
        PresenceManager.BatchStatusListener {
    static final String TAG = "G";

    MemberListView view;

    private List<MemberItem> items;
    private PresenceManager presenceService;
    private MemberManager relationRepo;
    private ConversationManager binderRepo;

    private RelationInteractor relationInteractor;
    private UserRelationInteractorImpl binderQueryInteractor;
    private boolean filterEnabled = false;
    private final RepositoryListener<UserRelation> relationListener = new RepositoryListener<UserRelation>() {
        @Override
        public void onDeleted(Collection<UserRelation> items) {
            refreshItems();
        }

        @Override
        public void onCreated(Collection<UserRelation> items) {
            refreshItems();
        }

        @Override
        public void onItemsLoaded(Collection<UserRelation> items) {

        }

        @Override
        public void onUpdated(Collection<UserRelation> items) {
            refreshItems();
        }
    };

    /**
     * Sort order: blocked binders go last, then newest sortTime first, then ascending relation
     * order number. If the times tie and either item has no role, the result is 0.
     */
    private final Comparator<MemberItem> sortComparator = new Comparator<MemberItem>() {
        @Override
        public int compare(MemberItem lhs, MemberItem rhs) {
            UserBinder lhsBinder = lhs.getBinder();
            UserBinder rhsBinder = rhs.getBinder();
            boolean lhsBlocked = lhsBinder != null ? BinderUtil.isBlockedBinder(lhsBinder) : false;
            boolean rhsBlocked = rhsBinder != null ? BinderUtil.isBlockedBinder(rhsBinder) : false;

            // blocked user binder is always listed at the end
            if (lhsBlocked && !rhsBlocked) {
                return 1;
            } else if (!lhsBlocked && rhsBlocked) {
                return -1;
            }

            // Newest first, e.g. a time of 200 against 100 returns -1, so the 200 item is listed
            // above the 100 item.
            long lhsSortTime = sortTime(lhs);
            long rhsSortTime = sortTime(rhs);
            if (lhsSortTime < rhsSortTime) {
                return 1;
            } else if (lhsSortTime > rhsSortTime) {
                return -1;
            }


            UserRelation lhsUserRelation = lhs.getRole();
            UserRelation rhsUserRelation = rhs.getRole();
            if (lhsUserRelation != null && rhsUserRelation != null) {
                int lhsIndex = lhsUserRelation.getOrderNumber();
                int rhsIndex = rhsUserRelation.getOrderNumber();
                if (lhsIndex > rhsIndex) {
                    return 1;
                } else if (lhsIndex < rhsIndex) {
                    return -1;
                }
            }

            return 0;
        }

        // A binder's last activity time wins over the role's created time. An item with neither
        // sorts as time 0, below every unblocked item with a positive time.
        public long sortTime(MemberItem item) {
            UserBinder userBinder = item.getBinder();
            User2 user = item.getRole();
            long time = userBinder != null ?
                    BinderUtil.getLastActivityTime(userBinder) :
                    (user != null ? user.getCreatedTime() : 0);
            return time;
        }
    };

    /**
     * This must run before attachView: refreshItems returns early while relationRepo is null, and
     * the presence listener is only added if presenceService is set.
     */
    @Override
    public void initialize(Void v) {
        presenceService = CoreManager.getInstance().getTeamManager();
        relationRepo = CoreManager.getInstance().getSyncManager();
        relationRepo.addMemberListener(relationListener);
        binderRepo = CoreManager.getInstance().getSessionManager();
        binderRepo.addDirectListener(this);
        // Direct binders report to this presenter and peer binders to binderListener. Both paths
        // end in refreshItems.
        binderRepo.addPeerListener(binderListener);

        binderQueryInteractor = new UserRelationInteractorImpl();
        // confirmRelation needs this interactor, so init must run before a binder-less member is
        // selected.
        binderQueryInteractor.init(SdkManager.getSdk(), null);
    }

    @Override
    public void attachView(MemberListView view) {
        this.view = view;

        // The list is built before presence updates are subscribed, so onBatchStatusChanged has
        // items to rank.
        refreshItems();

        if (presenceService != null) {
            presenceService.addBatchStatusListener(this);
        }
    }

    /**
     * Only the view reference is cleared here. Listeners stay registered until release, and every
     * callback checks view for null.
     */
    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void setEditable(boolean editable) {
        this.filterEnabled = editable;
    }

    public boolean hasItems() {
        return !(items == null || items.isEmpty());
    }

    @Override
    public void showMembers(final List<MemberItem> items) {
        // A null or empty list sends no presence query.
        if (items == null || items.isEmpty()) {
            return;
        }

        List<User2> users = new ArrayList<>();
        for (MemberItem item : items) {
            // getRole may return null, and it is added to the list unchanged.
            users.add(item.getRole());
        }
        // presenceService is used without a null check, so init must have run.
        presenceService.fetchPresence(users, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "query presence status successfully.");
                // On success the view is only reloaded. In this class, ranks are written only in
                // onBatchStatusChanged.
                if (view != null) {
                    view.showLoading();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message);
            }
        });
    }

    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }


        // items stays null until the first refreshItems.
        if (items == null) {
            return;
        }

        List<User2> users = new ArrayList<>();
        for (MemberItem item : items) {
            User2 user = item.getRole();
            if (user != null) {
                users.add(user);
            }
        }

        // A matched user is removed from the list of candidates, so each user takes the rank from
        // the first matching entry in data. Later duplicate entries for the same user are ignored.
        for (PresenceInteractor.PresenceData listener : data) {
            Iterator<User2> iter = users.iterator();
            while (iter.hasNext()) {
                User2 user = iter.next();
                if (listener.userId.equals(user.getUserId())) {
                    user.setRank(listener.status);
                    iter.remove();
                }
            }
        }

        if (view != null) {
            view.showLoading();
        }
    }

    /**
     * Undoes the registrations made in init and attachView and releases both interactors. The view
     * reference is cleared only by detachView.
     */
    @Override
    public void cleanup() {

        if (relationRepo != null) {
            relationRepo.removeMemberListener(relationListener);
        }

        if (binderRepo != null) {
            binderRepo.removeDirectListener(this);
            binderRepo.removePeerListener(binderListener);
        }

        if (presenceService != null) {
            presenceService.removeBatchStatusListener(this);
        }

        if (relationInteractor != null) {
            relationInteractor.release();
            relationInteractor = null;
        }

        if (binderQueryInteractor != null) {
            binderQueryInteractor.release();
            binderQueryInteractor = null;
        }
    }

    /**
     * The initial load is ignored; only create, update and delete rebuild the list.
     */
    @Override
    public void onItemsLoaded(Collection<UserBinder> items) {
    }

    @Override
    public void onCreated(Collection<UserBinder> items) {
        Log.i(TAG, "onUserBindersCreated: " + items);
        refreshItems();
    }

    @Override
    public void onUpdated(Collection<UserBinder> items) {
        Log.i(TAG, "onUserBindersUpdated: " + items);
        refreshItems();
    }

    @Override
    public void onDeleted(Collection<UserBinder> items) {
        Log.i(TAG, "onUserBindersDeleted: " + items);
        refreshItems();
    }

    /**
     * Sums the feed unread counts of items that have a binder. Returns 0 before the first refresh
     * or when the list is empty.
     */
    public int getUnreadCount() {
        int count = 0;
        if (items != null && !items.isEmpty()) {
            UserBinder binder;
            for (MemberItem item : items) {
                binder = item.getBinder();
                if (binder != null) {
                    count += binder.getFeedUnreadCount();
                }
            }
        }
        return count;
    }

    // 成员关系列表数据变化，需要更新
    private void refreshItems() {
        Log.i(TAG, "handleRelationDataChange");

        // Does nothing until init has run.
        if (relationRepo == null) {
            return;
        }

        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        List<UserRelation> allUserRelations = relationRepo.getMemberList();
        // Works on a copy of the repository's direct binders.
        List<UserBinder> directBinders = new ArrayList<>(binderRepo.getDirectBinders());
        if (allUserRelations != null) {
            addRelationItems(allUserRelations, directBinders);
        }
        addBindersWithoutRelation();
        sortItems(items);

        if (view != null) {
            view.showMemberList(items);
        }
    }

    private void addRelationItems(List<UserRelation> allUserRelations, List<UserBinder> directBinders) {
        Set<UserBinder> relationBinders = new HashSet<>();
        for (UserRelation relation : allUserRelations) {
            UserBinder directBinder = findBinderForRelation(relation);
            // A deleted relation is dropped only when it has no binder. A deleted relation that
            // still has a binder stays in the list.
            if (directBinder == null && relation.isDeleted()) {
                continue;
            }
            // In editable mode a binder-less relation is hidden, because isBinderVisible(null)
            // returns false.
            if (!isBinderVisible(directBinder)) {
                continue;
            }
            MemberItem item = new MemberItem();
            item.setRole(relation);
            // A binder shared by several relations is attached only to the first one. Later
            // relations appear without a binder.
            if (directBinder != null && !relationBinders.contains(directBinder)) {
                item.setBinder(directBinder);
                relationBinders.add(directBinder);
            }
            items.add(item);
        }

        // Adding the binder to relationBinders stops a repeated entry in directBinders from
        // producing a second item.
        for (UserBinder binder : directBinders) {
            // add all direct binders which have no relation item, also filter the inactive binder.
            if (!relationBinders.contains(binder) && !(FeatureFlags.isInactiveFilterEnabled() && binder.isInactive())) {
                if (!isBinderVisible(binder)) {
                    continue;
                }
                MemberItem item = new MemberItem();
                item.setBinder(binder);
                items.add(item);
                relationBinders.add(binder);
            }
        }
    }

    // Find the binder for the relation, try the active binder firstly.
    private UserBinder findBinderForRelation(UserRelation relation) {
        // Tries the active binder first and falls back to the owned binder.
        UserBinder directBinder = binderRepo.findActiveBinder(relation.getUserId());
        if (directBinder == null) {
            directBinder = binderRepo.findOwnedBinder(relation.getUserId());
        }
        return directBinder;
    }

    /**
     * A peer binder is skipped when its user is known but has no active binder. Binders whose user
     * is unknown, or who has an active binder, are kept. These items are not checked against the
     * ones addRelationItems added.
     */
    private void addBindersWithoutRelation() {
        Collection<UserBinder> allBinders = binderRepo.getPeerBinders();
        for (UserBinder binder : allBinders) {
            BoardUser boardItem = binder.getBoardItem();
            User2 user = boardItem == null ? null : app.feed.CoreManager.getInstance().getSyncStatus().findRelationByUserId(boardItem.getUserId());
            if (user != null && binderRepo.findActiveBinder(user.getUserId()) == null) {
                continue;
            }
            if (!isBinderVisible(binder)) {
                continue;
            }
            MemberItem item = new MemberItem();
            item.setBinder(binder);
            items.add(item);
        }
    }

    /**
     * Caching is turned on only while the sort runs and is turned off again afterwards.
     */
    private void sortItems(List<MemberItem> items) {
        for (MemberItem item : items) {
            EntityBase entity = item.getBinder();
            if (entity != null) {
                entity.setCacheEnabled(true);
            }
        }
        Collections.sort(items, sortComparator);
        for (MemberItem item : items) {
            EntityBase entity = item.getBinder();
            if (entity != null) {
                entity.setCacheEnabled(false);
            }
        }
    }

    private final RepositoryListener<UserBinder> binderListener = new RepositoryListener<UserBinder>() {

        @Override
        public void onDeleted(Collection<UserBinder> items) {
            refreshItems();
        }

        @Override
        public void onCreated(Collection<UserBinder> items) {
            refreshItems();
        }

        @Override
        public void onUpdated(Collection<UserBinder> items) {
            refreshItems();
        }

        @Override
        public void onItemsLoaded(Collection<UserBinder> items) {
        }
    };

    /**
     * Delegate listeners take precedence: the chat action listener first, then the user-binder
     * listener. The member is dialled only when neither is set. The binder is passed in preference
     * to the relation. If both are null, the method still returns without calling the listener.
     */
    @Override
    public void onMemberSelected(UserBinder binder, UserRelation relation) {
        Log.d(TAG, "startAudioCall()");

        MEPClientDelegate model = (MEPClientDelegate) MepClient.getClientDelegate();
        UserRemovedListener listener = model.getChatActionListener();
        if (listener != null) { // whether it is a tap call acton
            Log.i(TAG, "startAudioCall: didTapCall");
            if (binder != null) {
                ChatImpl chat = new ChatImpl(binder);
                ChatWrapper chatWrapper = new ChatWrapper(chat);
                listener.onUserRemoved(chatWrapper, null);
            } else if (relation != null) {
                UserContactAdapter peer = new UserContactAdapter(relation);
                listener.onUserRemoved(null, peer);
            }
            return;
        }

        UserAddedListener userBinderListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getUserBinderListener();
        if (userBinderListener != null) { // whether it is a tap meet now action
            Log.i(TAG, "startAudioCall: didTapMeetNow");

            if (binder != null) {
                ChatImpl chat = new ChatImpl(binder);
                ChatWrapper chatWrapper = new ChatWrapper(chat);
                userBinderListener.onUserAdded(chatWrapper, null);
            } else if (relation != null) {
                UserContactAdapter peer = new UserContactAdapter(relation);
                userBinderListener.onUserAdded(null, peer);
            }
            return;
        }

        if (view != null) {
            view.hideLoading();
        }

        // With no binder, the relation is confirmed first. ConfirmRelationCallback and then
        // QueryBinderCallback fetch the binder and finally call dialBinder.
        if (binder == null) {
            Log.d(TAG, "confirmRelation()");
            confirmRelation(relation);
        } else { // create an audio meet in binder
            dialBinder(binder, relation);
        }
    }

    /**
     * Package-private so that QueryBinderCallback can call it. SERVICE_DEFAULT joins an audio meet
     * here; any other service type is passed to the view together with the binder and board user.
     */
    final void dialBinder(UserBinder binder, UserRelation relation) {
        Log.d(TAG, "doStartAudioCall()");
        BoardUser boardUser = binder.getBoardItem();
        if (boardUser != null) {
            String meetServiceType = CoreManager.getInstance().getUserManager().getSyncManager().getSessionServiceType();
            Log.d(TAG, "doStartAudioCall: meetServiceType={}", meetServiceType);
            if ("SERVICE_DEFAULT".equals(meetServiceType)) {
                joinAudioMeet(binder, boardUser);
            } else {
                if (view != null) {
                    view.showMemberAction(meetServiceType, binder, boardUser);
                    view.dismissProgress();
                }
            }
        } else {
            // Without a board user there is nobody to call, so the empty state is shown.
            Log.w(TAG, "Peer is null.");
            if (view != null) {
                view.showEmpty();
                view.dismissProgress();
            }
        }
    }

    private void confirmRelation(UserRelation relation) {
        String message = CommonUtils.getInvitationMessage();
        binderQueryInteractor.confirmRelationInternal(relation, message, false,
                new ConfirmRelationCallback(this, relation));
    }


    /**
     * Editable mode shows only archived binders and hides binder-less items. Normal mode shows
     * binder-less items and non-archived binders.
     */
    private boolean isBinderVisible(UserBinder binder) {
        if (filterEnabled) {
            return binder != null && binder.isArchive();
        } else {
            return binder == null || !binder.isArchive();
        }
    }

    private void joinAudioMeet(final UserBinder userBinder, final BoardUser boardUser) {
        MemberInviter.InviteOptions options = new MemberInviter.InviteOptions();
        options.smsEnabled = true;
        options.emailEnabled = false;
        options.canEdit = CoreManager.getInstance().getBinderManager().canRecordMeet();
        options.binder = userBinder;
        options.silent = false;

        LiveMeetManager.getInstance().startAudioCall(null, new UserContactAdapter(boardUser),
                options, new ResultCallback<Call>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "startAudioCall() onError, errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            // Error code 258 still ends the progress indicator but does not show
                            // the empty state.
                            if (errorCode != 258) {
                                view.showEmpty();
                            }
                            view.dismissProgress();
                        }
                    }

                    @Override
                    public void onSuccess(Call call) {
                        // The call is stored before the view is updated.
                        CallManager2.getInstance().setCall(call);

                        if (view != null) {
                            view.showPermission(boardUser);
                            view.dismissProgress();
                        }
                    }
                });
    }
}
