/*
 * Loads a user's meet binders in 60-day windows that step back in time, groups them by day into
 * header items and meet entries for an InviteeView, and starts, joins or rejoins meets through
 * LiveMeetManager. The shared state is the attached view, the interactor, the selected date and
 * the request window bounds. initialize() must run before attachView() does any loading, because
 * attachView() only queries an interactor that already exists. cleanup() ends that phase by
 * dropping the interactor and leaving the event bus. refresh() and submit() separately start and
 * stop a five-minute timer that asks the view to show loading.
 */
package com.belrazo.mepsdk.schedule;

import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.ApplicationDelegate;
import app.call2.CallManager2;
import app.feed.model.ActionResult;
import app.meet.ui.MeetFloatingManager;
import app.pdf.form.BinderInfo;
import app.pdf.form.TimestampedFlags;

import app.call.Call;

import app.callback.ResultCallback;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class CalendarPresenter implements InviteePresenter, BinderInteractor4.BinderBatchListener {
    protected static final String TAG = "e";
    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
     * presenter; postRefresh uses it to move timer ticks off the Timer's background thread.
     */
    private Handler handler = new Handler();

    protected InviteeView view;
    protected BinderInteractor4 interactor;
    protected Date selectedDate;
    /**
     * Bounds of the most recently requested load window; each setSyncEnabled() call moves both
     * back by 60 days.
     */
    protected long reqStartTime = 0L;
    protected long reqEndTime = 0L;

    /**
     * Non-null only while periodic refresh runs; refresh() checks it so repeated calls do not
     * stack timers.
     */
    private Timer refreshTimer;

    /**
     * Both comparators order ascending by time, so the earliest meet or day comes first.
     */
    private Comparator<UserBinder> binderComparator = (binder1, binder2) -> compareBinderTime(binder1, binder2);
    private Comparator<TimestampedFlags> dateItemComparator = (item1, item2) -> compareDateItem(item1, item2);

    @Override
    public void attachView(InviteeView view) {
        this.view = view;
        if (view != null) {
            view.showProgress();
        }
        if (interactor != null) {
            interactor.getAllBinders(null);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    protected abstract void fetchMeets(boolean show);

    /**
     * Builds two parallel lists: one TimestampedFlags header per day (true = the day has meets,
     * false = filler) and one BinderInfo per meet. With showAll, filler days cover the next 61
     * days; for example, meets only today and three days later give 2 true headers and 59 false
     * ones.
     */
    protected void populateMeetList(List<UserBinder> binderList, boolean showAll) {
        List<String> curDays = new ArrayList<>();
        List<TimestampedFlags> curItems = new ArrayList<>();
        List<BinderInfo> curMeetList = new ArrayList<>();
        if (binderList != null) {
            // Sorts the caller's list in place, so headers are created in ascending day order.
            Collections.sort(binderList, binderComparator);
            for (UserBinder binder : binderList) {
                if (binder == null) {
                    continue;
                }

                binder.setCacheEnabled(true);

                // Meets keyed later than 23:59:59.999 on the day 60 days ahead are dropped from
                // the lists.
                long sortKey = BinderUtil.getSortKey(binder);
                long duration = getDurationMillis();
                if (sortKey > duration) {
                    continue;
                }

                // The formatted day string is the grouping key; curDays compares these strings,
                // not timestamps.
                String curDay = DateFormatUtils.formatDate(sortKey);
                Date curDate = DateFormatUtils.parseDate(curDay);
                if (!curDays.contains(curDay)) {
                    curDays.add(curDay);
                    curItems.add(new TimestampedFlags(curDate, true));
                }
                curMeetList.add(new BinderInfo(curDate, curDay, binder));
            }
        }

        if (showAll) {
            GregorianCalendar cal = new GregorianCalendar();
            Date currentDate = cal.getTime();
            Date todayDate = currentDate;

            // The filler horizon ends 61 days after the current moment, one day past the cutoff
            // used for meets.
            cal.add(Calendar.DATE, 61);
            Date afterDate = cal.getTime();

            while (currentDate.before(afterDate)) {
                cal.setTime(currentDate);
                String day = DateFormatUtils.formatDate(currentDate.getTime());
                if (!curDays.contains(day)) {
                    curDays.add(day);
                    // today gets an empty entry when there are meets
                    if (currentDate == todayDate && binderList != null && binderList.size() > 0) {
                        curMeetList.add(new BinderInfo(currentDate, day, null));
                    }
                    curItems.add(new TimestampedFlags(currentDate, false));
                }
                // increment 1 days
                cal.add(Calendar.DATE, 1);
                currentDate = cal.getTime();
            }
            // Filler days were appended after the meet days, so the headers are re-sorted into one
            // timeline.
            Collections.sort(curItems, dateItemComparator);
            if (view != null) {
                view.showTemplates(curItems, 0);
                view.showFiles(curMeetList, 0);
                updateDateTitle(this.selectedDate);
            }
        } else {
            // Without showAll the lists go to the "recent" view methods, and the selected date is
            // also pushed through showDate.
            if (view != null) {
                view.showRecentTemplates(curItems, 0);
                view.showRecentFiles(curMeetList, 0);
                view.showDate(this.selectedDate);
                updateDateTitle(this.selectedDate);
            }
        }

    }

    @Override
    public void setDate(Date date) {
        // date must be non-null while a view is attached, because updateDateTitle calls
        // date.getTime().
        this.selectedDate = date;
        updateDateTitle(selectedDate);
    }

    @Override
    public void setSyncEnabled(boolean showAll) {
        // Slides the window back: if reqStartTime is day D, the window becomes D minus 60 days
        // through D. Once the window's end is no later than the account's creation time, nothing
        // older is fetched, and the list is rebuilt from meets-only-absent data.
        reqEndTime = reqStartTime;
        reqStartTime = shiftDateMillis(reqEndTime, 60);
        Log.d(TAG, "loadPreviousMeets mReqStartTime = {}, mReqEndTime = {}", CountFormatter.format(reqStartTime, false, true),
                CountFormatter.format(reqEndTime, false, true));
        if (reqEndTime > MyProfileInteractorImpl.getInstance().getCurrentUser().getCreatedTime()) {
            fetchMeets(showAll);
        } else {
            populateMeetList(null, showAll);
            if (view != null) {
                view.clearInvitees();
            }
        }
    }

    @Override
    public void setMemberSelected(UserBinder binder, boolean showAll) {
        // A meet that has already started is rejoined through removeMember(). Otherwise a new
        // start is refused while any live meet is running.
        if (binder == null || !binder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }
        // already started scheduled meet
        if (binder.isMeetStarted()) {
            removeMember(binder);
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                // there is a meet already in progress, not allow to start a new one
                Log.w(TAG, "startScheduledMeet(), meet already started!");
                return;
            }
            // The counterpart is only logged; startMeetNow receives the binder itself.
            BoardUser user = BinderUtil.getSingleCounterpart(binder);
            Log.i(TAG, "startScheduledMeet: peer={}", user);
            startMeetNow(binder, showAll);
        }
    }

    private void startMeetNow(UserBinder binder, boolean showAll) {
        InviteeView view = this.view;
        if (view != null) {
            view.showEmpty();
        }
        // The callbacks read CalendarPresenter.this.view again, because the view may have been
        // detached while the start was pending.
        LiveMeetManager.getInstance().startScheduledMeet2(binder, null, showAll, new LiveMeetManager.StartCallback() {
            @Override
            public void onStartSuccess(String password) {
                InviteeView view = CalendarPresenter.this.view;
                if (view != null) {
                    MeetItem meetItem = new MeetItem(binder);
                    // The second flag is true only when the meet is audio-only and the binder is
                    // call-flagged.
                    if (meetItem.isAudioOnly() && binder.isCallFlagged()) {
                        LiveMeetManager.getInstance().applyMeetFlags(true, true);
                    } else {
                        LiveMeetManager.getInstance().applyMeetFlags(true, false);
                    }
                    view.showMessage(password);
                    view.hideProgress();
                }
            }

            @Override
            public void onStartFailed(int errorCode, String message) {
                InviteeView view = CalendarPresenter.this.view;
                if (view != null) {
                    view.hideProgress();
                    // Error code 404 additionally hides the loading indicator.
                    if (errorCode == 404) {
                        CalendarPresenter.this.view.hideLoading();
                    }
                }
            }
        });
    }

    @Override
    public void removeMember(UserBinder binder) {
        // binder must be non-null, since getMeetId() is called on it. While a meet runs, only that
        // same meet is reopened full screen; any other request returns here.
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(binder.getMeetId())) {
                MeetFloatingManager.getInstance().switchToFullScreen();
            } else {
                // there is a meet already in progress, not allow to start a new one
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }
        String meetId = binder.getMeetId();
        com.belrazo.util.Log.d("CalendarPresenterImpl", "joinMeet meetId" + meetId);
        // An empty meet id returns before any progress is shown, so the view needs no cleanup.
        if (TextUtils.isEmpty(meetId)) {
            return;
        }

        InviteeView view = this.view;
        if (view != null) {
            view.showProgress();
        }

        LiveMeetManager.getInstance().joinMeetWithVideo(meetId, new LiveMeetManager.JoinCallback() {
            @Override
            public void onJoinSuccess(String title) {
                // A joined meet always gets the same flags, whatever the meet type.
                LiveMeetManager.getInstance().applyMeetFlags(true, false);

                InviteeView view = CalendarPresenter.this.view;
                if (view != null) {
                    view.showMessage(title);
                    view.hideProgress();
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                InviteeView view = CalendarPresenter.this.view;
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoinStateChanged(LiveMeetManager.JoinWaitState joinWaitState) {

            }
        }, null);
    }


    @Override
    public void refresh() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // The first run is after 300000 ms (5 minutes), then every 5 minutes at a fixed rate;
            // run() executes on the Timer thread, hence the handler hop.
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    postRefresh();
                }
            }, 300000, 300000);
        }
    }

    private void postRefresh() {
        handler.post((Runnable) () -> refreshView());
    }

    @Override
    public Date getDate() {
        return this.selectedDate;
    }

    @Override
    public void addInvitee(UserBinder binder, InviteesVO vo) {
        // After cleanup() the interactor is null, so the call does nothing and no progress is
        // shown.
        if (interactor != null) {
            InviteeView view = this.view;
            if (view != null) {
                view.showProgress();
            }
            interactor.updateBinderOwner(binder, new Callback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    InviteeView view = CalendarPresenter.this.view;
                    if (view != null) {
                        view.hideProgress();
                        view.showInvitees(vo);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    InviteeView view = CalendarPresenter.this.view;
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void addMember(UserBinder binder) {
        if (interactor != null) {
            InviteeView view = this.view;
            if (view != null) {
                view.showProgress();
            }
            interactor.joinBinder(binder, new Callback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    InviteeView view = CalendarPresenter.this.view;
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    InviteeView view = CalendarPresenter.this.view;
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void getTitle() {
        updateDateTitle(this.selectedDate);
    }

    @Override
    public long getDurationMillis() {
        // Called at 10:00 on day D, this returns D+60 at 23:59:59.999 local time, which is the
        // cutoff populateMeetList applies to sort keys.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 60);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }

    /**
     * Event-bus registration here is paired with unregistration in cleanup(). createInteractor is
     * the hook that decides which interactor is used.
     */
    @Override
    public void initialize(Void param) {
        interactor = createInteractor();
        // The presenter receives batch callbacks (onLoaded2, onChanged2, onDeleted) from this
        // interactor until cleanup() discards it.
        interactor.addBatchListener(this);
        interactor.addStatusListener(RsvpCallback.INSTANCE);
        // register event bus
        EventBus.getDefault().register(this);
    }

    BinderInteractor4 createInteractor() {
        return new UserMeetsInteractor();
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            // Nulling the interactor makes the null guards elsewhere skip work after cleanup.
            interactor = null;
        }
        // unregister event bus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void submit() {
        // refresh() must have started the timer first, since refreshTimer is dereferenced. Nulling
        // it lets a later refresh() create a new timer.
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    @Override
    public boolean isSyncEnabled() {
        // Reports true when no interactor exists, for example after cleanup().
        if (interactor != null) {
            return interactor.hasPendingRequests();
        }
        return true;
    }

    /**
     * At 15:42 this returns today's 00:00:00.000 in the default time zone.
     */
    protected long getTodayStartMillis() {
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(new Date());
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        return todayCal.getTimeInMillis();
    }

    private void updateDateTitle(Date date) {
        // The date is stored even with no view attached, so getDate() reflects it.
        selectedDate = date;
        if (view != null) {
            // These flags give a month-and-year title with no day of month; it reaches the view
            // through showError.
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY
                    | DateUtils.FORMAT_CAP_AMPM;
            String title = DateUtils.formatDateTime(ApplicationDelegate.getContext(), date.getTime(), flags);
            view.showError(title);
        }
    }

    /**
     * Event-bus handler, active between initialize() and cleanup(). Code 211 carries a UserBinder
     * payload.
     */
    @Subscribe
    public void onSubscribeEvent(ActionResult actionResult) {
        // Codes 146 and 147 both make the view reload members with null. For code 211 the payload
        // must be a UserBinder, or the cast throws. Every other code is ignored.
        switch (actionResult.getCode()) {
            case 146:
            case 147:
                if (view != null) {
                    view.showMembers(null);
                }
            break;
            case 211:
                UserBinder binder = (UserBinder) actionResult.getPayload();
                if (view != null) {
                    view.addBinder(binder);
                }
                break;
        }
    }

    /**
     * Subtracts calendar days rather than a fixed millisecond span, keeping the clock time across
     * daylight-saving shifts; a negative dayLimit moves forward.
     */
    protected long shiftDateMillis(long dateMillis, int dayLimit) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        cal.add(Calendar.DATE, -1 * dayLimit);
        return cal.getTimeInMillis();
    }

    @Override
    public void onLoaded2(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsUpdated");
        if (view != null) {
            view.showMembers(binders);
        }
    }

    @Override
    public void onChanged2(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsCreated");
        // binders must be non-null; each one gets caching enabled before the view shows it.
        for (UserBinder binder : binders) {
            binder.setCacheEnabled(true);
        }
        if (view != null) {
            view.showSelectedMembers(binders);
        }
    }

    @Override
    public void onDeleted(List<UserBinder> binders) {
        Log.d(TAG, "onMeetsDeleted");
        if (view != null) {
            view.showSearchResults(binders);
        }
    }

    @Override
    public void selectBinder(final UserBinder binder) {
        if (view != null) {
            view.showProgress();
        }
        final MeetItem meetItem = new MeetItem(binder);
        // On success the call is registered with CallManager2 before the view shows just this
        // binder as the result.
        LiveMeetManager.getInstance().joinAudioCall(meetItem, new ResultCallback<Call>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onResult(Call item) {
                Log.i(TAG, "joinAudioCall: completed");
                CallManager2.getInstance().setCall(item);
                if (view != null) {
                    view.hideProgress();
                    view.showSearchResults(java.util.Collections.singletonList(binder));
                }
            }
        });
    }

    /**
     * Returns only the sign of the difference, so items with equal times keep a stable relative
     * order under Collections.sort.
     */
    private static int compareDateItem(TimestampedFlags item1, TimestampedFlags item2) {
        long time1 = item1.getDate().getTime();
        long time2 = item2.getDate().getTime();
        if (time1 == time2) {
            return 0;
        } else if (time1 - time2 > 0) {
            return 1;
        }
        return -1;
    }

    private static int compareBinderTime(UserBinder binder1, UserBinder binder2) {
        long time1 = BinderUtil.getSortKey(binder1);
        long time2 = BinderUtil.getSortKey(binder2);
        if (time1 == time2) {
            return 0;
        } else if (time1 - time2 > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Each timer tick only asks the view to show loading; no data is requested here.
     */
    private void refreshView() {
        InviteeView view = this.view;
        if (view != null) {
            view.showLoading();
        }
    }
}
