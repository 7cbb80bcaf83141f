/*
 * Drives a meeting detail screen: it holds one meeting binder (baseObject), opens it for live
 * updates through binderInteractor2, and pushes member lists, owner and edit permission to a
 * MeetView. Meeting-level work goes through meetInteractor: reminder time, owner update, join,
 * archive, restore and recurrence edits. Recurrence edits are built as a MeetInfo from the
 * original series and sent back through updateMeetInfo. Batch callbacks and EventBus ActionResult
 * events keep the screen in sync: they refresh members, dismiss the screen when the binder goes
 * away, or copy a recording into another binder. initialize must run before calls that need the
 * interactors, and cleanup releases both.
 */
package com.belrazo.mepsdk.meetflow;

import app.ApplicationDelegate;
import app.RepeatManager;
import app.feed.CoreManager;
import app.feed.model.ActionResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.feed2.BinderPresenter;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignInfo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.RecordingUrlRequest;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.contact2.MeetInfo;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.schedule.RsvpCallback;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

import recurrence.RecurrenceDateTime;

/**
 * Also a BinderInteractor4.BinderBatchListener; initialize registers this instance with
 * meetInteractor through addBatchListener, so batch callbacks reach it only after initialize.
 */
public class MeetPresenter extends BinderPresenter<MeetView, UserBinder>
    implements BinderInteractor4.BinderBatchListener {
    static final String TAG = "c";
    /**
     * Per-binder interactor for membership, member resources, owner info and resource copies. It
     * is null until initialize and again after cleanup. It is separate from the inherited
     * binderInteractor that createMeetInfo uses.
     */
    private BinderInteractor binderInteractor2;
    /**
     * Created by createMeetInteractor in initialize and used for binder info, time, owner, join,
     * archive and restore calls. It is null outside the initialize-to-cleanup window.
     */
    private BinderInteractor4 meetInteractor;
    /**
     * Sticky flag: showMembers sets it once the meeting has ended and its scheduled end is past,
     * and nothing in this class clears it, so later member loads keep the merged roster view.
     */
    private boolean meetExpired;

    public MeetPresenter() {
        meetExpired = false;
    }

    /**
     * Scans the inner board members for the signed-in user's id. Only a member, or any case with
     * draftFlow set, gets a listener and loadUserBinder; everyone else gets a one-time static
     * render. With no baseObject it only logs a warning.
     */
    private void loadBinder() {
        if (baseObject != null) {
            boolean isMember = false;
            Iterator<BoardUser> memberIterator = baseObject.getInnerBoard().getMembers().iterator();
            while (memberIterator.hasNext()) {
                BoardUser boardUser = memberIterator.next();
                // Settings are read on each pass; when they are null no member can match, so
                // isMember stays false.
                Member settings = MyProfileInteractorImpl.getInstance().getSettings();
                if ((settings != null) && (boardUser.getUserId().equals(settings.getUserId()))) {
                    isMember = true;
                    break;
                }
            }
            // Open the binder for live updates when the current user is a member or a flow is set
            if (!isMember && draftFlow == null) {
                // Static path: members and owner come from the board already in baseObject. The
                // edit flag here comes from MeetUtils.canEditMeet(baseObject), not from this
                // class's canEditMeet.
                if (view != null) {
                    showMembers(baseObject.getInnerBoard().getMembers());
                    view.showBinder(baseObject.getInnerBoard().getOwner());
                    view.setMembers(getMemberList(), MeetUtils.canEditMeet(baseObject));
                }
                return;
            }
            // binderInteractor2 is used unchecked from here on, so this branch needs initialize to
            // have run. Every listener callback except onConnected ends in refreshView;
            // onConnected dismisses the view.
            binderInteractor2.addBinderListener(new BinderInteractor.EmptyBinderListener()
            {
                @Override
                public void onBinderOpened()
                {
                    Log.d(TAG, "onBinderUpdated");
                    MeetPresenter.this.refreshView();
                }

                @Override
                public void onConnected()
                {
                    Log.d(TAG, "onBinderDeleted");
                    if (MeetPresenter.this.view != null) {
                        MeetPresenter.this.view.dismiss();
                    }
                }

                @Override
                public void onOfflineChanged(boolean offline)
                {
                    MeetPresenter.this.refreshView();
                }

                @Override
                public void onSyncStarted()
                {
                    Log.d(TAG, "onBinderUpToDate");
                    MeetPresenter.this.refreshView();
                }
            });
            // The second argument is null; this class reacts to the load only through the listener
            // added above.
            binderInteractor2.loadUserBinder(baseObject, null);
            return;
        }
        Log.w(TAG, "onBinderLoadSuccess: no base object!");
    }

    /**
     * Re-renders from binderInteractor2. loadMembers starts an asynchronous fetch whose result
     * later reaches showMembers, while the reset, setMembers and showBinder calls below run at
     * once with current data. getBinderInfo is called unchecked, so initialize must have run.
     */
    private void refreshView() {
        loadMembers();
        if (view != null) {
            view.resetMembers();
            view.setMembers(getMemberList(), canEditMeet());
            view.showBinder(binderInteractor2.getBinderInfo().getOwner());
        }
    }

    /**
     * Excludes this occurrence from the series: its start time becomes a RecurrenceDateTime
     * appended to the exdate list, which goes back through updateMeetInfo in the MeetInfo
     * description field.
     */
    private void addRepeatDate() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(baseObject.getScheduledStartTime());
        // MONTH is zero-based, hence the +1 (June reads 5, is written 6).
        RecurrenceDateTime dateTime = new RecurrenceDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        String exdate = baseObject.getExdate();
        // Comma-joined list: with exdate null or empty the result is just the new entry; with an
        // existing entry A it becomes A, a comma, then the new entry.
        String exdates = TextUtils.isEmpty(exdate) ? dateTime.toString() : exdate + "," + dateTime.toString();
        MeetInfo meetInfo = createMeetInfo();
        meetInfo.setDescription(exdates);
        updateMeetInfo(meetInfo);
    }

    @Override
    public void attachView(MeetView meetView) {
        super.attachView(meetView);
        // Runs after super.attachView on every attach. It does nothing before initialize has
        // created meetInteractor.
        cancelInteractorCall();
    }

    /**
     * Returns true whenever CoreManager reports no connection. When connected, the answer is
     * binderInteractor2.hasPendingUpdates(), which needs initialize to have run.
     */
    public boolean canEditMeet() {
        if (!CoreManager.getInstance().isConnected()) {
            return true;
        }
        return binderInteractor2.hasPendingUpdates();
    }

    /**
     * Builds a MeetInfo snapshot of the original series, not this occurrence. Several fields carry
     * other values: hostName holds the agenda, hostEmail the rrule, title the timezone,
     * description the exdate list and meetingId the reminder time. updateMeetInfo reads them back
     * from the same fields, so the two methods must change together.
     */
    private MeetInfo createMeetInfo() {
        UserBinder binder = baseObject.copyWithOriginalRecurrent();
        MeetInfo meetInfo = new MeetInfo();
        meetInfo.setMeetingName(binder.getMeetTopic());
        meetInfo.setHostName(binder.getMeetAgenda());
        meetInfo.setStartDate(new Date(binder.getScheduledStartTime()));
        meetInfo.setEndDate(new Date(binder.getScheduledEndTime()));
        meetInfo.setHostEmail(binder.getRrule());
        meetInfo.setTitle(binder.getMeetTimezone());
        meetInfo.setDescription(binder.getExdate());
        meetInfo.setRecurring(true);
        // Uses the inherited binderInteractor, not binderInteractor2.
        meetInfo.setJoinBeforeHost(binderInteractor.hasPendingUpdates());
        meetInfo.setMeetingId(binder.getReminderTime());
        meetInfo.setPassword(binder.isPasswordProtected());
        meetInfo.setPrivate(binder.isPrivate());
        return meetInfo;
    }

    /**
     * Sends reminderTime through updateBinderTime for baseObject. It does nothing while
     * meetInteractor is null, and errors are only logged, so the view gets no feedback either way.
     */
    public void createReminder(long reminderTime)
    {
        if (meetInteractor != null) {
            meetInteractor.updateBinderTime(baseObject, reminderTime, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createMeetReminder errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onSuccess(Void result) {}
            });
        }
    }

    /**
     * Needs both meetInteractor and baseObject. It fetches the binder detail and, on success,
     * calls onMeetDeleted on the view; an error is only logged.
     */
    public void deleteMeet()
    {
        if ((meetInteractor != null) && (baseObject != null))
        {
            Log.i(TAG, "deleteNormalMeet");
            meetInteractor.getBinderDetail(baseObject, new Callback<UserBinder>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteMeet errorCode{} message{}", errorCode, message);
                }

                @Override
                public void onSuccess(UserBinder userBinder) {
                    if (view != null) {
                        view.onMeetDeleted();
                    }
                }
            });
        }
    }

    /**
     * Routes by type: 10 calls editRecurringMeet with the binder as given, and 20 archives the
     * binder as given. Any other value, such as 0, archives the copy from
     * copyWithOriginalRecurrent.
     */
    public void deleteMeetByType(UserBinder binder, int type)
    {
        if (type == 10)
        {
            editRecurringMeet(binder);
            return;
        }
        if (type == 20)
        {
            deleteRecurringMeet(binder);
            return;
        }
        deleteRecurringMeet(binder.copyWithOriginalRecurrent());
    }

    /**
     * Archives the binder with progress shown around the call. There is no null check on
     * meetInteractor, so it needs initialize to have run. Both outcomes only hide progress; errors
     * are not passed to the view.
     */
    public void deleteRecurringMeet(UserBinder binder)
    {
        if (view != null) {
            view.showProgress();
        }
        this.meetInteractor.archiveBinder(binder, new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // meetInteractor and binderInteractor2 are nulled after cleanup, so the null-guarded
        // methods become no-ops after cleanup.
        super.cleanup();
        if (this.meetInteractor != null) {
            this.meetInteractor.cleanup();
            this.meetInteractor = null;
        }
        if (this.binderInteractor2 != null) {
            this.binderInteractor2.clearListeners();
            this.binderInteractor2 = null;
        }
    }

    /**
     * Calls joinBinder for the given binder and shows progress until either callback fires. It is
     * skipped entirely while meetInteractor is null.
     */
    public void editRecurringMeet(UserBinder binder)
    {
        if (meetInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            meetInteractor.joinBinder(binder, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Checks in order: single occurrence, then original meet, then last occurrence. A single
     * occurrence and the fallback both add an exdate. An occurrence that is both original and last
     * takes the date-range path, because that check comes first.
     */
    public void editRepeatRule()
    {
        boolean isOnlyOne = MeetUtils.isSingleOccurrence(baseObject);
        boolean isOriginalMeet = MeetUtils.isSameBinder(baseObject);
        boolean isLastMeet = MeetUtils.isLastMeetOccurrence(baseObject);
        Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);
        if (isOnlyOne) {
            addRepeatDate();
        } else if (isOriginalMeet) {
            updateRepeatDateRange();
        } else if (isLastMeet) {
            updateRepeatEndDate();
        } else {
            addRepeatDate();
        }
    }

    /**
     * Returns a fresh empty list before initialize and after destroy, never null.
     */
    List<Resource> getMemberList() {
        if (binderInteractor2 != null) {
            return this.binderInteractor2.getMembers();
        }
        return new ArrayList();
    }

    @Override
    public void initialize(BoardItem item) {
        super.initialize(item);
        // Both interactors are created here, so calls that need them before initialize either
        // return early or do nothing.
        meetInteractor = createMeetInteractor();
        meetInteractor.addBatchListener(this);
        meetInteractor.addStatusListener(RsvpCallback.INSTANCE);
        binderInteractor2 = new BinderInteractor2();
    }

    /**
     * Finds the member resource with this id in binderInteractor2's list and fetches its public
     * view URL. resourceId must be non-null because equals is called on it.
     */
    public void loadMemberDetail(final String resourceId)
    {
        if (binderInteractor2 == null) {
            return;
        }
        List<Resource> members = binderInteractor2.getMembers();
        Resource selectedItem = null;
        Iterator<Resource> iterator = members.iterator();
        while (iterator.hasNext()) {
            Resource fileItem = iterator.next();
            if (resourceId.equals(fileItem.getId())) {
                selectedItem = fileItem;
                break;
            }
        }
        // No match ends the call silently, with no error shown.
        if (selectedItem == null) {
            return;
        }
        // On success only viewUrl reaches the view, through onMemberRemoved; pictureUrl and
        // downloadUrl are not used.
        binderInteractor2.fetchPublicViewUrl(selectedItem, new RecordingUrlRequest() {
            @Override
            public void onError(int errorCode, String message)
            {
                if (view != null) {
                    view.showMemberError();
                }
            }

            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl)
            {
                if (view != null) {
                    view.onMemberRemoved(viewUrl);
                }
            }
        });
    }

    /**
     * Uses the LiveMeetManager singleton instead of the interactors, so it works before
     * initialize; errors are only logged.
     */
    public void loadTelConferences(String meetId) {
        LiveMeetManager.getInstance().getMeetTelConf(meetId, new Callback<List<SignInfo>>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "getMeetTelConf errorCode{} message{}", errorCode, message);
            }

            @Override
            public void onSuccess(List<SignInfo> telConferences) {
                if (view != null) {
                    view.showTelConferences(telConferences);
                }
            }
        });
    }

    /**
     * Updates the binder owner, with progress shown until either outcome. It is skipped while
     * meetInteractor is null.
     */
    public void modifyMeet(UserBinder binder) {
        if (meetInteractor != null)
        {
            if (view != null) {
                view.showProgress();
            }
            meetInteractor.updateBinderOwner(binder, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Same routing as deleteMeetByType: 10 calls modifyMeet, and 20 restores the binder as given.
     * Any other value restores the copyWithOriginalRecurrent copy.
     */
    public void modifyMeetByType(UserBinder binder, int type)
    {
        if (type == 10)
        {
            modifyMeet(binder);
            return;
        }
        if (type == 20)
        {
            removeMeet(binder);
            return;
        }
        removeMeet(binder.copyWithOriginalRecurrent());
    }

    /**
     * Dismisses the view on the first deleted binder that BinderUtil.isSameBinder matches with
     * baseObject, then stops scanning.
     */
    @Override
    public void onDeleted(List<UserBinder> binders) {
        for (UserBinder binder : binders)
        {
            if (BinderUtil.isSameBinder(binder, baseObject))
            {
                if (view != null) {
                    view.dismiss();
                }
                return;
            }
        }
    }

    @Override
    public void detachView()
    {
        super.detachView();
    }

    /**
     * The superclass sees every batch, even null or empty ones. After that, only the first feed
     * decides: a batch starting with type 806 triggers refreshView, while types 100 then 801 do
     * not.
     */
    @Override
    public void onActivitiesAdded(List<BinderFeed> feeds) {
        super.onActivitiesAdded(feeds);
        if ((feeds == null) || (feeds.isEmpty())) {
            return;
        }
        BinderFeed feed = feeds.get(0);
        if (feed != null) {
            int type = feed.getType();
            if ((type == 801) || (type == 806)) {
                refreshView();
            }
        }
    }

    /**
     * Acts on the first changed binder matching baseObject and ignores the rest.
     */
    @Override
    public void onChanged2(List<UserBinder> list) {
        Iterator<UserBinder> iterator = list.iterator();
        for (;;) {
            if (!iterator.hasNext()) {
                return;
            }
            UserBinder binder = iterator.next();
            if (!BinderUtil.isSameBinder(binder, baseObject)) {
                continue;
            }
            // Clears baseObject's caches, then refreshes members and the view's list. Unlike
            // refreshView, it does not call showBinder.
            baseObject.clearCaches();
            loadMembers();
            if (view != null) {
                view.resetMembers();
                view.setMembers(getMemberList(), canEditMeet());
            }
            return;
        }
    }

    @Override
    public void onLoaded2(List<UserBinder> list) {
    }

    /**
     * Id 10 calls editRepeatRule, 20 calls updateRepeatEndDate and 30 calls deleteMeet; other ids
     * do nothing.
     */
    public void onMenuItemSelected(int itemId)
    {
        if (itemId == 10)
            editRepeatRule();
        if (itemId == 20)
            updateRepeatEndDate();
        if (itemId == 30)
            deleteMeet();
    }

    /**
     * After the superclass handles the change, loadBinder runs again with the current baseObject.
     */
    @Override
    public void onOfflineChanged(boolean offline) {
        super.onOfflineChanged(offline);
        loadBinder();
    }

    /**
     * Handles three codes before delegating. 107 copies a recording into the payload binder, 212
     * tells the view whether baseObject is in the payload list, and 206 dismisses the view for the
     * same binder. Any early return in the 107 branch also skips the 212 and 206 checks and
     * super.onSubscribeEvent.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(ActionResult resultEvent) {
        int code = resultEvent.getCode();
        if (code == 107) {
            // This payload binder, not baseObject, is what copyResource receives alongside the
            // folder.
            final UserBinder binder = (UserBinder)resultEvent.getPayload();
            final Bundle extras = resultEvent.getExtras();
            if (extras == null) {
                return;
            }
            Parcelable binderFolderObj = resultEvent.getExtras().getParcelable("BinderFolderVO");
            final BinderFolderVO binderFolderVo = Parcels.unwrap(binderFolderObj);
            // When the unwrapped value is null, attachFolder stays null and the copy still runs.
            final Folder attachFolder = binderFolderVo != null ? binderFolderVo.toBinderFolder() : null;
            final String meetRecordId = extras.getString("record_id");
            if (meetRecordId == null) {
                return;
            }
            if (binderInteractor2 == null) {
                return;
            }
            // The recording is looked up by record_id among binderInteractor2's members. If none
            // matches, nothing is copied and the view is not told.
            List<Resource> members = binderInteractor2.getMembers();
            Resource recordFile = null;
            Iterator<Resource> iterator = members.iterator();
            while (iterator.hasNext()) {
                Resource fileItem = iterator.next();
                if (meetRecordId.equals(fileItem.getId())) {
                    recordFile = fileItem;
                    break;
                }
            }
            if (recordFile == null) {
                return;
            }
            // Upload the recording first, then the attached meet chat resource if there is one
            final Resource attachedResource = recordFile.getAttachedMeetChatResource();
            // Chains the copies: once the recording copy succeeds, the attached chat resource is
            // copied with the same binder, folder and extras, and only then does onUploadFinished
            // fire. An error at either step hides progress and shows the error.
            com.belrazo.binder.model.interactor.Callback<Void> callback = new com.belrazo.binder.model.interactor.Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                        view.showUploadError(errorCode, message);
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (attachedResource == null) {
                        if (view != null) {
                            view.hideProgress();
                            view.onUploadFinished();
                        }
                        return;
                    }
                    uploadMeetFiles(attachedResource, binder, attachFolder, extras, new com.belrazo.binder.model.interactor.Callback<Void>()
                    {
                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.hideProgress();
                                view.showUploadError(errorCode, message);
                            }
                        }

                        @Override
                        public void onSuccess(Void result) {
                            if (view != null) {
                                view.hideProgress();
                                view.onUploadFinished();
                            }
                        }
                    });
                }
            };
            // Starts the chain with the recording itself.
            uploadMeetFiles(recordFile, binder, attachFolder, extras, callback);
        }

        if (code == 212) {
            // The check relies on the payload list's contains, and so on UserBinder equality with
            // baseObject. The raw List cast assumes the payload is a List.
            boolean userInMeet = ((java.util.List)resultEvent.getPayload()).contains(baseObject);
            if (view != null) {
                view.setUserInMeet(userInMeet);
            }
        }

        // updateMeetInfo posts this code after updating an original meet, so that post dismisses a
        // subscribed presenter showing the same binder.
        if (code == 206) {
            UserBinder binder = (UserBinder)resultEvent.getPayload();
            if (BinderUtil.isSameBinder(binder, baseObject)) {
                if (view != null) {
                    view.dismiss();
                }
            }
        }

        // Reached for every code except a 107 event that returned early.
        super.onSubscribeEvent(resultEvent);
    }

    /**
     * Restores the binder with progress around the call. Like deleteRecurringMeet, it has no null
     * check on meetInteractor.
     */
    public void removeMeet(UserBinder binder)
    {
        if (view != null) {
            view.showProgress();
        }
        meetInteractor.restoreBinder(binder, new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Copies one resource into the given binder and folder under a name made unique against the
     * bundle's arg_file_list names, and passes the callback straight to copyResource. Both copies
     * in the 107 chain check against that same list; binderInteractor2 must be non-null.
     */
    private void uploadMeetFiles(Resource fileItem, UserBinder binder, Folder folder, Bundle bundle, Callback<Void> callback) {
        if (view != null) {
            view.showProgress2();
        }
        ArrayList<String> fileNames = bundle.getStringArrayList("arg_file_list");
        String fileBaseName = fileItem.getFileBaseName();
        String transFileName = BinderFileUtil.makeUniqueFileName(fileBaseName, fileNames);
        binderInteractor2.copyResource(fileItem, binder, folder, transFileName, callback);
    }

    /**
     * Replaces baseObject and reruns loadBinder at once; passing null only logs the no-base-object
     * warning.
     */
    public void setBinder(UserBinder binder) {
        baseObject = binder;
        loadBinder();
    }

    @Override
    public void onStatusChanged(int status) {
    }

    /**
     * The single place that picks the BinderInteractor4 implementation for meetInteractor.
     */
    private BinderInteractor4 createMeetInteractor() {
        return new UserMeetsInteractor();
    }

    /**
     * Fetches members asynchronously and hands them to showMembers. It is a no-op before
     * initialize or after cleanup, and errors are only logged.
     */
    private void loadMembers() {
        if (binderInteractor2 == null) {
            return;
        }
        binderInteractor2.loadBinderItems(new Callback<List<BoardUser>>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "retrieveMembers errorCode{} message{}", errorCode, message);
            }

            @Override
            public void onSuccess(List<BoardUser> members) {
                MeetPresenter.this.showMembers(members);
            }
        });
    }

    /**
     * The end date is the last occurrence date from MeetUtils, or the previous day's end when
     * there is none. The parsed rrule gets that date and end type 5, and the rebuilt rrule string
     * travels in the MeetInfo hostEmail field.
     */
    private void updateRepeatEndDate() {
        Date lastOccurrenceDate = MeetUtils.getLastOccurrenceDate(baseObject);
        Date endDate = lastOccurrenceDate;
        if (lastOccurrenceDate == null) {
            endDate = MeetUtils.getPreviousDayEnd(baseObject);
        }
        RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
        RepeatEntity repeatEntity = repeatManager.getRecurrenceRule().fromRRule(baseObject.getRrule());
        repeatEntity.setEndDate(endDate);
        repeatEntity.setEndType(5);
        String rrule = repeatManager.getRecurrenceRule().toRRule(repeatEntity);
        MeetInfo meetInfo = createMeetInfo();
        meetInfo.setHostEmail(rrule);
        updateMeetInfo(meetInfo);
    }

    /**
     * Calls getAllBinders with a null argument on meetInteractor; a no-op while meetInteractor is
     * null.
     */
    private void cancelInteractorCall() {
        if (meetInteractor != null) {
            meetInteractor.getAllBinders(null);
        }
    }

    /**
     * Moves the series start to the next occurrence, or to MeetUtils.getDayAfterStart when there
     * is none.
     */
    private void updateRepeatDateRange() {
        Date startDate = MeetUtils.getNextOccurrenceDate(baseObject);
        if (startDate == null) {
            startDate = MeetUtils.getDayAfterStart(baseObject);
        }
        // Keeps the original duration: a 10:00 to 11:00 meet spans 3,600,000 ms, so a next
        // occurrence at 10:00 a week later ends at 11:00 that day.
        Date endDate = new Date(startDate.getTime() + (baseObject.getScheduledEndTime() - baseObject.getScheduledStartTime()));
        MeetInfo meetInfo = createMeetInfo();
        meetInfo.setStartDate(startDate);
        meetInfo.setEndDate(endDate);
        updateMeetInfo(meetInfo);
    }

    /**
     * After the meeting has ended and its scheduled end is past, members are merged with the board
     * rosters through MeetUtils.mergeMeetMembers and mapped to their users. Otherwise the
     * BoardUser entries are shown as they are.
     */
    private void showMembers(List<BoardUser> list) {
        if ((baseObject != null) && (baseObject.isMeetEnded()) && (baseObject.getScheduledEndTime() < System.currentTimeMillis())) {
            meetExpired = true;
        }
        if (meetExpired) {
            List<MemberItem> meetMembersList = MeetUtils.mergeMeetMembers(list, baseObject.getInnerBoard().getRosters());
            List<User2> allMembers = new ArrayList<>();
            for (MemberItem memberItem : meetMembersList) {
                allMembers.add(memberItem.getUser());
            }
            if (view != null) {
                view.showMemberList(allMembers);
            }
        } else {
            List<User2> members = new ArrayList<>();
            for (BoardUser boardUser : list) {
                members.add(boardUser);
            }
            if (view != null) {
                view.showMemberList(members);
            }
        }
    }

    /**
     * Sends the MeetInfo fields to updateBinderInfo for baseObject, using createMeetInfo's field
     * mapping: hostEmail is the rrule, description the exdates, title the timezone and hostName
     * the agenda. Needs meetInteractor non-null.
     */
    private void updateMeetInfo(MeetInfo meetInfo) {
        // Computed before the request, so the callback uses the value from when the update
        // started.
        final boolean isOriginalMeet = MeetUtils.isSameBinder(baseObject);
        if (view != null) {
            view.showProgress();
        }
        UserBinder binder = baseObject;
        String originalBoardId = baseObject.getMeetOriginalBoardId();
        String topic = meetInfo.getMeetingName();
        long startTime = meetInfo.getStartDate().getTime();
        long endTime = meetInfo.getEndDate().getTime();
        String timezone = meetInfo.getTitle();
        String agenda = meetInfo.getHostName();
        boolean joinBeforeHost = meetInfo.isJoinBeforeHost();
        String hostEmail = meetInfo.getHostEmail();
        String desc = meetInfo.getDescription();
        boolean isRecordingEnabled = meetInfo.isRecordingEnabled();
        boolean isChatEnabled = meetInfo.isChatEnabled();
        long meetingId = meetInfo.getMeetingId();
        boolean isScreenSharingEnabled = meetInfo.isScreenSharingEnabled();
        boolean isPrivate = meetInfo.isPrivate();
        boolean isPassword = meetInfo.isPassword();
        boolean isWaitingRoomEnabled = meetInfo.isWaitingRoomEnabled();
        meetInteractor.updateBinderInfo(binder, originalBoardId, topic, startTime, endTime, timezone, agenda, joinBeforeHost, hostEmail, desc, false, false, isRecordingEnabled, isChatEnabled, meetingId, isScreenSharingEnabled, isPrivate, isPassword, isWaitingRoomEnabled, new Callback<UserBinder>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(UserBinder userBinder) {
                // Only an original meet posts event 206 with baseObject on the default EventBus;
                // onMeetDeleted reaches the view either way.
                if (isOriginalMeet) {
                    EventBus.getDefault().post(new ActionResult(baseObject, 206));
                }
                if (view != null) {
                    view.hideProgress();
                    view.onMeetDeleted();
                }
            }
        });
    }
}
