/*
 * Keeps the member list of one meet, merging member items and teams, applying RSVP codes as sort
 * orders and pushing the result to a MeetMembersView, plus presence ranks for contacts and checks
 * of a MeetInfo against the stored UserBinder. initialize must run before attachView, since
 * attachView reads userBinder and meetInteractor; detachView drops only the view and presence
 * listener, and cleanup releases the interactor and the EventBus registration. Binder events from
 * the interactor lead to reloadMembers, which may fetch teams first and always ends in
 * queryRsvpStatus before the view is drawn. The member, team and visible lists are shared fields
 * that these asynchronous callbacks replace or rebuild.
 */
package com.belrazo.mepsdk.meetflow;

import app.ApplicationDelegate;
import app.RepeatManager;
import app.feed.CoreManager;
import app.feed.PresenceManager;
import app.feed.model.ActionResult;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contact2.MeetInfo;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;


/**
 * Abstract base for meet member screens; subclasses read the protected fields, and the class
 * itself listens for item moves and presence batches through the interfaces it implements.
 */
public abstract class BaseMeetMembersPresenter implements MembersView, BinderInteractor.ItemListener, PresenceManager.BatchStatusListener {

    private static final String TAG = "g";

    /**
     * Each presenter gets its own helper, released first in cleanup.
     */
    protected final BinderInteractor4 meetingHelper = new UserMeetsInteractor();

    private final BinderSettingsInteractor accountInteractor = MyProfileInteractorImpl.getInstance();

    protected String sessionId;

    /**
     * Replaced by the list reference reloadMembers receives, not copied, so getMembers and
     * mapToContacts see the latest load.
     */
    private List<BoardUser> members = new ArrayList<>();

    protected BinderEntity meetSettings;
    protected UserBinder userBinder;
    /**
     * Points at the very same object as userBinder after initialize, not a copy.
     */
    protected UserBinder originalBinder;
    protected MeetMembersView view;
    protected BinderInteractor meetInteractor;
    /**
     * Taken from CoreManager when the presenter is built; the batch listener is added in
     * attachView and removed in detachView.
     */
    private PresenceManager presenceInteractor = CoreManager.getInstance().getTeamManager();

    protected String ownerId;

    protected boolean finished = false;

    /**
     * Private and assigned nowhere else, so every team branch in this class runs.
     */
    private boolean showTeams = true;
    /**
     * Replaced by subscribeTeams; onItemsAdded takes entries out and onItemsRemoved puts them
     * back.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Grows with each showContacts call; nothing in this class clears it.
     */
    private List<User2> presenceUsers = new ArrayList<>();

    /**
     * Defaults to 10; setCount overwrites it.
     */
    protected int pageSize = 10;

    /**
     * The same list instance is handed to view.showMembers, so the next queryRsvpStatus clears and
     * refills the list the view holds.
     */
    protected List<BoardUser> visibleMembers = new ArrayList<>();
    /**
     * While true, the closed notices from onConnected and from the 194 event are not forwarded to
     * the view.
     */
    protected boolean meetEnded = false;

    /**
     * Rebuilds the visible list and asks only for RSVP codes of members that are not from a team;
     * e.g. members [A, B(from team)] and teams [T] give visible [A, T] and ids [A].
     */
    private void queryRsvpStatus() {
        List<String> userIds = new ArrayList<>();
        // Cleared first so repeated calls do not stack duplicates.
        visibleMembers.clear();
        for (BoardUser member : members) {
            if (!showTeams || !member.isFromTeam()) {
                visibleMembers.add(member);

                userIds.add(member.getUserId());
            }
        }

        if (showTeams) {
            // Teams are appended after the plain members, before any sort order is applied.
            visibleMembers.addAll(teams);
        }


        // After cleanup the list is still rebuilt, but the view is not redrawn.
        if (meetInteractor != null) {
            meetInteractor.retrieveMembersRSVPStatus(userBinder, userIds, true, new Callback<Map<String, Integer>>() {
                @Override
                public void onSuccess(Map<String, Integer> rsvpMap) {
                    Log.d(TAG, "retrieveMembersRSVPStatus: {}", rsvpMap);
                    for (BoardUser member : visibleMembers) {
                        // Entries without a user ID, and IDs missing from the map, keep whatever
                        // sort order they had.
                        if (!TextUtils.isEmpty(member.getUserId())) {
                            Integer rsvp = rsvpMap.get(member.getUserId());
                            if (rsvp != null) {
                                member.setSortOrder(rsvp);
                            }
                        }
                    }
                    if (view != null) {
                        view.showMembers(visibleMembers);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, message);
                    // The list is still shown on error, only without fresh RSVP sort orders.
                    if (view != null) {
                        view.showMembers(visibleMembers);
                    }
                }
            });
        }
    }

    /**
     * Every binder event lands here; a failed load is only logged and the view keeps its previous
     * list.
     */
    private void reloadMembers() {
        Log.d(TAG, "reloadMembers()");
        if (meetInteractor != null) {
            meetInteractor.loadPendingItems(new Callback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> boardUsers) {
                    Log.d(TAG, "reloadMembers onCompleted");
                    members = boardUsers;

                    // Teams are fetched only while the team list is empty, so an empty team result
                    // leads to a new fetch on every reload.
                    if (showTeams && teams.isEmpty()) {
                        subscribeTeams();
                    } else {
                        queryRsvpStatus();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "reloadMembers error, errorCode={}, messge={}", errorCode, message);

                }
            });
        }
    }

    /**
     * Clears teams before the request; on error teams stays empty and queryRsvpStatus is not
     * called, so that reload never reaches the view.
     */
    private void subscribeTeams() {
        teams.clear();
        meetInteractor.subscribeTeams(new Callback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> items) {
                Log.d(TAG, "subscribeTeams teams = {}", items);
                teams = items;
                queryRsvpStatus();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * When isEditable is true the pending flag passed to the view is always true; otherwise it
     * comes from meetInteractor.hasPendingUpdates.
     */
    public void refreshView() {
        if (view != null) {
            view.hideProgress();
            view.showBinderInfo(userBinder, isEditable() ? true : meetInteractor.hasPendingUpdates());
            view.showSettings(meetSettings);
        }
    }


    /**
     * Only drops the view and the presence listener; callbacks still in flight check view for
     * null. The interactor stays until cleanup.
     */
    @Override
    public void detachView() {
        this.view = null;
        presenceInteractor.removeBatchStatusListener(this);
    }

    @Override
    public boolean hasMembers() {
        return BinderUtil.exceedsMemberLimit(userBinder);
    }

    @Override
    public void initialize(UserBinder uiBinder) {
        // Paired with the unregister in cleanup.
        EventBus.getDefault().register(this);
        userBinder = uiBinder;
        // initialize must run before attachView, which reads userBinder and meetInteractor.
        originalBinder = uiBinder;
        // A throwaway entity keyed by the board ID is used only to derive ownerId.
        BinderEntity entity = new BinderEntity();
        entity.setObjectId(userBinder.getBoardId());
        ownerId = entity.getOriginalSessionKey();
        // A fresh interactor per initialize; attachView, reloadMembers and the comparisons all use
        // this instance.
        meetInteractor = new BinderInteractorImpl();
        // Requested only for its side effect; success does nothing here and failure is only
        // logged.
        UserCapInteractorImpl.getInstance().fetchSessionOwnerCapByKey(userBinder.getMeetSessionKey(), new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchSessionOwnerCap errorCode={},message={}", errorCode, message);
            }
        });
    }

    @Override
    public List<BoardUser> getMembers() {
        // Returns a new list of members followed by teams, so callers may change it freely; unlike
        // visibleMembers, from-team members are not filtered out.
        List<BoardUser> boardUsers = new ArrayList<>(members);
        boardUsers.addAll(teams);
        return boardUsers;
    }

    @Override
    public void setCount(int count) {
        this.pageSize = count;
    }

    @Override
    public boolean isEditable() {
        // Both this and canEditMembers need the meet setting enabled; they differ only in the
        // binder manager check.
        return accountInteractor.getSettings().isMeetEnabled() && CoreManager.getInstance().getBinderManager().isAutoRecordMeetEnable();
    }

    @Override
    public boolean canEditMembers() {
        return accountInteractor.getSettings().isMeetEnabled() && CoreManager.getInstance().getBinderManager().canRecordMeet();
    }

    /**
     * Requires initialize to have run first. sessionId stays null until here, so getBinderId
     * returns an empty string before this call.
     */
    @Override
    public void attachView(MeetMembersView view) {
        this.view = view;
        // A fresh settings entity on each attach, keyed by the board ID; showSettings and
        // canAddMember read it.
        meetSettings = new BinderEntity();
        meetSettings.setObjectId(userBinder.getBoardId());
        sessionId = userBinder.getMeetOriginalBoardId();

        presenceInteractor.addBatchStatusListener(this);
        // Item events and offline changes reload members, while request failures, warnings and
        // cancels only redraw the header; each attachView adds another listener, removed only by
        // clearListeners in cleanup.
        meetInteractor.addBinderListener(new BinderInteractor.EmptyBinderListener() {

            @Override
            public void onItemsLoaded(List<BoardUser> items) {
                reloadMembers();
            }

            @Override
            public void onOfflineChanged(boolean offline) {
                refreshView();
                reloadMembers();
            }

            // Reports the meet as closed to the view unless meetEnded is set.
            @Override
            public void onConnected() {
                Log.d(TAG, "onBinderDeleted");
                if (view != null && !meetEnded) {
                    view.onMeetClosed();
                }
            }

            @Override
            public void onItemsDeleted(List<BoardUser> items) {
                reloadMembers();
            }

            @Override
            public void onBinderClosed() {
                Log.d(TAG, "onBinderRSVPUpdated");
                reloadMembers();
            }

            @Override
            public void onItemsUpdated(List<BoardUser> items) {
                reloadMembers();
            }

            @Override
            public void onRequestFailed(int errorCode, String errMsg) {
                refreshView();
            }

            @Override
            public void onRequestWarning(int errorCode, String errMsg) {
                refreshView();
            }

            @Override
            public void onRequestCanceled(int errorCode, String errMsg) {
                refreshView();
            }
        });
        // No callback is passed; results come back through the listener above, for example
        // onItemsLoaded calling reloadMembers.
        meetInteractor.loadUserBinder(userBinder, null);
        // Always registered here, because showTeams stays true.
        if (showTeams) {
            meetInteractor.addItemListener(this);
        }
    }



    /**
     * Meet times are picked to the minute, so two times in the same minute count as the same;
     * two missing times are the same too.
     */
    private static boolean isSameTime(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Compares whole minutes since the epoch; e.g. 10:30:05 and 10:30:59 fall in one minute
        // and match, while 10:30:59 and 10:31:00 do not.
        return a.getTime() / 60000L == b.getTime() / 60000L;
    }

    /**
     * Start, end and the title versus timezone pair always count; the host email versus repeat
     * rule pair counts only when hasPendingUpdates is false.
     */
    protected boolean isMeetInfoTimeChanged(MeetInfo meetInfo, boolean hasPendingUpdates) {
        Date startDateOriginal = new Date(userBinder.getScheduledStartTime());
        Date endDateOriginal = new Date(userBinder.getScheduledEndTime());
        String repeatOriginal = "";
        RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
        if (repeatManager != null) {
            // Parsing and rewriting the stored rule puts it in the same form the RepeatManager
            // produces; with no RepeatManager the rule compared is an empty string.
            RepeatEntity repeatEntity = repeatManager.getRecurrenceRule().fromRRule(userBinder.getRrule());
            repeatOriginal = repeatManager.getRecurrenceRule().toRRule(repeatEntity);
        }
        boolean isChanged = false;
        if (!isSameTime(meetInfo.getStartDate(), startDateOriginal) ||
                !isSameTime(meetInfo.getEndDate(), endDateOriginal) ||
                !TextUtils.equals(meetInfo.getTitle(), userBinder.getMeetTimezone())) {
            isChanged = true;
        }

        if (!hasPendingUpdates && !TextUtils.equals(meetInfo.getHostEmail(), repeatOriginal)) {
            isChanged = true;
        }
        Log.d(TAG, "isMeetInfoTimeChanged isChanged = {}", isChanged);
        return isChanged;
    }

    @Override
    public boolean canAddMember(MeetInfo meetInfo) {
        Date startDate = new Date(userBinder.getScheduledStartTime());
        Date endDate = new Date(userBinder.getScheduledEndTime());
        String agenda = userBinder.getMeetAgenda();
        boolean isJoinBeforeHost = meetInteractor.hasPendingUpdates();
        boolean isRecordingEnabled = meetSettings.isApiHostVideoOn();
        boolean isChatEnabled = meetSettings.isApiParticipantVideoOn();
        boolean isScreenSharingEnabled = meetSettings.isApiMuteParticipantsUponEntry();
        String repeatOriginal = "";
        RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
        if (repeatManager != null) {
            RepeatEntity repeatEntity = repeatManager.getRecurrenceRule().fromRRule(userBinder.getRrule());
            repeatOriginal = repeatManager.getRecurrenceRule().toRRule(repeatEntity);
        }
        // True as soon as any of the fourteen pairs differs; evaluation stops at the first
        // mismatch, so later getters are not called.
        return !TextUtils.equals(meetInfo.getMeetingName(), userBinder.getDisplayName()) ||
                !isSameTime(meetInfo.getStartDate(), startDate) ||
                !isSameTime(meetInfo.getEndDate(), endDate) ||
                !TextUtils.equals(agenda, meetInfo.getHostName()) ||
                isJoinBeforeHost != meetInfo.isJoinBeforeHost() ||
                isRecordingEnabled != meetInfo.isRecordingEnabled() ||
                isChatEnabled != meetInfo.isChatEnabled() ||
                isScreenSharingEnabled != meetInfo.isScreenSharingEnabled() ||
                !TextUtils.equals(meetInfo.getHostEmail(), repeatOriginal) ||
                !TextUtils.equals(meetInfo.getTitle(), userBinder.getMeetTimezone()) ||
                meetInfo.getMeetingId() != userBinder.getMeetReminderInterval() ||
                meetInfo.isWaitingRoomEnabled() != userBinder.isWaitingRoomEnabled() ||
                meetInfo.isPassword() != userBinder.isPasswordProtected() ||
                meetInfo.isPrivate() != userBinder.isPrivate();
    }


    @Override
    public String getBinderId() {
        if (!TextUtils.isEmpty(sessionId)) {
            // The ID comes from a throwaway entity keyed by sessionId.
            BinderEntity boardEntity = new BinderEntity();
            boardEntity.setObjectId(sessionId);
            return boardEntity.getName();
        }
        return "";
    }

    @Override
    public void onItemsAdded(List<BoardUser> items) {
        // Removal matches by equals; the visible list is then rebuilt from the changed team list.
        teams.removeAll(items);
        queryRsvpStatus();
    }

    @Override
    public void onItemsChanged(List<BoardUser> items) {
        queryRsvpStatus();
    }

    @Override
    public void cleanup() {
        // The helper is released first; the interactor is then cleared and set to null, so later
        // queryRsvpStatus, reloadMembers and updateRsvpStatus calls do nothing.
        meetingHelper.cleanup();
        if (meetInteractor != null) {
            meetInteractor.clearListeners();
            meetInteractor = null;
        }
        // Pairs with the register in initialize.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void showContacts(final List<ContactInfo> contacts) {
        // Only contacts whose target is a User2 are queried; null or empty input does
        // nothing.
        if (contacts != null && contacts.size() > 0) {
            List<User2> users = new ArrayList<>();
            for (ContactInfo contact : contacts) {
                if (contact.getTarget() instanceof User2) {
                    users.add((User2) contact.getTarget());
                }
            }
            // The same User2 objects are kept, so ranks set in onBatchStatusChanged show through
            // the targets of these contacts.
            this.presenceUsers.addAll(users);
            // Presence is queried in pages of at most 500 users
            int limit = 500;
            int total = users.size();
            int start = 0;
            while (start < total) {
                // Pages are half-open ranges; e.g. 1200 users give 0-500, 500-1000 and 1000-1200,
                // and each page that succeeds redraws the view with the full contact list.
                int end = (start + limit > total) ? total : start + limit;
                List<User2> pagination = users.subList(start, end);
                Log.d(TAG, "query presence pagination, {} - {}...", start, end);
                presenceInteractor.fetchPresence(pagination, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.showPresence(contacts);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                    }
                });
                start = end;
            }
        }
    }

    @Override
    public boolean isLoading() {
        return MeetUtils.canDeleteMeet(userBinder);
    }

    @Override
    public List<ContactInfo> mapToContacts(List<BoardUser> users) {
        // Non-team entries of the argument form the skip list; with null or empty input it stays
        // empty.
        List<User2> skipUsers = new ArrayList<>();
        if (users != null) {
            for (BoardUser user : users) {
                if (!user.isTeam()) {
                    skipUsers.add(user);
                }
            }
        }
        List<ContactInfo> contacts = new ArrayList<>();
        for (BoardUser user : members) {
            // A from-team member is kept unless every one of its group members is in the skip
            // list; e.g. group [U1, U2] with only U1 skipped is kept, with both skipped it is
            // dropped, and an empty group is always dropped.
            if (showTeams && user.isFromTeam() && !skipUsers.containsAll(user.getUserGroup().getMembers2())) {
                contacts.add(ContactInfo.fromUser(user));
            }
        }
        return contacts;
    }

    @Override
    public void onItemsRemoved(List<BoardUser> items) {
        // Items are appended without a duplicate check, so the same item removed twice appears
        // twice.
        teams.addAll(items);
        queryRsvpStatus();
    }

    /**
     * Ranks are written onto the stored User2 instances; the view is then told to redraw with
     * null instead of a contact list.
     */
    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> items) {
        boolean changed = false;
        for (PresenceInteractor.PresenceData item : items) {
            // Only the first matching stored user gets the rank, since the loop breaks on a match.
            for (User2 presenceUser : presenceUsers) {
                if (item.userId.equals(presenceUser.getUserId())) {
                    presenceUser.setRank(item.status);
                    changed = true;
                    break;
                }
            }
        }
        // The view is told only when at least one stored rank was set.
        if (changed) {
            if (view != null) {
                view.showPresence(null);
            }
        }
    }


    /**
     * Delivered through EventHub only between initialize and cleanup; any other code is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        // Code 194 takes the same route as onConnected, guarded by view and meetEnded.
        if (result.getCode() == 194) {
            if (view != null && !meetEnded) {
                view.onMeetClosed();
            }
        }

    }

    /**
     * No callback is passed, so the result is not reported; does nothing after cleanup.
     */
    @Override
    public void updateRsvpStatus(Map<String, String> rsvpStatusMap) {
        if (meetInteractor != null) {
            meetInteractor.createTags(rsvpStatusMap, null);
        }
    }


}
