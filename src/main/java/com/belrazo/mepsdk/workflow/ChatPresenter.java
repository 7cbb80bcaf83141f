/*
 * Connects a chat screen's view to one binder: it loads the binder and its members, shows the
 * online status of the single peer, and starts calls or meetings from the chat. attachBinder must
 * run first, because it creates the interactor, takes the presence manager and registers with
 * EventBus; attachView then loads the binder, and the interactor reports back through the listener
 * methods, most of which just refresh the view. onOfflineChanged then subscribes to workflows,
 * members, teams and presence. Call requests first sync a local board through BoardSyncCallback
 * and post a FeedAction, or pick a lone peer for a direct call, or build a target list of members
 * plus teams for the view. cleanup undoes the subscriptions and EventBus registration.
 */
package com.belrazo.mepsdk.workflow;

import android.text.TextUtils;

import app.feed.model.ActionResult;
import app.feed.model.FeedAction;
import app.feed.model.FeedAction.ActionType;
import app.util.EntityListFilter;
import app.util.LocalBoardUtils;
import app.call.Call;
import app.call2.CallManager2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor.PresenceData;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.WorkflowInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.internal.SessionApi;
import com.belrazo.mepsdk.util2.ActionsHandler;
import com.belrazo.mepsdk.util2.BinderUpdateObserver;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.feature.MeetFeatureConfig;

import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.PresenceManager;
import app.feed.RelationManager;
import app.feed.RepositoryListener;

import app.resources.FeatureFlags;

import app.binder.support.InteractorFactory;

import binder.members.MemberInviter.InviteOptions;

import app.ui.Presenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both interactor listener interfaces itself, so a single instance receives binder,
 * item and request callbacks, and every callback checks view for null because the view may be
 * detached while work is still in flight.
 */
public class ChatPresenter implements Presenter<InviteView, UserBinder>,
        BinderInteractor.BinderListener, BinderInteractor.LoadListener {

    /**
     * Also used by the static nested callbacks below, which share this tag in their log lines.
     */
    private static final String TAG = "ChatContract.Presenter";

    /**
     * One-shot guard against syncing a local board twice; trySyncLocalBoard and startMeetNow set
     * it, and only cleanup clears it, so after the first sync every later call request skips the
     * sync step.
     */
    private boolean actionHandled;
    /**
     * Package-private so BoardSyncCallback and BinderQueryCallback can reach it; null after
     * detachView.
     */
    InviteView view;
    /**
     * Built in attachBinder holding only the board id of binder; BinderQueryCallback reads its
     * object id when posting the FeedAction.
     */
    BinderEntity binderObject;
    private UserBinder binder;
    /**
     * Recorded by startMeetNow and handed to deleteLocalBoard, which clears it right after
     * requesting the delete.
     */
    private String localBoardId;
    /**
     * Created only when the loaded binder is of user type; released in cleanup.
     */
    private WorkflowInteractor boardLoader;
    /**
     * The one peer whose presence is shown; batch updates for any other user id are ignored.
     */
    private User2 presenceUser;
    /**
     * The other member chosen for a one-to-one call; it keeps its value across calls until cleanup
     * sets it to null.
     */
    private BoardUser peerMember;
    /**
     * Null before attachBinder with a non-null binder and after cleanup, which is why the public
     * methods test it before use.
     */
    private BinderInteractor interactor;

    /**
     * Registered in onOfflineChanged only when the current user is an internal member; any member
     * added, removed or changed triggers a full view refresh.
     */
    private BinderInteractor.ItemListener memberChangeListener =
            new BinderInteractor.ItemListener() {
                @Override
                public void onItemsAdded(List<BoardUser> items) {
                    if (view != null){
                        view.updateUI();
                    }
                }

                @Override
                public void onItemsRemoved(List<BoardUser> items) {
                    if (view != null){
                        view.updateUI();
                    }
                }

                @Override
                public void onItemsChanged(List<BoardUser> items) {
                    if (view != null){
                        view.updateUI();
                    }
                }
            };
    /**
     * Watches the loaded binder entity and refreshes the view through entityChangeListener;
     * stopped in cleanup.
     */
    private BinderUpdateObserver presenceTracker;
    /**
     * Taken from the team manager in attachBinder; cleanup and the presence paths use it without a
     * null check, so attachBinder must have run.
     */
    private PresenceManager presenceManager;

    /**
     * Runs the setup that needs the loaded binder: workflow and entity tracking for user-type
     * binders, removal of a pending local board, pending and current member subscriptions, team
     * subscription for internal users, then presence when shouldQueryPresence allows it.
     */
    @Override
    public void onOfflineChanged(boolean upToDate) {
        Log.d(TAG, "onOfflineChanged(), upToDate={}", upToDate);
        // May be null if the interactor has no binder info yet; the workflow and tracker setup are
        // then skipped while member loading still runs.
        BinderEntity binderEntity = interactor.getBinderInfo();
        if (binderEntity != null && binderEntity.isTypeUser()) {
            boardLoader = new BinderWorkflowInteractor();
            boardLoader.init(binderEntity.getLastWorkflow(), null, null);
            interactor.setLoadListener(this);
            interactor.subscribeWorkflows();
            presenceTracker = new BinderUpdateObserver(binderEntity, entityChangeListener);
            presenceTracker.startListening();
        }
        // delete local board
        deleteLocalBoard();
        // fetch pending members
        interactor.loadPendingItems(null);
        // fetch members
        interactor.subscribeItems(new RepositoryListener<BoardUser>() {

            @Override
            public void onUpdated(Collection<BoardUser> items) {
                if (view != null) {
                    view.updateUI();
                }
            }

            @Override
            public void onCreated(Collection<BoardUser> items) {
                if (view != null) {
                    view.updateUI();
                }
            }

            @Override
            public void onDeleted(Collection<BoardUser> items) {
                if (view != null) {
                    view.updateUI();
                }
            }

            @Override
            public void onItemsLoaded(Collection<BoardUser> items) {

            }
        });

        // Both null checks guard getSelfBoardUser, which may be absent before membership is known.
        if (binderEntity != null && binderEntity.getSelfBoardUser() != null
                && binderEntity.getSelfBoardUser().isInternal()) {
            interactor.addItemListener(memberChangeListener);
            interactor.subscribeTeams(null);
        }

        // Ends the loading indicator the view shows until this callback arrives.
        if (view != null) {
            view.onLoadingChanged(false);
            view.updateUI();
        }

        // The options callback runs even when no peer is found, so the view can rebuild its menu
        // either way.
        if (shouldQueryPresence()) {
            presenceUser = findPresenceUser(binderObject);
            if (presenceUser != null) {
                presenceManager.addBatchStatusListener(presenceListener);
                queryPresence();
            }
            if (view != null) {
                view.onOptionsChanged();
            }
        }
    }

    /**
     * Returns true when it has taken over the request; callers must then return, because the real
     * call starts later from the posted FeedAction. Only a local binder that has not yet been
     * handled is synced.
     */
    private boolean trySyncLocalBoard(final ActionType action) {
        if (!actionHandled && binderObject.isLocal()) {
            String boardId = binderObject.getObjectId();
            // The callback keeps both the presenter and the requested action so the action can be
            // replayed once the board exists on the server.
            LocalBoardUtils.syncLocalBoard(boardId, new BoardSyncCallback(this, action));
            actionHandled = true;
            return true;
        }

        return false;
    }

    /**
     * A conversation yields its primary peer; a relation that is not a group conversation yields
     * the peer relation; any other case, or a null entity, logs a warning and returns null.
     */
    private User2 findPresenceUser(BinderEntity binderObject) {
        Log.d(TAG, "findPresenceUser(), binderObject={}", binderObject);
        if (binderObject != null) {
            if (binderObject.isConversation()) {
                return BinderUtil.getPrimaryPeer(binderObject);
            } else if (binderObject.isRelation() && !BinderUtil.isGroupConversation(binderObject)) {
                return BinderUtil.getPeerRelationOfEntity(binderObject);
            }
        }
        Log.w(TAG, "findPresenceUser(), presence user is null");
        return null;
    }

    private final ActionsHandler entityChangeListener = new ActionsHandler() {

        @Override
        public void updateActions(List<? extends EntityBase> items) {
            if (view != null) {
                view.updateUI();
            }
        }
    };

    /**
     * Each batch may hold many users; only entries whose userId equals presenceUser's id reach the
     * view, and entries must carry a non-null userId since equals is called on it.
     */
    private PresenceManager.BatchStatusListener presenceListener =
            new PresenceManager.BatchStatusListener() {

                @Override
                public void onBatchStatusChanged(Collection<PresenceData> statuses) {
                    for (PresenceData data : statuses) {
                        if (presenceUser != null && data.userId.equals(presenceUser.getUserId())) {
                            Log.d(TAG, "Presence changed, user={}, data={}", presenceUser, data);
                            if (view != null) {
                                view.onPresenceChanged(data);
                            }
                        }
                    }
                }
            };

    /**
     * Fires the delete and clears the id at once rather than in the callback, so a second call,
     * for example onRequestFailed after onOfflineChanged, sends no second delete; errors are only
     * logged.
     */
    private void deleteLocalBoard() {
        if (!TextUtils.isEmpty(localBoardId)) {
            LocalBoardUtils.deleteLocalBoard(localBoardId, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
                }

                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "deleteLocalBoard: ");
                }
            });
            localBoardId = null;
        }
    }

    /**
     * Pipeline for the start-meet screen: load all members, keep visible ones, optionally drop
     * confirmed group members, then append teams and navigate. Load errors are only logged and the
     * view hears nothing.
     */
    private void retrieveMembers() {
        if (interactor != null) {
            interactor.loadBinderItems(new Callback<List<BoardUser>>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "retrieveMembers errorCode={}, message={}", errorCode, errorMsg);
                }

                @Override
                public void onSuccess(List<BoardUser> members) {
                    List<BoardUser> filteredMembers = EntityListFilter.filterVisibleEntities(members);
                    // With team meetings on, members already covered by a team are removed before
                    // teams are appended.
                    if (isMeetTeamEnabled()) {
                        removeGroupMembers(filteredMembers, new Callback<List<BoardUser>>() {
                            @Override
                            public void onSuccess(List<BoardUser> members) {
                                loadTeamsThenShow(members);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                // do nothing!
                            }
                        });
                    } else {
                        loadTeamsThenShow(filteredMembers);
                    }
                }
            });
        }
    }

    /**
     * Keys members by user id, so members with empty ids are dropped and duplicate ids keep the
     * last member; the result order follows the map, not the input. Example: A(u1), B(u2), C(empty
     * id) gives keys u1 and u2; if u1 comes back confirmed, cb receives [B]. On a fetch error cb
     * still gets onSuccess with the original, unfiltered list.
     */
    private void removeGroupMembers(final List<BoardUser> members, final Callback<List<BoardUser>> cb) {
        final Map<String, BoardUser> map = new HashMap<>();
        for (BoardUser user : members) {
            String id = user.getUserId();
            if (!TextUtils.isEmpty(id)) {
                map.put(id, user);
            }
        }
        CoreManager.getInstance().getSyncManager().fetchMembersByIds(new ArrayList<String>(map.keySet()), new Callback<List<BizGroupMember>>() {
            @Override
            public void onSuccess(List<BizGroupMember> objects) {
                for (BizGroupMember m : objects) {
                    if (m.isConfirmed()) {
                        map.remove(m.getUserId());
                    }
                }
                if (cb != null) {
                    cb.onSuccess(new ArrayList<>(map.values()));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (cb != null) {
                    cb.onSuccess(members);
                }
            }
        });
    }

    /**
     * Target order is users first, then teams; a team retrieval error is logged and no navigation
     * happens.
     */
    private void loadTeamsThenShow(final List<BoardUser> users) {
        interactor.retrieveTeams(new Callback<List<BoardUser>>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "retrieveTeams errorCode={}, message={}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(List<BoardUser> teams) {
                List<BoardUser> targets = new ArrayList<>();
                targets.addAll(users);
                targets.addAll(teams);
                if (view != null) {
                    view.navigateToStartMeet(targets, binderObject);
                }
            }
        });
    }

    /**
     * Same merge as loadTeamsThenShow, but the result opens the schedule-meet screen instead of
     * starting a meeting.
     */
    private void loadTeamsThenUpdate(final List<BoardUser> users) {
        interactor.retrieveTeams(new Callback<List<BoardUser>>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "retrieveTeams errorCode={}, message={}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(List<BoardUser> teams) {
                List<BoardUser> targets = new ArrayList<>();
                targets.addAll(users);
                targets.addAll(teams);
                if (view != null) {
                    view.navigatorToScheduleMeet(targets);
                }
            }
        });
    }

    /**
     * True when some member other than the current user is internal and not limited-access; in
     * both branches self is resolved from binder, and an empty BoardUser stands in when no self
     * member is found.
     */
    private boolean hasOtherPeerMember() {
        List<BoardUser> members;
        BoardUser mSelf = null;
        if (binderObject != null) {
            members = binderObject.getMembers();
            mSelf = BinderUtil.getRelatedMember(binder);
        } else if (binder != null) {
            members = binder.getInnerBoard().getMembers();
            mSelf = BinderUtil.getRelatedMember(binder);
        } else {
            members = Collections.emptyList();
        }

        if (mSelf == null) {
            mSelf = new BoardUser();
        }

        // Compares with equals on each member's id, so every member needs a non-null user id.
        for (BoardUser member : members) {
            if (member.isInternal() && !member.isLimitedAccess() && !member.getUserId()
                    .equals(mSelf.getUserId()))
                return true;
        }
        return false;
    }

    /**
     * Pending callbacks still finish; with view null they just skip their UI step.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Resets actionHandled so a later session can sync a local board again; the presence manager
     * must be set, as attachBinder does, or the listener removal fails.
     */
    @Override
    public void cleanup() {
        peerMember = null;
        actionHandled = false;
        if (presenceTracker != null) {
            presenceTracker.stopListening();
        }
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        if (boardLoader != null) {
            boardLoader.cleanup();
            boardLoader = null;
        }
        presenceManager.removeBatchStatusListener(presenceListener);
        // Pairs with the register call in attachBinder.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBinderClosed() {
    }

    @Override
    public void onBinderOpened() {
        if (view != null) {
            view.updateUI();
        }
    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate update) {
        if (view != null) {
            view.updateUI();
        }
    }

    @Override
    public void onItemsLoaded(List<BoardUser> items) {
        if (view != null){
            view.updateUI();
        }
    }

    /**
     * Re-checks presence after member updates, since a membership change can make a chat eligible
     * for a presence display.
     */
    @Override
    public void onItemsUpdated(List<BoardUser> items) {
        if (view != null){
            view.updateUI();
        }

        if (shouldQueryPresence()) {
            presenceUser = findPresenceUser(binderObject);
            if (presenceUser != null) {
                presenceManager.addBatchStatusListener(presenceListener);
                queryPresence();
            }
            if (view != null) {
                view.onOptionsChanged();
            }
        }
    }

    /**
     * When membership changes make presence no longer apply, the batch listener is removed and the
     * view rebuilds its options.
     */
    @Override
    public void onItemsDeleted(List<BoardUser> items) {
        if (view != null){
            view.updateUI();
        }

        if (!shouldQueryPresence()) {
            presenceManager.removeBatchStatusListener(presenceListener);
            if (view != null) {
                view.onOptionsChanged();
            }
        }
    }

    @Override
    public void onItemProgress(BoardUser user, long total) {
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void onCompleted2() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onSuccess() {
        if (view != null) {
            view.updateUI();
        }
    }

    @Override
    public void onError() {
    }

    /**
     * A failed request still removes the recorded local board; onRequestWarning does the same.
     */
    @Override
    public void onRequestFailed(int errorCode, String message) {
        deleteLocalBoard();
    }

    @Override
    public void onRequestCanceled(int errorCode, String message) {

    }

    @Override
    public void onRequestWarning(int errorCode, String message) {
        deleteLocalBoard();
    }

    /**
     * Returns an empty list rather than null when no interactor exists.
     */
    public List<BoardUser> getMembers() {
        if (interactor == null) {
            return Collections.emptyList();
        }
        return interactor.getItems();
    }

    /**
     * Same filter chain as retrieveMembers, but it starts from pending members and ends on the
     * schedule-meet screen.
     */
    public void filterOutPendingUser() {
        if (interactor != null) {
            interactor.loadPendingItems(new Callback<List<BoardUser>>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "filterOutPendingUser errorCode={}, message={}", errorCode, errorMsg);
                }

                @Override
                public void onSuccess(List<BoardUser> pendingUsers) {
                    List<BoardUser> filteredMembers = EntityListFilter.filterVisibleEntities(pendingUsers);
                    if (isMeetTeamEnabled()) {
                        removeGroupMembers(filteredMembers, new Callback<List<BoardUser>>() {
                            @Override
                            public void onSuccess(List<BoardUser> members) {
                                loadTeamsThenUpdate(members);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                // do nothing!
                            }
                        });
                    } else {
                        loadTeamsThenUpdate(filteredMembers);
                    }
                }
            });
        }
    }

    /**
     * Loading starts only when attachBinder already created the interactor; results come back
     * through the listener methods registered there.
     */
    public void attachView(InviteView view) {
        this.view = view;
        if (interactor != null && binder != null) {
            interactor.loadUserBinder(binder, null);
        }
    }

    @Override
    public void onSyncStarted() {
        // donothing
    }

    @Override
    public void onSyncFinished() {
        if (view != null) {
            view.updateUI();
        }
    }

    /**
     * Maps the ACD binder's status: 30 sends 10, any other value sends 40; for example status 20
     * sends 40. Title comes from binder, not acdBinder, and the view refreshes only if acdBinder
     * reads 40 when the update succeeds.
     */
    public void updateACDRequest(final UserBinder acdBinder) {
        if (interactor != null) {
            int status = acdBinder.getAcdSrStatus() == 30L ? 10 : 40;
            interactor.updateACDRequest(status, BinderUtil.getBinderTitle(binder),
                    binderObject.getDescription(), false, new Callback<Void>() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "updateACDRequest errorCode={}, message={}", errorCode, errorMsg);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            if (acdBinder.getAcdSrStatus() == 40L && view != null) {
                                view.updateUI();
                            }
                        }
                    });
        }
    }

    /**
     * Replaces the peer found by findPresenceUser with the given relation; a null relation clears
     * the peer and skips the query.
     */
    public void updatePresenceUser(UserRelation relation) {
        if (shouldQueryPresence()) {
            presenceUser = relation;
            if (presenceUser != null) {
                presenceManager.addBatchStatusListener(presenceListener);
                queryPresence();
            }
        }
    }

    /**
     * A single lookup whose answer goes straight to the view; continuing updates arrive through
     * presenceListener.
     */
    public void queryPresence() {
        if (presenceUser != null) {
            Log.d(TAG, "queryPresence(), user={}", presenceUser);
            presenceManager.queryPresence(presenceUser, new Callback<PresenceData>() {
                @Override
                public void onSuccess(PresenceData data) {
                    Log.d(TAG, "queryPresence() onCompleted, presence={}", data);
                    if (view != null) {
                        view.onPresenceChanged(data);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "queryPresence() onError, errorCode={}, msg={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Records the local board for later deletion and marks the action handled, so the call methods
     * skip the sync step; action types other than the three shown only record this state.
     */
    public void startMeetNow(String localBoardId, ActionType actionType) {
        this.localBoardId = localBoardId;
        actionHandled = true;

        if (actionType == ActionType.VIDEO_MEET_NOW) {
            startAudioCall(true);
        } else if (actionType == ActionType.VOICE_MEET_NOW) {
            startAudioCall(false);
        } else if (actionType == ActionType.NAVIGATE_TO_CALL_NOW) {
            startCall();
        }
    }

    /**
     * Read from user settings on each call, so a settings change takes effect on the next member
     * load.
     */
    public boolean isMeetTeamEnabled() {
        return CoreManager.getInstance().getUserManager().getSettings().isTeamMeetEnabled();
    }

    /**
     * Static nested callback with an explicit presenter reference. Sync success fetches the synced
     * board, and BinderQueryCallback then posts a FeedAction carrying the original action; any
     * failure in either step shows the call-failed alert.
     */
    static class BoardSyncCallback implements Callback<String> {
        final ChatPresenter presenter;
        final ActionType action;

        BoardSyncCallback(ChatPresenter presenter, ActionType action) {
            this.presenter = presenter;
            this.action = action;
        }

        @Override
        public void onSuccess(String boardId) {
            Log.i(TAG, "syncLocalBoard: response={}", boardId);
            // Fetches by the id returned from the sync, not by the local object id.
            InteractorFactory.getInstance().getBinderInteractor().fetchBinderById(boardId,
                    new BinderQueryCallback(this));
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
            if (presenter.view != null) {
                presenter.view.showCallFailedAlert();
            }
        }

        static class BinderQueryCallback implements Callback<UserBinder> {
            final BoardSyncCallback boardSync;

            BinderQueryCallback(BoardSyncCallback boardSync) {
                this.boardSync = boardSync;
            }

            @Override
            public void onSuccess(UserBinder userBinder) {
                Log.i(TAG, "queryBinder: success");
                // The event carries the local object id of binderObject together with the freshly
                // fetched binder.
                FeedAction action = new FeedAction(boardSync.action,
                        boardSync.presenter.binderObject.getObjectId(),
                        userBinder);
                EventBus.getDefault().post(action);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMsg);
                if (boardSync.presenter.view != null) {
                    boardSync.presenter.view.showCallFailedAlert();
                }
            }
        }
    }

    /**
     * A conversation or relation with exactly two members goes straight to the start-meet screen
     * with the first non-self member as the only target; any other binder goes through
     * retrieveMembers.
     */
    public void startCall() {
        if (trySyncLocalBoard(ActionType.NAVIGATE_TO_CALL_NOW)) {
            return;
        }

        if (binderObject.isConversation() || binderObject.isRelation()) {
            List<BoardUser> members = binderObject.getMembers();
            if (members.size() == 2) {
                for (BoardUser m : members) {
                    if (!m.isMyself()) {
                        peerMember = m;
                        break;
                    }
                }
                if (view != null) {
                    List<BoardUser> target = new ArrayList<>();
                    target.add(peerMember);
                    view.navigateToStartMeet(target, binderObject);
                }
                return;
            }
        }

        retrieveMembers();
    }

    /**
     * Starts a direct call only for a two-member binder with no board-type member, a known peer
     * and service type "SERVICE_DEFAULT"; every other case falls back to retrieveMembers and the
     * member picker.
     */
    public void startAudioCall(final boolean isVideo) {
        if (binderObject == null) {
            Log.w(TAG, "startAudioCall: no binder object!");
            return;
        }

        if (trySyncLocalBoard(isVideo ? ActionType.VIDEO_MEET_NOW : ActionType.VOICE_MEET_NOW)) {
            return;
        }

        // For conversations the first non-self member becomes the peer; the later loop fills
        // peerMember only if it is still null.
        if (binderObject.isConversation()) {
            List<BoardUser> members = binderObject.getMembers();
            for (BoardUser m : members) {
                if (!m.isMyself()) {
                    peerMember = m;
                    break;
                }
            }
        }

        Log.d(TAG, "startAudioCall: begin");
        if (binderObject != null) {
            // Counts all members, while the loop below uses the filtered list; a count other than
            // two always goes to the member picker.
            if (binderObject.getMembersCount() == 2) {
                // now only support two members
                boolean canEdit = CoreManager.getInstance().getBinderManager().canRecordMeet();
                List<BoardUser> members = binderObject.getFilteredMembers(true);
                boolean isBoard = false;
                if (members != null) {
                    for (BoardUser m : members) {
                        // Any board-type member disables the direct call for the whole binder.
                        if (m.isBoardMemberType()) {
                            isBoard = true;
                        } else {
                            if (!m.isMyself() && peerMember == null) {
                                peerMember = m;
                            }
                        }
                    }
                }

                String meetServiceType = CoreManager.getInstance().getUserManager().getCurrentGroup().getSessionServiceType();
                Log.d(TAG, "startAudioCall: mPeerMember={}, meetServiceType={}", peerMember, meetServiceType);

                if (peerMember != null && !isBoard && "SERVICE_DEFAULT".equals(meetServiceType)) {
                    // With VOIP the peer is called directly; without it a meeting is started and
                    // the peer is invited once it is running.
                    if (MeetFeatureConfig.hasVOIP()) {
                        if (view != null) {
                            view.showAudioCallProgress();
                        }

                        // start peer-to-peer call
                        InviteOptions options = new InviteOptions();
                        options.smsEnabled = true;
                        options.emailEnabled = isVideo;
                        options.canEdit = canEdit;
                        options.binder = binder;
                        options.silent = false;
                        LiveMeetManager.getInstance().startAudioCall(BinderUtil.getEntityTitle(binderObject), new UserContactAdapter(peerMember),
                                options,
                                new app.callback.ResultCallback<Call>() {
                                    @Override
                                    public void onSuccess(Call call) {
                                        // Stores the call before navigating so the meet screen can
                                        // find it.
                                        CallManager2.getInstance().setCall(call);
                                        if (view != null) {
                                            view.navigateToMeet(null);
                                            view.dismissProgress();
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        if (view != null) {
                                            view.showCallFailedAlert();
                                            view.dismissProgress();
                                        }
                                    }
                                });
                    } else {
                        if (view != null) {
                            view.showStartMeetProgress();
                        }

                        SessionApi.MxSessionConfig config = new SessionApi.MxSessionConfig();
                        config.topic = BinderUtil.getEntityTitle(binderObject);
                        config.autoRecordEnabled = canEdit;
                        LiveMeetManager.getInstance().startMeetAfterPrecheck(config, null, true, new LiveMeetManager.StartCallback() {
                                    @Override
                                    public void onStartSuccess(String url) {
                                        // do invitation
                                        InviteesVO invites = new InviteesVO();
                                        List<String> userIds = new ArrayList<>();
                                        // Invites by user id when the peer has one, otherwise by
                                        // email; for example id u1 gives userIds [u1] and no
                                        // emails, an empty id gives no user ids and the peer's
                                        // email.
                                        if (!TextUtils.isEmpty(peerMember.getUserId())) {
                                            userIds.add(peerMember.getUserId());
                                        }
                                        invites.setUserIds(userIds);
                                        if (userIds.isEmpty()) {
                                            List<String> emails = new ArrayList<>();
                                            emails.add(peerMember.getEmail());
                                            invites.setEmails(emails);
                                        }
                                        LiveMeetManager.getInstance().inviteToMeetFromVo(invites, null, null);
                                        if (view != null) {
                                            view.navigateToMeet(url);
                                            view.dismissProgress();
                                        }
                                    }

                                    @Override
                                    public void onStartFailed(int errorCode, String message) {
                                        // Only dismisses the progress; unlike the VOIP branch, no
                                        // failure alert is shown.
                                        if (view != null) {
                                            view.dismissProgress();
                                        }
                                    }
                                });
                    }
                } else {
                    retrieveMembers();
                }
            } else {
                retrieveMembers();
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * With a null binder only the presence manager and EventBus registration are set up;
     * interactor stays null, so most later methods do nothing.
     */
    public void attachBinder(UserBinder binder) {
        if (binder != null) {
            this.binder = binder;
            this.binderObject = new BinderEntity();
            this.binderObject.setObjectId(binder.getBoardId());
            this.interactor = createInteractor();
            this.interactor.addBinderListener(this);
        }
        presenceManager = CoreManager.getInstance().getTeamManager();
        // EventBus rejects registering the same subscriber twice, so attachBinder must not be
        // called again before cleanup.
        EventBus.getDefault().register(this);
    }

    /**
     * Presence is off when the feature flag is off or the board is local. Otherwise it needs a
     * shared conversation, or a non-group relation to the current user, with no other internal
     * peer. When neither binderObject nor binder is set, it returns true.
     */
    public boolean shouldQueryPresence() {
        if (!FeatureFlags.isPresenceEnabled()) {
            return false;
        }
        if (binderObject != null) {
            if (binderObject.isLocal()) {
                return false;
            }
            // And binds tighter than or: for example a shared conversation passes the first group
            // even if it is a group, then needs hasOtherPeerMember to be false.
            return (ConversationManager.isSharedConversation(binderObject) ||
                    RelationManager.isRelatedToCurrentUser(binderObject) && !BinderUtil.isGroupConversation(binderObject)) &&
                    !hasOtherPeerMember();
        } else if (binder != null) {
            if (binder.isLocal()) {
                return false;
            }
            return (ConversationManager.isOwnedBinder(binder) ||
                    ConversationManager.isDirectBinder(binder) &&
                            !BinderUtil.hasChannelType(binder)) &&
                    !hasOtherPeerMember();
        }

        return true;
    }

    /**
     * Handles app-wide result events by code; unlisted codes are ignored. For codes 214 and 237
     * delivery is cancelled, so lower-priority subscribers never see them.
     */
    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        switch (result.getCode()) {
            case 220:
                // For code 220 the payload must be a collection of binders; the view refreshes
                // only if it holds this binder and the binder passes isBoardType100.
                Collection<UserBinder> collection = (Collection<UserBinder>) result.getPayload();
                if (!collection.contains(binder)) {
                    break;
                }

                if (!binder.isBoardType100()) {
                    break;
                }

                if (view != null) {
                    view.updateUI();
                }
                break;
            case 214:
                if (view != null) {
                    view.onWorkspaceDeleted();
                }
                EventBus.getDefault().cancelEventDelivery(result);
                break;
            case 217:
                if (view != null) {
                    view.updateUI();
                }
                break;
            case 228:
                if (view != null) {
                    view.onMeetingReady();
                }
                break;
            case 229:
                if (view != null) {
                    view.updateUI();
                }
                break;
            case 230:
                if (view != null) {
                    view.onMeetEnded();
                }
                break;
            case 231:
                if (view != null) {
                    view.updateUI();
                }
                break;
            case 233:
                if (view != null) {
                    view.updateUI();
                }
                break;
            case 237:
                if (view != null) {
                    view.updateUI();
                }

                EventBus.getDefault().cancelEventDelivery(result);
                break;
        }
    }

    /**
     * Leaves the attached binder; the view hears onWorkspaceLeft, or showLeaveFailedMessage on an
     * error.
     */
    public void leaveProject() {
        // Without a binder it returns silently and the view is not told.
        if (binder == null) {
            return;
        }
        new UserBindersInteractorImpl().leaveBinder(binder, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onWorkspaceLeft();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "leaveProject errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.showLeaveFailedMessage();
                }
            }
        });
    }

    /**
     * Package-private factory so a subclass in this package can supply another interactor.
     */
    BinderInteractor createInteractor() {
        return new BinderInteractorImpl();
    }

}
