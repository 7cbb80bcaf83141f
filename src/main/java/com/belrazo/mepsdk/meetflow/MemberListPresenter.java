/*
 * Keeps a meet's member list in step with its binder and pushes it to an attached MemberListView,
 * with RSVP-based sort order and presence ranks. initialize creates the interactors. attachView
 * registers a binder listener whose events call subscribeMembers, which loads members and hands
 * them to applyMembers; detachView and cleanup undo that wiring. applyMembers either merges
 * members with the board rosters, when attachView decided a refresh is needed, or rebuilds one
 * item per member and fetches RSVP statuses before showing them. Presence comes two ways:
 * showMeetList fetches it on demand, and batch status callbacks update user ranks in memberItems.
 */
package com.belrazo.mepsdk.meetflow;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.feed.CoreManager;
import app.feed.PresenceManager;

import com.belrazo.binder.model.SyncState;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Presenter for a meet's member list. initialize must run before attachView, because attachView
 * uses memberInteractor without a null check. While a view is attached it receives batch presence
 * updates.
 */
public class MemberListPresenter
        implements MeetListView, PresenceManager.BatchStatusListener {
    private static final String TAG = "o";

    /**
     * Taken from CoreManager's team manager at construction; attachView and detachView add and
     * remove this presenter as its batch status listener.
     */
    private PresenceManager presenceManager;
    private BinderInteractor4 subscriptions;
    private MemberListView view;

    private BinderSettingsInteractor helper;
    private BinderInteractor memberInteractor;
    /**
     * Set by initialize; applyMembers reads its inner board rosters, the RSVP fetch is keyed on
     * it, and attachView reads its meet-ended state and scheduled end time.
     */
    private UserBinder binder;
    /**
     * Set true only in attachView and never reset in this class, so once set, every later
     * applyMembers takes the roster-merge path.
     */
    private boolean refreshNeeded = false;
    /**
     * Items last given to the view; the refresh path replaces the list object, the other path
     * clears and refills it in place, and onBatchStatusChanged scans it for presence updates.
     */
    List<MemberItem> memberItems = new ArrayList<>();

    /**
     * Written by setProgressVisible and read only by attachView, so it must be set before
     * attachView to affect the refresh decision.
     */
    private boolean useCache = false;

    public MemberListPresenter() {
        this.presenceManager = CoreManager.getInstance().getTeamManager();
    }

    private void applyMembers(List<BoardUser> allMembers) {
        // Refresh path: items come from MeetUtils.mergeMeetMembers over the given members and the
        // board rosters and are shown at once, with no RSVP fetch.
        if (refreshNeeded) {
            memberItems = MeetUtils.mergeMeetMembers(allMembers,
                    binder.getInnerBoard2().getRosters());
            if (view != null)
                view.showMembers(memberItems);
            return;
        }

        // Otherwise the list is rebuilt in place, one MemberItem per BoardUser in input order,
        // while each user id is collected for the RSVP query.
        memberItems.clear();

        List<String> userIds = new ArrayList<>();
        for (BoardUser member : allMembers) {
            userIds.add(member.getUserId());
            MemberItem item = MemberItem.of(member);
            memberItems.add(item);
        }

        // If memberInteractor is null, as after cleanup, the rebuilt items are not pushed to the
        // view.
        if (memberInteractor != null) {
            memberInteractor.retrieveMembersRSVPStatus(binder, userIds, true,
                    new Callback<Map<String, Integer>>() {
                        @Override
                        public void onSuccess(Map<String, Integer> memberCounts) {
                            Log.d(TAG, "retrieveMembersRSVPStatus: {}", memberCounts);
                            for (BoardUser member : allMembers) {
                                String userId = member.getUserId();
                                if (!TextUtils.isEmpty(userId)) {
                                    // Only members with a non-empty id and an entry in the result
                                    // get a new sort order; e.g. ids a and b with result {a=2} set
                                    // a's sort order to 2 and leave b unchanged.
                                    Integer rsvp = memberCounts.get(userId);
                                    if (rsvp != null)
                                        member.setSortOrder(rsvp);
                                }
                            }
                            if (view != null)
                                view.showMembers(memberItems);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}",
                                    errorCode, message);
                            // A failed RSVP fetch still shows the rebuilt items, only without
                            // updated sort order.
                            if (view != null)
                                view.showMembers(memberItems);
                        }
                    });
        }

    }

    /**
     * Reloads members through memberInteractor and feeds them to applyMembers; load errors are
     * only logged and nothing is shown.
     */
    private void subscribeMembers() {
        if (memberInteractor != null) {
            memberInteractor.loadPendingItems(new Callback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> members) {
                    applyMembers(members);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeMembers errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void detachView() {
        // Clearing view first makes callbacks still in flight skip the UI; clearing interactor
        // listeners stops the binder listener added in attachView from calling subscribeMembers,
        // while memberInteractor itself is kept for a later attachView.
        view = null;
        presenceManager.removeBatchStatusListener(this);
        if (memberInteractor != null)
            memberInteractor.clearListeners();
    }

    /**
     * Creates fresh interactors on each call; attachView needs the memberInteractor created here,
     * and cleanup nulls these fields again.
     */
    @Override
    public void initialize(@NonNull UserBinder binder) {
        this.subscriptions = createInteractor();
        this.helper = MyProfileInteractorImpl.getInstance();
        this.binder = binder;
        this.memberInteractor = new BinderInteractor2();
    }

    @Override
    public void setProgressVisible(boolean visible) {
        this.useCache = visible;
    }

    @Override
    public void attachView(@NonNull MemberListView view) {
        this.view = view;
        presenceManager.addBatchStatusListener(this);
        // A refresh is requested only for a meet that has ended, and then only when useCache is
        // false or the scheduled end time is already past; e.g. useCache true with an end time one
        // hour ahead leaves refreshNeeded unchanged.
        if (binder != null && binder.isMeetEnded()) {
            if (!useCache
                    || binder.getScheduledEndTime() < System.currentTimeMillis())
                refreshNeeded = true;
        }

        // Every binder event overridden here except onConnected reloads members through
        // subscribeMembers; onConnected instead tells the view onBinderDeleted.
        memberInteractor.addBinderListener(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onConnected() {
                Log.d(TAG, "onBinderDeleted");
                if (MemberListPresenter.this.view != null)
                    MemberListPresenter.this.view.onBinderDeleted();
            }

            @Override
            public void onOfflineChanged(boolean offline) {
                subscribeMembers();
            }

            @Override
            public void onBinderClosed() {
                Log.d(TAG, "onBinderRSVPUpdated");
                subscribeMembers();
            }

            @Override
            public void onItemsLoaded(List<BoardUser> items) {
                subscribeMembers();
            }

            @Override
            public void onItemsUpdated(List<BoardUser> items) {
                subscribeMembers();
            }

            @Override
            public void onItemsDeleted(List<BoardUser> items) {
                subscribeMembers();
            }
        });

        // Members are applied from this callback only on load error, as a fallback built from the
        // binder's inner board: its member list with its teams appended. On success this callback
        // does nothing.
        memberInteractor.loadUserBinder(binder, new Callback<SyncState>() {
            @Override
            public void onSuccess(SyncState states) {
            }

            @Override
            public void onError(int errorCode, String message) {
                List allMembers = binder.getInnerBoard2().getMembers();
                allMembers.addAll(binder.getInnerBoard2().getTeams());
                applyMembers(allMembers);
            }
        });
    }

    /**
     * Releases the interactors; afterwards subscribeMembers, the RSVP fetch in applyMembers and
     * showMember do nothing, since each checks memberInteractor for null.
     */
    @Override
    public void cleanup() {
        if (null != subscriptions) {
            subscriptions.cleanup();
            subscriptions = null;
        }

        if (helper != null) {
            helper = null;
        }

        if (memberInteractor != null) {
            memberInteractor.clearListeners();
            memberInteractor = null;
        }
    }

    @Override
    public void showMeetList(final List<MemberItem> list) {
        // A null or empty list does nothing; only items whose user is a User2 are queried, yet on
        // success the whole list, other items included, goes to showPresence. Fetch errors are
        // only logged.
        if (list != null && list.size() > 0) {
            List<User2> users = new ArrayList<>();
            for (MemberItem item : list) {
                if (item.getUser() instanceof User2) {
                    users.add((User2) item.getUser());
                }
            }

            if (presenceManager != null) {
                presenceManager.fetchPresence(users, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void none) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.showPresence(list);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * Package-private factory used by initialize, so a subclass in this package can return another
     * BinderInteractor4.
     */
    BinderInteractor4 createInteractor() {
        return new UserMeetsInteractor();
    }

    /**
     * Removes the given member through memberInteractor; the outcome is only logged, and nothing
     * here updates memberItems or the view.
     */
    @Override
    public void showMember(BoardUser member) {
        if (memberInteractor != null) {
            memberInteractor.removeMember(member, new Callback<Void>() {
                @Override
                public void onSuccess(Void none) {
                    Log.d(TAG, "removeMember success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "removeMember errorCode{} message{}", errorCode, message);
                }
            });
        }
    }

    /**
     * For each status, only the first item whose user id matches gets its rank updated. Items
     * whose user is not a User2 are skipped.
     */
    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> statuses) {
        // Records whether any rank changed so the view is refreshed once per batch, not once per
        // status; e.g. statuses for a and z with only a listed update a's rank and lead to a
        // single showPresence(null).
        boolean changed = false;
        for (PresenceInteractor.PresenceData data : statuses) {
            for (MemberItem item : memberItems) {
                if (!(item.getUser() instanceof User2))
                    continue;
                User2 user = (User2) item.getUser();
                if (data.userId.equals(user.getUserId())) {
                    user.setRank(data.status);
                    changed = true;
                    break;
                }
            }
        }

        if (changed) {
            if (view != null) {
                view.showPresence(null);
            }
        }
    }
}
