/*
 * Drives the meeting-scheduling form. attachView fills the form with a default time slot and
 * topic, showMembers and onBatchStatusChanged keep invitee presence current, and
 * showMemberSelection creates the meeting and then invites the chosen contacts. initialize must
 * run before attachView for its start time to be used. initialize and cleanup pair the EventBus
 * registration, and attachView and detachView pair the presence listener. A local binder is first
 * synced and refetched through ScheduleSyncCallback, which then re-enters showMemberSelection with
 * the fetched binder.
 */
package com.belrazo.mepsdk.schedule;

import android.text.TextUtils;

import app.binder.support.InteractorFactory;
import app.feed.CoreManager;
import app.feed.PresenceManager;
import app.feed.model.ActionResult;
import app.feed.model.FeedAction;
import app.util.LocalBoardUtils;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contact2.MeetInfo;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Backs the schedule form. It registers for EventBus events in initialize() and for presence
 * batches in attach(). release() and detach() undo each of these.
 */
public class SchedulePresenter implements MemberListView2, PresenceManager.BatchStatusListener {
    static final String TAG = "s";

    /**
     * Null before attachView and after detachView; every callback below checks it before touching
     * the form.
     */
    ScheduleView view;
    private final BinderInteractor4 meetingInteractor = new UserMeetsInteractor();
    private final BinderSettingsInteractor sessionInteractor = MyProfileInteractorImpl.getInstance();
    /**
     * Used both for presence queries and for the batch listener registered in attachView.
     */
    private PresenceManager presenceManager = CoreManager.getInstance().getTeamManager();
    /**
     * True while a local binder is being synced and refetched; it blocks a second sync, and in the
     * re-entered showMemberSelection it blocks a second progress display.
     */
    private boolean syncing;
    /**
     * Milliseconds whose calendar date becomes the default meeting date; it stays 0 when
     * initialize receives 0.
     */
    private long startTime = 0l;
    /**
     * Every User2 seen by showMembers, appended on each call; onBatchStatusChanged updates ranks
     * on these same objects.
     */
    private List<User2> contacts = new ArrayList<>();

    @Override
    public void initialize(Long data) {
        // Registration happens before the zero check, so even with no data the presenter receives
        // ActionResult events and cleanup has a registration to undo. greenrobot EventBus throws
        // if the same object registers twice, so initialize runs once per cleanup.
        EventBus.getDefault().register(this);
        // A value of 0 leaves startTime at 0, so setScheduleTimes takes its date from epoch time
        // 0.
        if (data.longValue() == 0L) {
            Log.w(TAG, "initialize(), no data");
            return;
        }
        startTime = data;
    }

    @Override
    public void cleanup() {
        meetingInteractor.cleanup();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void detachView() {
        view = null;
        // Undoes the addBatchStatusListener call in attachView.
        presenceManager.removeBatchStatusListener(this);
    }

    @Override
    public boolean hasMoreMembers() {
        // True only when meetings are enabled in the profile settings and the binder manager
        // reports isAutoRecordMeetEnable.
        return sessionInteractor.getSettings().isMeetEnabled() && CoreManager.getInstance().getBinderManager().isAutoRecordMeetEnable();
    }

    @Override
    public boolean isEmpty() {
        return CoreManager.getInstance().getUserManager().getCurrentUser().isEmpty();
    }

    @Override
    public boolean isLoading() {
        // Uses the same meet-enabled check as hasMoreMembers, but pairs it with canRecordMeet.
        return sessionInteractor.getSettings().isMeetEnabled() && CoreManager.getInstance().getBinderManager().canRecordMeet();
    }

    @Override
    public void showMembers(final List<ContactInfo> contactInfos) {
        // Null or empty input does nothing, so contacts and the view stay untouched.
        if (contactInfos != null && contactInfos.size() > 0) {
            final List<User2> userContacts = new ArrayList<>();

            for (ContactInfo contactInfo : contactInfos) {
                // Only User2 entities are queried for presence; teams and other entity types are
                // left out of both the query and contacts.
                if (contactInfo.getEntity() instanceof User2) {
                    userContacts.add((User2) contactInfo.getEntity());
                }
            }

            contacts.addAll(userContacts);
            int totalPageCount = userContacts.size();
            // query presence in pages of 500 users
            final int pageSize = 500;
            // Example: 1,200 users give the pages 0–500, 500–1,000 and 1,000–1,200, which means
            // three fetches whose callbacks each refresh the view.
            for (int i = 0; i < totalPageCount; i += pageSize) {
                int endIndex = Math.min(totalPageCount, i + pageSize);
                // subList is a view backed by userContacts, which is not changed after this point.
                List<User2> pageInfos = userContacts.subList(i, endIndex);
                Log.d(TAG, "query presence pagination, {} - {}...", i, endIndex);
                presenceManager.fetchPresence(pageInfos, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        // Each completed page refreshes the view with the full input list, not
                        // just that page, so the view redraws once per page.
                        if (view != null) {
                            view.refreshInvitees(contactInfos);
                        }

                    }

                    @Override
                    public void onError3(int errorCode, final String errorMessage) {
                        // Errors are only logged; the view keeps its state and the other pages
                        // still run.
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }

        }

    }

    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> presenceEvents) {
        boolean refresh = false;
        for (PresenceInteractor.PresenceData event : presenceEvents) {
            // This is a linear scan per event, so E events against C contacts take up to E×C
            // comparisons. The break stops at the first contact with that id, so for a user
            // appended twice by showMembers only the first copy is updated.
            for (User2 user : contacts) {
                if (!event.userId.equals(user.getUserId())) {
                    continue;
                }
                // The status is written into the same User2 instance held in contacts.
                user.setRank(event.status);
                refresh = true;
                break;
            }
        }
        if (refresh && view != null) {
            // Refreshes at most once per batch, and only when some event matched a known contact;
            // null is passed because no new list is supplied.
            view.refreshInvitees(null);
        }
    }

    @Override
    public void showMemberSelection(MeetInfo meetInfo,  final List<ContactInfo> contactInfos, final UserBinder binder, List<BoardUser> boardUsers) {
        // binderId is set only when a binder exists and BinderUtil.matchesAllMembers accepts the
        // board users against the contacts; otherwise the meeting is created without a binder id.
        String binderId = null;
        if (binder != null && BinderUtil.matchesAllMembers(boardUsers, contactInfos)) {
            binderId = binder.getBoardId();
        }

        Log.d(TAG, "schedule: binderId={}, meeting info = {}", binderId, meetInfo);

        // sync a local binder with the server first
        if (binder != null && binder.isLocal() && !TextUtils.isEmpty(binderId) && !syncing) {
            if (view != null) {
                view.showProgress();
            }

            syncing = true;

            // The callback carries the binder and form state, so the re-entered call gets the same
            // meetInfo, contacts and board users.
            LocalBoardUtils.syncLocalBoard(binder.getBoardId(), new ScheduleSyncCallback(this, binder, meetInfo, contactInfos, boardUsers));
        } else {
            // A null meetInfo ends the call with no effect.
            if (meetInfo != null) {
                long end = meetInfo.getEndDate().getTime();
                long start = meetInfo.getStartDate().getTime();
                // When the duration is over the limit, the method returns before showing progress
                // or calling the server.
                if (UserCapUtil.isMeetDurationExceeded(end - start)) {
                    return;
                }

                // In the re-entered call after a sync, syncing is still true and progress is
                // already showing from the first call, so it is not shown again.
                if (view != null && !syncing) {
                    view.showProgress();
                }
                // Stays null when none of the five options below applies, and is then passed to
                // createBinder as null.
                Map<String, String> meetOptionSettings = null;
                // 1. disable video?
                if (!CoreManager.getInstance().getBinderManager().isVideoEnabled()) {
                    Log.d(TAG, "schedule: video disabled");
                    meetOptionSettings = new HashMap<>();
                    meetOptionSettings.put("API_disable_video", "1");
                }

                // 2. host video on?
                if (meetInfo.isRecordingEnabled()) {
                    if (meetOptionSettings == null) {
                        meetOptionSettings = new HashMap<>();
                    }
                    meetOptionSettings.put("API_host_video_on", "1");
                }

                // 3. participant video on?
                if (meetInfo.isChatEnabled()) {
                    if (meetOptionSettings == null) {
                        meetOptionSettings = new HashMap<>();
                    }
                    meetOptionSettings.put("API_participant_video_on", "1");
                }

                // 4. mute participants upon entry?
                if (meetInfo.isScreenSharingEnabled()) {
                    if (meetOptionSettings == null) {
                        meetOptionSettings = new HashMap<>();
                    }
                    meetOptionSettings.put("API_mute_participants_upon_entry", "1");
                }

                // 5.vendor recording type
                if (!TextUtils.equals(meetInfo.getRecordingMode(), "none")) {
                    if (meetOptionSettings == null) {
                        meetOptionSettings = new HashMap<>();
                    }

                    meetOptionSettings.put("vendor_recording_type", meetInfo.getRecordingMode());
                }

                BinderInteractor4.VendorMeetServiceData serviceData = null;
                // Service data is built only for a non-default service type; Objects.equals makes
                // a null type count as non-default. The join URL fills both URL arguments.
                if (!Objects.equals(meetInfo.getServiceType(), "SERVICE_DEFAULT")) {
                    serviceData = new BinderInteractor4.VendorMeetServiceData(meetInfo.getServiceType(), meetInfo.getJoinUrl(), meetInfo.getJoinUrl(), meetInfo.getRoomId(), meetInfo.getOwnerName());
                }

                // Start and end are passed as epoch milliseconds; binderId may be null from the
                // check above.
                meetingInteractor.createBinder(meetInfo.getMeetingName(), meetInfo.getStartDate().getTime(), meetInfo.getEndDate().getTime(), meetInfo.getTitle(), binderId, meetInfo.getHostName(), meetInfo.isJoinBeforeHost(), meetInfo.getHostEmail(), meetInfo.getMeetingId(), meetInfo.isPrivate(), meetInfo.isPassword(), meetInfo.isWaitingRoomEnabled(), meetOptionSettings, serviceData, new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(final UserBinder binder) {
                        Log.i(TAG, "schedule onCompleted()");

                        // With no invitees, the meeting is complete once it is created; the else
                        // branch below handles that case.
                        if (contactInfos != null && !contactInfos.isEmpty()) {
                            List<String> emails = new ArrayList<>();
                            List<String> userIds = new ArrayList<>();
                            List<String> groupIds = new ArrayList<>();
                            List<String> phones = new ArrayList<>();

                            // Each contact lands in at most one list. Team entities give a team
                            // id; other contacts prefer user id, then email, then phone, and a
                            // contact with none of the three is dropped. Example: a contact with
                            // an empty user id and a set email goes to emails only.
                            for (ContactInfo contactInfo : contactInfos) {
                                if (contactInfo == null) {
                                    continue;
                                }
                                if (contactInfo.getEntity() instanceof UserTeam) {
                                    groupIds.add(((UserTeam) contactInfo.getEntity()).getTeamId());
                                    continue;
                                }

                                if ((contactInfo.getEntity() instanceof BoardUser) && ((BoardUser) contactInfo.getEntity()).isTeam()) {
                                    groupIds.add(((BoardUser) contactInfo.getEntity()).getTeam().getTeamId());
                                    continue;
                                }

                                String userEmail = contactInfo.getEmail2();
                                String userId = contactInfo.getUserId2();
                                String phoneNumber = contactInfo.getPhoneNumber();
                                if (!TextUtils.isEmpty(userId)) {
                                    userIds.add(userId);
                                } else if (!TextUtils.isEmpty(userEmail)) {
                                    emails.add(userEmail);
                                } else if (!TextUtils.isEmpty(phoneNumber)) {
                                    phones.add(phoneNumber);
                                }
                            }

                            InviteesVO invitation = new InviteesVO();
                            invitation.setEmails(emails);
                            invitation.setUserIds(userIds);
                            invitation.setTeamIds(groupIds);
                            invitation.setPhoneNumbers(phones);
                            // The binder passed here is the one createBinder returned, not the
                            // method's binder parameter.
                            meetingInteractor.addInvitees(binder, null, invitation, new Callback<Void>() {
                                @Override
                                public void onCompleted(Void result) {
                                    Log.v(TAG, "inviteToMeet onCompleted()");

                                    if (view != null) {
                                        view.showScheduled();
                                        view.hideProgress();
                                        view.dismiss();
                                    }

                                }

                                @Override
                                public void onError3(int errorCode, final String errorMessage) {
                                    Log.i(TAG, "inviteToMeet onError(), errorCode={}, message={}", errorCode, errorMessage);
                                    // The meeting already exists at this point, so its detail is
                                    // reloaded with no callback before the error is shown. The
                                    // form stays open because dismiss is not called.
                                    meetingInteractor.getBinderDetail(binder, null);

                                    if (view != null) {
                                        view.showError(errorCode, errorMessage);
                                        view.hideProgress();
                                    }
                                }
                            });
                        } else {
                            if (view != null) {
                                view.showScheduled();
                                view.hideProgress();
                                view.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onError3(int errorCode, final String errorMessage) {
                        // Creation failed, so no invitees are sent; the error is shown and the
                        // form stays open.
                        Log.i(TAG, "schedule onError(), errorCode={}, message={}", errorCode, errorMessage);

                        if (view != null) {
                            view.showError(errorCode, errorMessage);
                            view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the default slot: the calendar date of start combined with the current time of day,
     * rounded up to the next half hour, lasting one hour.
     */
    private void setScheduleTimes(Long start, MeetInfo info) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);

        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // current time of day on the given date, rounded up to the next half hour
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The time always moves forward, even on a boundary: 14:00 becomes 14:30, 14:10 becomes
        // 14:30, 14:30 becomes 15:00 and 14:45 becomes 15:00. Calendar.add carries 23:45 into the
        // next day.
        if (minute < 30) {
            calendar.add(Calendar.MINUTE, 30 - minute);
        } else {
            calendar.add(Calendar.MINUTE, 60 - minute);
        }
        if (info != null) {
            info.setStartDate(calendar.getTime());
        }
        // The end is exactly one hour after the rounded start.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        if (info != null) {
            info.setEndDate(calendar.getTime());
        }
    }

    /**
     * Uses EventBus's default thread mode, so this runs on whichever thread posts the event.
     */
    @Subscribe
    public void onSubscribeEvent(ActionResult actionResult) {
        // Only code 105 is handled; every other code is ignored.
        switch (actionResult.getCode()) {
            // the payload carries the updated list of selected invitees
            case 105:
                // The payload is cast without a check to a list of ContactInfo.
                List<ContactInfo> contactInfos = (List<ContactInfo>) actionResult.getPayload();
                if (view != null) {
                    view.showSelectedInvitees(contactInfos);
                }
                break;
        }
    }

    @Override
    public void attachView(ScheduleView view) {
        // The view is stored first so the showForm call below and later callbacks can reach it.
        this.view = view;
        // A new MeetInfo is built on each attach, so the form is reset to defaults every time a
        // view attaches.
        MeetInfo meetInfo = new MeetInfo();
        setScheduleTimes(startTime, meetInfo);

        // Join-before-host defaults to the binder manager's auto-record setting.
        meetInfo.setJoinBeforeHost(CoreManager.getInstance().getBinderManager().isAutoRecordMeetEnable());

        if (this.view != null) {
            // The default topic is the profile display name, falling back to the unique id when
            // the name is empty.
            String meetingTopic = MyProfileInteractorImpl.getInstance().getSettings().getDisplayName();
            if (TextUtils.isEmpty(meetingTopic)) {
                meetingTopic = MyProfileInteractorImpl.getInstance().getSettings().getUniqueId();
            }
            this.view.showForm(meetInfo, meetingTopic);
        }
        // Registered last; detachView removes it.
        presenceManager.addBatchStatusListener(this);
    }

    /**
     * Callback for syncLocalBoard. It holds an explicit presenter reference plus the form state of
     * the call that started the sync.
     */
    class ScheduleSyncCallback implements Callback<String> {

        final SchedulePresenter presenter;
        final UserBinder binder;
        final MeetInfo meetInfo;
        final List contactInfos;
        final List boardUsers;

        ScheduleSyncCallback(SchedulePresenter presenter, UserBinder binder, MeetInfo meetInfo, List contactInfos, List boardUsers) {
            this.presenter = presenter;
            this.binder = binder;
            this.meetInfo = meetInfo;
            this.contactInfos = contactInfos;
            this.boardUsers = boardUsers;
        }

        @Override
        public void onCompleted(String payload) {
            Log.i(TAG, "syncLocalBoard: response={}", payload);
            // The sync response payload is used as the binder id to fetch the server copy.
            InteractorFactory.getInstance().getBinderInteractor().fetchBinder(payload, new BinderQueryCallback(this));
        }

        /**
         * Second step of the sync: on success it posts the scheduled event and resumes scheduling
         * with the fetched binder.
         */
        class BinderQueryCallback  implements Callback<UserBinder> {

            final ScheduleSyncCallback outer;

            BinderQueryCallback(ScheduleSyncCallback outer) {
                this.outer = outer;
            }

            @Override
            public void onCompleted(UserBinder binder) {
                Log.i(TAG, "queryBinder: success");
                // The event pairs the original local binder's board id with the fetched binder.
                FeedAction action = new FeedAction(FeedAction.ActionType.MEET_SCHEDULED, outer.binder.getBoardId(), binder);
                EventBus.getDefault().post(action);
                outer.presenter.showMemberSelection(outer.meetInfo, outer.contactInfos, binder, outer.boardUsers);
                // syncing is cleared only after the re-entered call returns, so that call skips
                // both the sync branch and the second progress display.
                outer.presenter.syncing = false;
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
                // Both failure paths clear syncing so a later attempt can sync again, and they
                // hide the progress that the sync branch showed.
                outer.presenter.syncing = false;
                if (outer.presenter.view != null) {
                    outer.presenter.view.hideProgress();
                }
            }
        }

        @Override
        public void onError3(int errorCode, String errorMessage) {
            Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
            presenter.syncing = false;
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }
    }
}
