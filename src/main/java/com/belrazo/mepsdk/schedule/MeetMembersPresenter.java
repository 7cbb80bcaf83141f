/*
 * Builds the member lists for a meet-invite screen and then starts either a one-to-one audio call
 * or a meeting with invitees. initialize sorts the incoming entities into pinned team members,
 * binder members and the displayed members list, and records every user in allUsers. attachView
 * hands members to the view and registers for batch presence updates; detachView undoes both.
 * setSelected fetches presence in pages and remembers the queried users, so that
 * onBatchStatusChanged can write their status and ask the view to refresh. addEntities chooses
 * between the audio-call path and the meeting path, looking up the user's binder first when none
 * is bound, and startMeet sorts the contacts into invitee lists. Every view callback checks for a
 * null view, because the view may detach while requests are still pending.
 */
package com.belrazo.mepsdk.schedule;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import app.call2.CallManager2;
import app.feature.MeetFeatureConfig;
import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.PresenceManager;

import binder.members.MemberInviter;

import app.callback.ResultCallback;

import app.call.Call;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MeetMembersPresenter implements EntityListView, PresenceManager.BatchStatusListener {
    static final String TAG = "i";

    /**
     * Taken from CoreManager's team manager; this presenter is registered with it as a batch
     * status listener only between attachView and detachView.
     */
    private PresenceManager meetManager = CoreManager.getInstance().getTeamManager();
    /**
     * Null before attachView and after detachView, so every asynchronous callback checks it before
     * touching the UI.
     */
    MembersView view;
    /**
     * Filled by initialize with team members while showPinned is set, and returned by getSelected.
     */
    List<ContactInfo> pinnedItems = new ArrayList<>();
    /**
     * The list passed to the view in attachView; holds non-team binder members and ad hoc users,
     * in input order.
     */
    List<ContactInfo> members = new ArrayList<>();
    /**
     * prepareMeet compares the selection against this list through BinderUtil.matchesAllMembers to
     * decide whether the binder stays attached.
     */
    List<BoardUser> binderMembers = new ArrayList<>(); // Binder member users
    List<User2> allUsers = new ArrayList<>(); // all users including Binder members and ad hoc users

    /**
     * Created in initialize and released in cleanup; startMeet uses it only to rename the binder
     * after a meeting starts.
     */
    BinderInteractor4 meetInteractor;
    private BinderInteractor2 groupInteractor;
    private BinderSettingsInteractor userSession;
    /**
     * Starts true and is not reassigned in this class, so initialize sends team members to
     * pinnedItems.
     */
    private boolean showPinned = true;
    /**
     * Users passed to setSelected are appended here without de-duplication; onBatchStatusChanged
     * writes each presence status onto the first matching user.
     */
    private List<User2> presenceUsers = new ArrayList<>();

    public MeetMembersPresenter() {
    }

    @Override
    public void detachView() {
        // The view is cleared before the listener is removed, so a presence event that arrives in
        // between finds no view and skips the refresh.
        view = null;
        meetManager.removeBatchStatusListener(this);
    }

    @Override
    public List<User2> getBinderList() {
        // Returns the internal list itself, not a copy.
        return allUsers;
    }

    @Override
    public boolean isAllSelected(List<ContactInfo> users) {
        // True only for exactly one item whose target is a User2. Null or empty input gives
        // false.
        return (users != null && users.size() == 1 && users.get(0).getTarget() instanceof User2);
    }

    @Override
    public void addEntities(String topic, UserBinder boundBinder, MemberInviter.InviteOptions options, List<ContactInfo> users) {
        boolean isAllSelected = isAllSelected(users);
        // The runnable captures the arguments, so the same prepareMeet call can run now or after
        // the binder lookup returns.
        Runnable runnable = () -> prepareMeet(isAllSelected, users, boundBinder, options, topic);
        if (isAllSelected) {
            Object user = users.get(0).getTarget();
            // A binder is looked up only for a single user with no bound binder. On error the call
            // proceeds with whatever options.binder already held.
            if (user instanceof User2 && boundBinder == null) {
                queryBinderForUser((User2) user, new Callback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        // The found binder goes onto options only; prepareMeet still receives
                        // boundBinder, which is null on this path, so its binder-membership check
                        // is skipped.
                        options.binder = binder;
                        runnable.run();
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        runnable.run();
                    }
                });
            } else {
                runnable.run();
            }
        } else {
            runnable.run();
        }
    }

    public void queryBinderForUser(User2 user, Callback<UserBinder> callback) {
        // Asks the session manager for the user's binder by user ID, using query options derived
        // from that user, and reports the result through the callback.
        CoreManager.getInstance().getSessionManager().queryUserBinder(user.getUserId(), ConversationManager.getQueryOptions(user), callback);
    }

    private void prepareMeet(boolean isAllSelected, List<ContactInfo> users, UserBinder binder, MemberInviter.InviteOptions options, String topic) {
        // The audio path needs a single User2 target and VOIP support. Without VOIP, even one
        // selected user goes to the meeting path.
        if (isAllSelected && MeetFeatureConfig.hasVOIP()) { // start one-to-one audio call
            Object target = users.get(0).getTarget();
            User2 contact = target instanceof User2 ? (User2) target : null;
            if (view != null) {
                view.showLoadingDialog();
            }
            if (binder != null) {
                // When every selected user is a binder member, the call is tied to the binder.
                // Otherwise the binder is dropped and silent is set from isMeetEnabled, which
                // returns false for every contact.
                boolean isBinderMember = BinderUtil.matchesAllMembers(binderMembers, users);
                if (isBinderMember) {
                    options.binder = binder;
                } else {
                    options.binder = null;
                    options.silent = isMeetEnabled(contact);
                }
            }
            LiveMeetManager.getInstance().startAudioCall(topic, new UserContactAdapter(contact), options, new ResultCallback<Call>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (errorCode == 413) { //user limit error
                        if (view != null) {
                            view.showLimitError();
                        }
                    }
                    // Progress is hidden on every failure; the limit error is an extra message
                    // shown before it.
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onSuccess(Call call) {
                    // The new call is registered with CallManager2 before the view is told who was
                    // added and is closed.
                    CallManager2.getInstance().setCall(call);
                    if (view != null) {
                        view.onUserAdded(contact);
                        view.hideProgress();
                        view.dismiss();
                    }
                }
            });
        } else {
            // hide loading dialog
            if (view != null) {
                // The loading dialog is hidden here, because the meeting path reports progress
                // through hideProgress instead.
                view.hideLoadingDialog();
            }
            // A board ID is passed only when a binder is bound and all selected contacts are
            // binder members; otherwise the meeting starts without a board and options.binder is
            // cleared.
            final String boardId;
            if (binder != null) {
                boolean isBinderMember = BinderUtil.matchesAllMembers(binderMembers, users);
                if (isBinderMember) {
                    boardId = binder.getBoardId();
                } else {
                    boardId = null;
                    options.binder = null;
                }
            } else {
                boardId = null;
            }
            startMeet(topic, boardId, users, null, options);
        }
    }

    private boolean isMeetEnabled(User2 contact) {
        return false;
    }

    @Override
    public void attachView(MembersView v) {
        this.view = v;
        if (v != null) {
            // The view gets the list as it stands now, so members appear only if initialize ran
            // first.
            v.showMembers(members);
        }
        meetManager.addBatchStatusListener(this);
    }

    @Override
    public void cleanup() {
        // Interactors are nulled after cleanup, so a binder lookup that finishes later sees no
        // meetInteractor and skips the rename.
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }
        if (userSession != null) {
            // userSession comes from MyProfileInteractorImpl.getInstance and is only dropped here,
            // not cleaned up.
            userSession = null;
        }

        if (groupInteractor != null) {
            groupInteractor.cleanup();
            groupInteractor = null;
        }
    }

    @Override
    public void setSelected(List<ContactInfo> items) {
        // Null or empty input does nothing. Targets that are not a User2 get no presence query.
        if (items != null && !items.isEmpty()) {
            List<User2> users = new ArrayList<>();
            for (ContactInfo item : items) {
                if (item.getTarget() instanceof User2) {
                    users.add((User2) item.getTarget());
                }
            }
            // Users are appended, not replaced, so repeated selections keep growing presenceUsers.
            presenceUsers.addAll(users);

            // query presence in pages of 500 users
            int c = users.size();
            int perSize = 500;
            for (int i = 0; i < c; i += perSize) {
                // For 1,200 users the pages are 0–500, 500–1000 and 1000–1200; Math.min keeps the
                // last page inside the list.
                int j = Math.min(c, i + perSize);
                List<User2> users2 = users.subList(i, j);
                Log.d(TAG, "query presence pagination, {} - {}...", i, j);

                meetManager.fetchPresence(users2, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            // Each page that succeeds refreshes the view with the full items list,
                            // so a selection spanning three pages can refresh three times.
                            view.refreshPresence(items);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        // A failed page is only logged, and the view is not refreshed for it.
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);

                    }
                });
            }
        }
    }

    @Override
    public boolean hasSelection() {
        // Answers from the live meet's binder object through MeetUtils, not from any state held by
        // this presenter.
        return MeetUtils.canDeleteMeetEntity(LiveMeetManager.getInstance().getBinderObject());
    }

    BinderInteractor4 createMeetInteractor() {
        // Package-private factory called by initialize; a subclass in this package can override it
        // to supply another interactor.
        return new UserMeetsInteractor();
    }

    @Override
    public List<ContactInfo> getSelected() {
        // Returns the pinned team items built by initialize.
        return pinnedItems;
    }

    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> presenceDataList) {
        boolean changed = false;
        for (PresenceInteractor.PresenceData presenceData : presenceDataList) {
            for (User2 contact : presenceUsers) {
                // The inner loop stops at the first user with that ID, so duplicates in
                // presenceUsers after the first keep their old rank.
                if (presenceData.userId.equals(contact.getUserId())) {
                    contact.setRank(presenceData.status);
                    changed = true;
                    break;
                }
            }
        }
        // The view refreshes once per batch, passing null, and only when at least one status
        // matched a known user.
        if (changed && view != null) {
            view.refreshPresence(null);
        }
    }

    @Override
    public void initialize(List<EntityVO> items) {
        // Lists are appended to, not cleared, so calling initialize twice duplicates every entry.
        meetInteractor = createMeetInteractor();
        userSession = MyProfileInteractorImpl.getInstance();
        if (items != null) {
            for (EntityVO entity : items) {
                if (entity instanceof BinderMemberVO) {
                    BoardUser member = ((BinderMemberVO) entity).toBinderMember();
                    allUsers.add(member);
                    // A member is listed when it is team-type or is not the current user, so the
                    // current user as an individual stays only in allUsers.
                    if ((member.isBoardMemberType() || !member.isMyself2())) {
                        if (showPinned && member.isFromTeam()) {
                            pinnedItems.add(ContactInfo.fromUser(member));
                        } else {
                            // Non-team members go both to binderMembers, for the membership check
                            // in prepareMeet, and to the displayed list.
                            binderMembers.add(member);
                            members.add(ContactInfo.fromUser(member));
                        }
                    }
                } else if (entity instanceof UserObjectVO) {
                    User2 user = ((UserObjectVO) entity).toUserObject();
                    // Ad hoc users are shown and kept in allUsers, but are not added to
                    // binderMembers.
                    members.add(ContactInfo.fromUser(user));

                    allUsers.add(user);
                }
            }
        }
    }

    private void startMeet(String meetTopic, String boardId,
                           final List<ContactInfo> contacts, String binderTopic, MemberInviter.InviteOptions options) {
        // Null options means the meeting starts with editing and email both off.
        final boolean canEdit = options != null && options.canEdit;
        final boolean emailEnabled = options != null && options.emailEnabled;
        LiveMeetManager.getInstance().startMeetWithParams(meetTopic, null, boardId, false, canEdit, emailEnabled,
                new LiveMeetManager.StartCallback() {
                    @Override
                    public void onStartSuccess(final String meetId) {
                        // Invitations are sent only for a non-empty contact list; otherwise
                        // progress is simply hidden.
                        if (contacts != null && contacts.isEmpty() == false) {
                            List<String> emailList = new ArrayList<>();
                            List<String> phoneNumberList = new ArrayList<>();
                            List<String> userIds = new ArrayList<>();
                            List<String> groupIds = new ArrayList<>();
                            List<String> binderMemberIds = new ArrayList<>();
                            for (ContactInfo contactInfo : contacts) {
                                if (contactInfo == null) {
                                    continue;
                                }
                                Object o = contactInfo.getTarget();
                                // Team targets, and team-type board users that have a group, go to
                                // group IDs and nothing else. A team-type board user without a
                                // group is dropped.
                                if (o instanceof UserTeam) {
                                    groupIds.add(((UserTeam) o).getGroupId());
                                    continue;
                                } else if (o instanceof BoardUser) {
                                    BoardUser boardUser = (BoardUser) o;
                                    if (boardUser.isBoardMemberType()) {
                                        UserTeam userTeam = boardUser.getUserGroup();
                                        if (userTeam != null) {
                                            groupIds.add(userTeam.getGroupId());
                                        }
                                        continue;
                                    }
                                }

                                String email = contactInfo.getEmail2();
                                String phoneNumber = contactInfo.getPhoneNumber();
                                String userId = contactInfo.getUserId2();
                                String key = contactInfo.getKey();
                                // Other contacts go into exactly one list, by the first non-empty
                                // value of user ID, key, email or phone. For example, a contact
                                // with no user ID but a key and an email is invited by key only,
                                // and a contact with none of these is skipped.
                                if (!TextUtils.isEmpty(userId)) {
                                    userIds.add(userId);
                                } else if (!TextUtils.isEmpty(key)) {
                                    binderMemberIds.add(key);
                                } else if (!TextUtils.isEmpty(email)) {
                                    emailList.add(email);
                                } else if (!TextUtils.isEmpty(phoneNumber)) {
                                    phoneNumberList.add(phoneNumber);
                                }
                            }

                            InviteesVO vo = new InviteesVO();
                            vo.setEmails(emailList);
                            vo.setPhoneNumbers(phoneNumberList);
                            vo.setUserIds(userIds);
                            vo.setGroupIds(groupIds);
                            // Keys are sent as unique IDs.
                            vo.setUniqueIds(binderMemberIds);

                            LiveMeetManager.getInstance().inviteToMeetFromVo(vo, null, new MeetCallback<Void>() {
                                @Override
                                public void onSuccess(Void data) {
                                    if (view != null) {
                                        view.hideProgress();
                                    }
                                }

                                @Override
                                public void onError(MeetError error) {
                                    if (view != null) {
                                        view.hideProgress();
                                    }
                                    Log.e(TAG, "onError called with: errorCode = {}, message = {}",
                                            error.getErrorCode(), error.getMessage());
                                    // After the error is logged, the error code is passed to
                                    // UserCapUtil for handling.
                                    UserCapUtil.handleMeetError(error.getErrorCode());
                                }
                            });
                        } else if (view != null) {
                            view.hideProgress();
                        }

                        if (!TextUtils.isEmpty(binderTopic)) {
                            // After the meeting starts, its binder is found by meeting ID so it
                            // can be renamed to binderTopic.
                            new UserBindersInteractorImpl().findBinder(meetId, null, null, new Callback<UserBinder>() {
                                @Override
                                public void onSuccess(final UserBinder binder) {
                                    // meetInteractor is checked again because cleanup may have run
                                    // while the lookup was pending.
                                    if (meetInteractor != null && !TextUtils.isEmpty(binderTopic)) {
                                        meetInteractor.updateBinder(binder, null, 0L, 0L, null,
                                                binderTopic, canEdit,
                                                null, null, null, false, false, binder.isWaitingRoomEnabled(),
                                                new Callback<UserBinder>() {
                                                    @Override
                                                    public void onSuccess(UserBinder result) {
                                                    }

                                                    @Override
                                                    public void onError3(int errorCode, String message) {
                                                        Log.e(TAG, "onError updateMeet: errorCode = {}, message = {}",
                                                                errorCode, message);
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onError3(int errorCode, String message) {
                                    Log.e(TAG, "onError queryMeet: errorCode = {}, message = {}", errorCode, message);
                                }
                            });
                        }
                        if (view != null) {
                            // The view is told the meeting started and is closed without waiting
                            // for the invite or rename callbacks.
                            view.onMeetStarted();
                            view.dismiss();
                        }
                    }

                    @Override
                    public void onStartFailed(int errCode, String errMsg) {
                        if (errCode == 413) { //user limit error
                            if (view != null) {
                                view.showLimitError();
                            }
                        }
                        // The global progress indicator is dismissed even when no view is
                        // attached.
                        ProgressHelper.dismiss2();
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

}
