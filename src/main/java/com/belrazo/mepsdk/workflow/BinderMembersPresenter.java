/*
 * Builds and maintains the sorted member list for one binder, reacting to binder sync events,
 * team-membership changes, presence batches and event-bus results. attachBinder must run before
 * attachView, because attachView loads the stored UserBinder and every rebuild reads it. The
 * constructor registers dataListener, and each binder event it receives leads through
 * subscribeMembers to onMembersLoaded, which splits the loaded users into currentMembers and a
 * type-dependent pendingMembers list. rebuildList then merges these with teams, sorts them with
 * compareMembers and picks one of three display paths. showMembers pushes the result to the view
 * and refreshes presenceMap and displayedMembers, and presence batches update the ranks of
 * displayedMembers in place.
 */
package com.belrazo.mepsdk.workflow;

import android.content.DialogInterface;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FieldState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.feed.AclManager;
import app.feed.CoreManager;
import app.feed.PresenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.collection.ArraySet;

import app.feed.model.ActionResult;

/**
 * Presenter for the member list of a binder.
 */
public class BinderMembersPresenter implements MemberListPresenter, BinderInteractor.ItemListener, PresenceManager.BatchStatusListener {
    private static final String TAG = "j";

    private MemberListView3 view;
    private BinderEntity binderInfo;
    private UserBinder binder;

    /**
     * Set true once a sync starts or the offline state changes, and reset by attachView.
     * hasNoOwners reads the self board user from binderInfo only while this is true and otherwise
     * uses the status on the UserBinder; hasSelection reports it directly.
     */
    private boolean serverLoaded = false;
    /**
     * Users returned by subscribeMembers, minus guests (limited-access guests of an inbox are
     * kept). Its size is the count passed to every display path, whatever else is merged in.
     */
    private final List<BoardUser> currentMembers = new ArrayList<>();
    /**
     * Users kept from binderInfo's visible users by the binder-type rules in onMembersLoaded, plus
     * extra bots for group conversations.
     */
    private final List<BoardUser> pendingMembers = new ArrayList<>();
    private boolean showTeams = true;
    /**
     * Replaced wholesale by the subscribeTeams callback, then edited in place by onItemsAdded
     * (removes) and onItemsRemoved (adds back). It is merged into the list only while showTeams is
     * true.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Last list handed to showMembers. It is kept even without a view, so presence batches can
     * still set ranks on it.
     */
    private final List<BoardUser> displayedMembers = new ArrayList<>();
    /**
     * Refilled from BinderActionUtil.getBinderUserMap on each showMembers while a view is
     * attached. getSelectedMembers returns this same map object, so callers see later refills.
     */
    private final HashMap<String, FieldState> presenceMap = new HashMap<>();
    private final Comparator<MemberItem> memberComparator = (l, r) -> compareMembers(l, r);
    /**
     * Every binder event ends in subscribeMembers and onMembersLoaded. The sync and offline events
     * also mark the data as server-loaded first, which changes how hasNoOwners reads status.
     */
    private final BinderInteractor.BinderListener dataListener = new BinderInteractor.EmptyBinderListener() {
        @Override
        public void onBinderOpened() {
            reloadMembers();
        }

        @Override
        public void onSyncStarted() {
            serverLoaded = true;
            reloadMembers();
        }

        @Override
        public void onOfflineChanged(boolean off) {
            // An offline change also resubscribes teams when they are shown. subscribeTeams
            // empties teams until its callback delivers the new list.
            serverLoaded = true;
            fetchMembers();
            if (showTeams) {
                subscribeTeams();
            }
        }

        @Override
        public void onItemsLoaded(List<BoardUser> loadedItems) {
            reloadMembers();
        }

        @Override
        public void onItemsUpdated(List<BoardUser> loadedItems) {
            reloadMembers();
        }

        @Override
        public void onItemsDeleted(List<BoardUser> loadedItems) {
            reloadMembers();
        }
    };

    private boolean readOnly = false;
    private final BinderInteractor service = new BinderInteractor2();
    private final PresenceManager presenceService;

    /**
     * dataListener is registered here, so binder events arrive as soon as a binder is loaded.
     * presenceService comes from the core manager's team manager and serves presence fetches and
     * batch listeners.
     */
    public BinderMembersPresenter() {
        service.addBinderListener(dataListener);
        presenceService = CoreManager.getInstance().getTeamManager();
    }

    /**
     * Merges current, pending and (when shown) team entries into MemberItems, sorts them, then
     * routes by binder type. Relation, conversation and inbox binders go through
     * showPendingMembers, isBoardType100 binders through showFilteredMembers, and all others
     * straight to showMembers. The count passed is always currentMembers.size(), not the merged
     * size. Reads binder, so attachBinder must have run.
     */
    private void rebuildList() {
        // create sort items
        List<MemberItem> sortList = new ArrayList<>();
        for (BoardUser u : currentMembers) {
            // With teams shown, users that come from a team are dropped, so a team appears once as
            // its own team entry rather than once per member.
            if (showTeams && u.isFromTeam()) {
                //skip user from team if the team is shown separately
                continue;
            }
            MemberItem m = MemberItem.of(u);
            m.setTemporary(true); //always reset it
            sortList.add(m);
        }
        for (BoardUser u : pendingMembers) {
            if (showTeams && u.isFromTeam()) {
                //skip user from team if the team is shown separately
                continue;
            }
            MemberItem m = MemberItem.of(u);
            m.setTemporary(true); //always reset it
            sortList.add(m);
        }

        if (showTeams) {
            for (BoardUser u : teams) {
                MemberItem m = MemberItem.of(u);
                m.setTemporary(true); //always reset it
                sortList.add(m);
            }
        }
        // sort the members
        Collections.sort(sortList, memberComparator);

        // show the members
        List<BoardUser> sortedList = new ArrayList<>();
        for (MemberItem s : sortList) {
            s.setTemporary(false); //mark as not temporary to start
            sortedList.add(s.getBoardUser());
        }
        if (binder.isRelation() || binder.isConversation() || binder.isInbox()) {
            showPendingMembers(sortedList, currentMembers.size());
        } else if (binder.isBoardType100()) {
            showFilteredMembers(sortedList, currentMembers.size());
        } else {
            showMembers(sortedList, currentMembers.size());
        }
    }

    /**
     * Splits the sorted list into users assigned to an active step of the binder's last workflow
     * and everyone else; memberSize counts matched users that are not deleted. Example: size 5,
     * two assignees matched, one of them deleted, so memberSize is 1. Read-only mode shows the
     * other users with count 5 - 1 = 4, while edit mode shows the two assignees with count 1. An
     * empty list returns without touching the view.
     */
    private void showFilteredMembers(List<BoardUser> sortedList, int size) {
        if (sortedList == null || sortedList.isEmpty()) {
            return;
        }
        final Workflow workflow = binderInfo.getLastWorkflow();
        List<String> ids = getTeamUserIds(workflow);
        int memberSize = 0;
        List<BoardUser> filteredList = new ArrayList<>();
        for (BoardUser u : sortedList) {
            // Stops once as many users are matched as there are distinct assignee ids. The ids
            // hold no repeats, so each user is added at most once per id.
            if (filteredList.size() == ids.size()) {
                break; // all members were added already.
            }
            for (String id : ids) {
                if (id.equals(u.getUserId())) {
                    filteredList.add(u);
                    if (!u.isBoardUserDeleted()) {
                        memberSize++;
                    }
                }
            }
        }
        // removeAll edits the caller's sortedList, which rebuildList builds fresh on each call.
        sortedList.removeAll(filteredList);
        if (readOnly) {
            showMembers(sortedList, size - memberSize);
        } else {
            showMembers(filteredList, memberSize);
        }
    }

    /**
     * Errors are ignored, so a failed load leaves the shown list as it was.
     */
    private void reloadMembers() {
        if (service != null)
            service.subscribeMembers(true, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> items) {
                    onMembersLoaded(items);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
    }

    /**
     * Only user-type binders have a selected team: the assignees of the last workflow's active
     * steps. The set is recomputed on every call.
     */
    private boolean isInSelectedTeam(BoardUser u) {
        if (binderInfo.isTypeUser()) {
            List<String> ids = getTeamUserIds(binderInfo.getLastWorkflow());
            if (ids != null) {
                for (String id : ids) {
                    if (u.getUserId().equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the self board user once server data is in, else the cached UserBinder. Returns true
     * only when that status is 0, and a null self board user gives false.
     */
    private boolean hasNoOwners() {
        if (serverLoaded) {
            BoardUser self = binderInfo.getSelfBoardUser();
            return self != null && self.getStatus() == 0;
        } else {
            return binder.getStatus() == 0;
        }
    }

    /**
     * Order rules: owners first, then active before inactive; among two active non-owners, plain
     * members come before admins or creators; any remaining tie is a case-insensitive name
     * comparison. Example: an active admin against an active plain member returns 1, so the plain
     * member sorts first.
     */
    private static int compareMembers(MemberItem l, MemberItem r) {
        // owner always on top
        if (l.isOwner() && !r.isOwner()) {
            return -1;
        } else if (r.isOwner() && !l.isOwner()) {
            return 1;
        }

        // active users always follow owner
        if (l.isActive() && !r.isActive()) {
            return -1;
        } else if (!l.isActive() && r.isActive()) {
            return 1;
        }

        // among active users, admins and creators go after the others
        if (l.isActive() && r.isActive()) {
            if ((l.isAdmin() || l.isCreator()) && !r.isAdmin() && !r.isCreator()) {
                return 1;
            }
            if ((!l.isAdmin() && !l.isCreator()) && (r.isAdmin() || r.isCreator())) {
                return -1;
            }
        }

        //pending users always follow active user, sort by name
        return l.getName().compareToIgnoreCase(r.getName());
    }

    /**
     * Collects the distinct user ids of the assignees of the workflow's active steps through an
     * ArraySet. A null workflow gives an empty immutable list.
     */
    private List<String> getTeamUserIds(Workflow workflow) {
        if (workflow == null) {
            return Collections.emptyList();
        }
        ArraySet<String> ids = new ArraySet<>();
        List<WorkflowStep> steps = workflow.getActiveSteps();
        for (WorkflowStep step : steps) {
            for (BoardUser u : step.getAssignees()) {
                ids.add(u.getUserId());
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Rebuilds both member lists from a fresh load, then the display. Guests are set aside, except
     * limited-access users in an inbox, who count as regular members. A null items list leaves
     * currentMembers empty.
     */
    private void onMembersLoaded(List<BoardUser> items) {
        List<BoardUser> guestList = new ArrayList<>();
        List<BoardUser> regularMemberList = new ArrayList<>();
        if (items != null) {
            for (BoardUser u : items) {
                if (u.isGuest() && !(binderInfo.isInbox() && u.isLimitedAccess()))
                    guestList.add(u);
                else
                    regularMemberList.add(u);
            }
        }

        currentMembers.clear();
        currentMembers.addAll(regularMemberList);

        pendingMembers.clear();
        boolean isConversation = binderInfo.isConversation();
        boolean isRelation = binderInfo.isRelation();
        boolean isAllowBots = !MyProfileInteractorImpl.getInstance().getSettings().isBotsDisabled();
        List<BoardUser> users = binderInfo.getVisibleUsers();
        // Walks the list from binderInfo.getVisibleUsers() and removes from that list every user
        // that the type rule below does not keep.
        Iterator<BoardUser> iterator = users.iterator();
        while (iterator.hasNext()) {
            BoardUser u = iterator.next();
            // the users matched below stay in the pending list, all others are dropped
            if (isRelation) {
                if (u.isBot()) {
                    continue;
                }
            } else if (u.isLimitedAccess()) {
                continue;
            } else if (isConversation) { //keep the counterpart
                // The counterpart is looked up again for each visible user.
                BoardUser counterpart = BinderUtil.getCounterpartMember(binderInfo);
                if (u.getUserId().equals(counterpart.getUserId())) {
                    continue;
                }
            } else if (binderInfo.isInbox()) {
                if (isAllowBots && u.isBot()) {
                    //keep BOT only if BOT is allowed
                    continue;
                }
            } else if (binderInfo.isTypeUser()) {
                if (isInSelectedTeam(u)) {
                    continue;
                }
            }
            iterator.remove();
        }

        pendingMembers.addAll(users);

        // Group conversations add any bots from the full user list that are not already pending.
        // List.contains decides this, so it uses equals.
        if (BinderUtil.isGroupConversation(binderInfo)) {
            List<BoardUser> allUsers = binderInfo.getUsers();
            for (BoardUser u : allUsers) {
                if (!pendingMembers.contains(u) && u.isBot()) {
                    pendingMembers.add(u);
                }
            }
        }
        rebuildList();
    }

    /**
     * Same request and handling as reloadMembers; the offline-change path calls this one.
     */
    private void fetchMembers() {
        if (service != null)
            service.subscribeMembers(true, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> items) {
                    onMembersLoaded(items);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
    }

    /**
     * The view update and the presenceMap refresh happen only with an attached view.
     * displayedMembers is always replaced, so later presence batches apply to the last computed
     * list.
     */
    private void showMembers(List<BoardUser> list, int size) {
        if (view != null) {
            presenceMap.clear();
            Map<String, FieldState> userMap = BinderActionUtil.getBinderUserMap(binderInfo);
            presenceMap.putAll(userMap);
            view.showMemberSelection(list, size);
        }
        displayedMembers.clear();
        displayedMembers.addAll(list);
    }

    /**
     * Clears teams at once, then adopts the callback's list as the new teams object, which
     * onItemsAdded and onItemsRemoved later edit. A rebuild before the callback arrives shows no
     * teams, and errors are ignored.
     */
    private void subscribeTeams() {
        teams.clear();
        service.subscribeTeams(new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> items) {
                Log.d(TAG, "subscribeTeams teams = {}", items);
                // No rebuild happens here; the teams appear on the next member load or item event.
                teams = items;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Limited-access users and bots form one group, and everyone else forms the other. pendingSize
     * counts group members that are not deleted, plus deleted bots when the binder has a channel
     * type. Read-only mode shows the rest with count size - pendingSize; otherwise the group is
     * shown with pendingSize.
     */
    private void showPendingMembers(List<BoardUser> sortList, int size) {
        if (sortList == null || sortList.isEmpty()) {
            return;
        }
        int pendingSize = 0;
        List<BoardUser> filteredList = new ArrayList<>();
        for (BoardUser u : sortList) {
            if (u.isLimitedAccess() || u.isBot()) {
                filteredList.add(u);
                if (!u.isBoardUserDeleted() || (u.isBot() && BinderUtil.hasChannelType(binder))) {
                    // count members that are not deleted; bots of a channel binder always count
                    pendingSize++;
                }
            }
        }
        sortList.removeAll(filteredList);
        if (readOnly) {
            showMembers(sortList, size - pendingSize);
        } else {
            showMembers(filteredList, pendingSize);
        }
    }

    /**
     * @param member the BoardUser to be removed
     */
    @Override
    public void removeMember(final BoardUser member) {
        if (member == null) {
            return;
        }

        // On success, a binder that is not restricted has its owner capability fetched, and the
        // owner-cap prompt is shown when has_board_owner_delegate is true. On failure, the view
        // shows a dialog whose click reruns removeMember with the same member.
        if (service != null)
            service.removeMember(member, new Callback<Void>() {

                private void retryRemove(BoardUser member, DialogInterface d, int w) {
                    removeMember(member);
                }

                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "removeMember: completed");
                    if (service != null && BinderUtil.isNotRestricted(binderInfo)) {
                        service.fetchOwnerCap(new Callback<Map<String, Object>>() {
                            @Override
                            public void onCompleted(Map<String, Object> items) {
                                if (items.containsKey("has_board_owner_delegate")) {
                                    boolean has_board_owner_delegate = (Boolean) items.get("has_board_owner_delegate");
                                    Log.i(TAG, "fetchOwnerCap: value={}", has_board_owner_delegate);
                                    if (view != null && has_board_owner_delegate) {
                                        view.showOwnerCap();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {

                            }
                        });
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.showConfirmDialog(errorCode, (dialog, which) -> retryRemove(member, dialog, which));
                    }
                }
            });
    }

    @Override
    public boolean hasSelection() {
        // True once a sync start or offline change has been seen since the last attachView.
        return serverLoaded;
    }

    @Override
    public <T extends User2> void updateMembers(final List<T> users) {
        // Fetches presence for the given users and, on success, hands the same list to the view.
        // Failures are only logged.
        presenceService.fetchPresence(users, new Callback<Void>() {
            @Override
            public void onCompleted(Void items) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.showMembers(users);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> statusData) {
        // For each status, sets the rank of the first displayed member with that user id. The view
        // is then asked to redraw with null rather than a new list.
        for (PresenceInteractor.PresenceData status : statusData) {
            for (User2 user : displayedMembers) {
                if (status.userId.equals(user.getUserId())) {
                    user.setRank(status.status);
                    break;
                }
            }
        }
        if (view != null) {
            view.showMembers(null);
        }
    }

    @Override
    public BinderEntity getBinder() {
        // Returns the interactor's binder info, not the binderInfo field built in attachBinder.
        return service == null ? null : service.getBinderInfo();
    }

    @Override
    public void deleteMember(final BoardUser user) {
        view.showLoading();
        // Loading is hidden on either outcome. On error, the dialog click calls deleteMember again
        // with the same user.
        service.setMemberAsOwner(user, new Callback<Void>() {
            private void retryDelete(BoardUser user, DialogInterface d, int w) {
                deleteMember(user);
            }

            @Override
            public void onCompleted(Void aVoid) {
                view.hideLoading();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                view.hideLoading();
                view.showConfirmDialog(errorCode, (dialog, which) -> retryDelete(user, dialog, which));
            }
        });
    }

    @Override
    public boolean canEditMembers() {
        // Every check must pass: the binder is active, it is not an active channel, it is a
        // conversation only when shared, hasNoOwners is true, the ACL manager reports archived,
        // the user is an owner when invites are restricted, and bots are enabled for relation
        // binders.
        AclManager acl = CoreManager.getInstance().getBinderManager();
        if (binder.isInactive()) {
            return false;
        }
        if (BinderUtil.isActiveChannel(binder)) {
            return false;
        }
        if (binder.isConversation() && !BinderUtil.isSharedBinder(binder)) {
            return false;
        }
        if (!hasNoOwners()) {
            return false;
        }
        if (!acl.isArchived()) {
            return false;
        }
        if (MyProfileInteractorImpl.getInstance().getSettings().isInviteRestricted() && !binder.isOwner()) {
            return false;
        }

        //never allow it for a relation binder when bots are disabled
        return !binder.isRelation() || !MyProfileInteractorImpl.getInstance().getSettings().isBotsDisabled();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        // Only result code 221 reloads members; every other posted ActionResult is ignored.
        if (result.getCode() == 221) {
            reloadMembers();
        }
    }

    @Override
    public void attachView(MemberListView3 v) {
        // Needs attachBinder first, since it loads the stored binder. serverLoaded is reset before
        // the load, so hasNoOwners falls back to the UserBinder until a sync begins. Also
        // registers for team item events and presence batches.
        view = v;
        if (showTeams) {
            service.addItemListener(this);
        }
        serverLoaded = false;
        service.loadUserBinder(binder, null);
        presenceService.addBatchStatusListener(this);
    }

    @Override
    public void attachBinder(UserBinder binder) {
        this.binder = binder;
        // binderInfo starts as a new entity holding only the board id. The EventBus registration
        // made here is undone in cleanup.
        this.binderInfo = new BinderEntity();
        this.binderInfo.setObjectId(this.binder.getBoardId());

        this.showTeams = true;
        EventBus.getDefault().register(this);
    }

    @Override
    public List<BoardUser> getMembers() {
        // Returns a new list each call, with current members plus teams when shown; pending
        // members are not included.
        List<BoardUser> result = new ArrayList<>();
        result.addAll(currentMembers);
        if (showTeams) {
            result.addAll(teams);
        }
        return result;
    }

    @Override
    public void onItemsAdded(List<BoardUser> users) {
        // Added team entries leave teams, and removed ones are appended back, before the rebuild.
        teams.removeAll(users);
        rebuildList();
    }

    @Override
    public void onItemsChanged(List<BoardUser> users) {
        rebuildList();
    }

    @Override
    public void onItemsRemoved(List<BoardUser> users) {
        teams.addAll(users);
        rebuildList();
    }

    @Override
    public void detachView() {
        // Drops the view and the presence listener. The item listener and the EventBus
        // registration stay until cleanup.
        view = null;
        if (presenceService != null) {
            presenceService.removeBatchStatusListener(this);
        }
    }

    @Override
    public void cleanup() {
        // Unregisters from EventBus and clears the interactor's listeners, so no further binder
        // events reach this presenter.
        EventBus.getDefault().unregister(this);
        service.clearListeners();
    }

    @Override
    public Map<String, FieldState> getSelectedMembers() {
        return presenceMap;
    }

}
