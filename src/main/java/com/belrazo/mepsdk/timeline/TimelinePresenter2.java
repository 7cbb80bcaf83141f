/*
 * Presents the timeline: it keeps an in-memory index of meet binders, picks which meets to show,
 * and forwards list, search and filter work to a swappable mode presenter. Meet data enters
 * through refreshMeets (a throttled range fetch when the screen becomes visible) and through the
 * batch listener on meetInteractor. Both feed addMeet and removeMeet, and every change ends in
 * updateMeets, which rebuilds displayedMeets, sends it to the view and posts refreshTask for the
 * next moment a meet's visibility may change. attachView must come first: it stores the view,
 * acquires the binder observer and creates the mode through setPageSize, while cleanup undoes this
 * and resets all cached meet state. User actions on a meet show loading, call an interactor and
 * hide loading in the callback if a view is still attached.
 */
package com.belrazo.mepsdk.timeline;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.filter.NotificationFilter;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.schedule.RsvpCallback;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.call.Call;
import app.call2.CallManager2;
import app.callback.ResultCallback;
import chat.ChatUtil;
import app.push.BinderNotificationManager;
import app.resources.StringRes;
import app.timeline.TimelinePresenter;
import app.timeline.TimelineView;

import org.greenrobot.eventbus.Subscribe;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

class TimelinePresenter2 implements TimelinePresenter {

    private static final String TAG = "TimelinePresenter";

    /**
     * One day is 86,400,000 ms; the month below is a fixed 30 days, 2,592,000,000 ms, used only as
     * the forward edge of the fetch window.
     */
    private final static long MILL_SECONDS_PER_DAY = 1000 * 60 * 60 * 24;
    private final static long MILL_SECONDS_PER_MONTH = MILL_SECONDS_PER_DAY * 30;

    private final ChatSearchPresenter searchController;
    private final UserBinderInteractor chatInteractor;
    private final UserBinderObserver binderInteractor;
    private final BinderInteractor4 meetInteractor;

    /**
     * Time of the last successful range fetch; 0 lets the first refreshMeets after construction or
     * cleanup fetch.
     */
    private long lastRefreshTime = 0;

    /**
     * Loaded items are removed and re-added so a changed end time re-sorts them inside their
     * group; created items are added, deleted items removed, and each batch ends with a single
     * updateMeets.
     */
    private final BinderInteractor4.BinderBatchListener meetsListener = new BinderInteractor4.BinderBatchListener() {

        @Override
        public void onLoaded2(List<UserBinder> items) {
            Log.d(TAG, "onMeetsUpdated: " + items);
            for (UserBinder item : items) {
                removeMeet(item);
                addMeet(item);
            }
            updateMeets();
        }

        @Override
        public void onChanged2(List<UserBinder> items) {
            Log.d(TAG, "onMeetsCreated: " + items);
            for (UserBinder item : items) {
                addMeet(item);
            }
            updateMeets();
        }

        @Override
        public void onDeleted(List<UserBinder> items) {
            Log.d(TAG, "onMeetsDeleted: " + items);
            for (UserBinder item : items) {
                removeMeet(item);
            }
            updateMeets();
        }
    };

    /**
     * Orders displayedMeets by state, then a per-state time, then newest created first; it never
     * returns 0, so no added wrapper is dropped as a duplicate.
     */
    private final Comparator<MeetWrapper> meetComparator = (item1, item2) -> compareMeets(item1, item2);

    /**
     * Orders ids inside a session group by their wrapper's end time; it reads meetsById, so
     * wrappers must be present while their ids are added to or removed from a group.
     */
    private final Comparator<String> idComparator = (id1, id2) -> compareMeetIds(id1, id2);

    /**
     * Session key to the ids of joinable meets sharing it; non-joinable meets live only in
     * meetsById.
     */
    private final ArrayMap<String, TreeSet<String>> meetIdsByGroup = new ArrayMap<>();
    /**
     * Meet id to wrapper; the map every display pass reads from.
     */
    private final HashMap<String, MeetWrapper> meetsById = new HashMap<>();
    private final TreeSet<MeetWrapper> displayedMeets = new TreeSet<>(meetComparator);
    /**
     * Last value applied by setPageSize; -1 means none, so any real mode value is accepted.
     */
    private int currentMode = -1;
    private TimelineView view = null;
    private com.belrazo.mepsdk.timeline.TimelinePresenter mode;

    /**
     * Timer callback; it skips the recompute when no view is attached.
     */
    private final Runnable refreshTask = () -> refreshIfAttached();

    TimelinePresenter2(
            UserBinderInteractor chatInteractor,
            UserBinderObserver binderInteractor,
            GlobalSearchInteractor searchInteractor,
            BinderInteractor4 meetInteractor) {
        this.chatInteractor = chatInteractor;
        this.binderInteractor = binderInteractor;
        this.searchController = new ChatSearchPresenter(binderInteractor);
        this.meetInteractor = meetInteractor;
        // Batch updates reach the index through meetsListener from construction on, even before a
        // view is attached.
        this.meetInteractor.addBatchListener(meetsListener);
        this.meetInteractor.addStatusListener(RsvpCallback.INSTANCE);
    }

    private void refreshMeets() {
        long now = System.currentTimeMillis();
        // Throttles fetches to one per day; Math.abs also lets a fetch through if the clock has
        // moved back by more than a day. Example: last fetch at 10:00, call at 18:00 the same day,
        // 8 hours is under 24, so nothing is requested.
        if (Math.abs(now - lastRefreshTime) < MILL_SECONDS_PER_DAY) {
            Log.d(TAG, "refreshMeetData cancelled, last refreshed at {}",
                    DateFormatter.formatRelativeShort(lastRefreshTime));
            return;
        }

        Log.d(TAG, "retrieveMeetList...");
        // The window runs from one day before now to 30 days after it.
        meetInteractor.getBindersInRange(
                now - MILL_SECONDS_PER_DAY,
                now + MILL_SECONDS_PER_MONTH,
                new Callback<Collection<UserBinder>>() {

                    @Override
                    public void onError3(int error, String message) {
                        Log.d(TAG, "retrieveMeetList failed, code={}, msg={}", error, message);
                    }

                    @Override
                    public void onSuccess(Collection<UserBinder> list) {
                        Log.d(TAG, "retrieveMeetList, count={}", list.size());
                        // The result replaces the whole index; lastRefreshTime advances only here,
                        // so after a failed fetch the next visible call retries.
                        displayedMeets.clear();
                        meetIdsByGroup.clear();
                        meetsById.clear();
                        lastRefreshTime = now;
                        for (UserBinder binder : list) {
                            addMeet(binder);
                        }
                        updateMeets();
                    }
                });
    }

    /**
     * Delay until the meet's end time; a past or current end time gives Long.MAX_VALUE, which
     * updateMeets treats as no timer.
     */
    private static long msUntilOngoingShown(MeetWrapper meetItem, long now) {
        long ms = meetItem.getEndTime() - now;
        Log.d(TAG, "update meets, ignore meet({}), will be shown ongoing in {}ms", meetItem, ms);
        return ms > 0L ? ms : Long.MAX_VALUE;
    }

    private static long msUntilReminder(MeetWrapper meetItem, long now) {
        long ms = meetItem.getEndTime() - now;
        // Refreshes at the next whole-hour step of the remaining time, then at minute steps in the
        // last hour. Example: 5,400,000 ms left gives 5,400,000 % 3,600,000 = 1,800,000; 90,000 ms
        // gives 30,000; 45,000 ms stays 45,000; an exact multiple such as 7,200,000 gives 0 and so
        // no timer.
        if (ms > 0X36EE80) { // refresh within 1 hour
            ms = ms % 0X36EE80;
        } else if (ms > 0xEA60) { // refresh within 1 min
            ms = ms % 0xEA60;
        }

        Log.d(TAG, "update meets, remind meet({}) will be refresh in {}ms", meetItem, ms);
        return ms > 0L ? ms : Long.MAX_VALUE;
    }

    private void addMeet(UserBinder binder) {
        MeetWrapper item = MeetWrapper.of(binder);
        // A repeated id replaces the earlier wrapper and is only logged; the wrapper is stored
        // before the group insert below because idComparator looks ids up in meetsById.
        MeetWrapper prev = meetsById.put(binder.getId(), item);
        if (prev != null) {
            Log.w(
                    TAG,
                    "addMeetWrapper, two meets has same item id, new={}, old={}",
                    item,
                    prev);
        }

        if (item.isJoinable()) { // joinable meet, group by session key
            String meetKey = item.getSessionKey();
            TreeSet<String> group = meetIdsByGroup.get(meetKey);
            if (group == null) {
                // Each new group gets its own TreeSet ordered by idComparator, so its first
                // element is the meet with the earliest end time.
                group = new TreeSet<>(idComparator);
                meetIdsByGroup.put(meetKey, group);
            }

            group.add(binder.getId());
        }
    }

    private void showLoading() {
        TimelineView view = this.view;
        if (view != null) {
            view.showLoading();
        }
    }

    private void hideLoading() {
        TimelineView view = this.view;
        if (view != null) {
            view.hideLoading();
        }
    }

    private void refreshIfAttached() {
        if (view != null) {
            updateMeets();
        }
    }

    /**
     * display only most relevant meets, caculate timer delay for next item
     */
    private void updateMeets() {
        Log.d(TAG, "update meets, count={}", meetsById.size());

        final long now = System.currentTimeMillis();
        // One-element array so the static shouldDisplayMeet can lower a shared delay;
        // Long.MAX_VALUE means no refresh is needed.
        final long[] refreshMs = new long[]{Long.MAX_VALUE};
        displayedMeets.clear();

        // all standalone meets, check with them first
        for (MeetWrapper meetItem : meetsById.values()) {
            if (!meetItem.isJoinable()
                    && shouldDisplayMeet(meetItem, now, refreshMs)) {
                displayedMeets.add(meetItem);
            }
        }

        // for grouped meets, use first of every group, group is already sorted
        for (TreeSet<String> group : meetIdsByGroup.values()) {
            // Ids come in end-time order, so the earliest meet that passes shouldDisplayMeet is
            // shown and the rest of that session are skipped; ids without a wrapper are passed
            // over.
            for (String id : group) {
                MeetWrapper item = meetsById.get(id);
                if (item == null
                        || !shouldDisplayMeet(item, now, refreshMs)) {
                    continue;
                }

                displayedMeets.add(item);
                break; // is first of group
            }
        }

        Log.d(TAG, "update meets, meets({})  displaying...", displayedMeets);
        TimelineView view = this.view;
        if (view != null) {
            // The view gets a copy, so the next clear of displayedMeets leaves its list untouched.
            view.showItems(new ArrayList<>(displayedMeets));
        }

        if (0L < refreshMs[0]
                && refreshMs[0] < Long.MAX_VALUE) {
            Log.d(TAG, "update meets, final refresh in {}ms", refreshMs[0]);
            // Removing first keeps a single pending refresh at the smallest delay any meet asked
            // for; when none asked, the earlier post is left as it was.
            AppExecutors.mainHandler().removeCallbacks(refreshTask);
            AppExecutors.mainHandler().postDelayed(refreshTask, refreshMs[0]);
        }
    }

    private static int compareMeets(MeetWrapper item1, MeetWrapper item2) {
        // Lower state sorts first: overdue 0, ongoing 1, active 2, as assigned by
        // shouldDisplayMeet.
        if (item1.getState() < item2.getState()) {
            return -1;
        } else if (item1.getState() > item2.getState()) {
            return 1;
        }

        int cmp;
        if (item1.getState() == 0) {
            // overdue state, compare overdue time, larger value first
            cmp = Long.compare(item2.getOverdueTime(), item1.getOverdueTime());
        } else if (item1.getState() == 1) {
            // ongoing state
            long time1 = item2.isOngoing() ? item2.getMaxDuration() : item2.getEndTime();
            long time2 = item1.isOngoing() ? item1.getMaxDuration() : item1.getEndTime();
            // Time is getMaxDuration for ongoing wrappers and getEndTime otherwise; item2's value
            // comes first, so the larger value sorts first.
            cmp = Long.compare(time1, time2);
        } else {
            // active state
            if (item1.hasRemainingTime()
                    && !item2.hasRemainingTime()) {
                return 1;
            } else if (!item1.hasRemainingTime()
                    && item2.hasRemainingTime()) {
                return -1;
            } else { // same state
                cmp = 0;
            }
        }

        if (cmp != 0) {
            return cmp;
        } else {
            // same item time and state, inverse comparison of created time, the new item first
            cmp = Long.compare(item2.getCreatedTime(), item1.getCreatedTime());
            if (cmp != 0) {
                return cmp;
            } else { // same times, never treated as equal
                return -1;
            }
        }
    }

    /**
     * Delay until the overdue time, after which shouldDisplayMeet can show the meet; a
     * non-positive delay gives Long.MAX_VALUE.
     */
    private static long msUntilStart(MeetWrapper meetItem, long now) {
        long ms = meetItem.getOverdueTime() - now;

        Log.d(TAG, "update meets, ignore meet({}), will be shown in {}ms", meetItem, ms);
        return ms > 0L ? ms : Long.MAX_VALUE;
    }

    private void removeMeet(UserBinder binder) {
        // Ids leave every group before the wrapper leaves meetsById, because removal navigates
        // with idComparator, which needs the wrapper's end time to find the id; all groups are
        // scanned since the session key is not looked up.
        for (TreeSet<String> group : meetIdsByGroup.values()) {
            group.remove(binder.getId());
        }

        meetsById.remove(binder.getId());
    }

    /**
     * Checks run in fixed order and the first match wins: locked or ended hide, ongoing wrappers
     * take their own branch, otherwise a passed wait time hides, an active meeting shows as state
     * 2, a passed end time shows as state 1 only if started, an unstarted meet hides, and a past
     * overdue time shows as state 0. Shown wrappers get their state set here for compareMeets, and
     * each path expecting a later change lowers refreshDelay[0] to that moment.
     */
    private static boolean shouldDisplayMeet(
            MeetWrapper item,
            long now,
            long[] refreshDelay) {

        if (item.isLocked()) {
            // item ended
            Log.d(TAG, "update meets, ignore meet({}), ended", item);
            return false;
        }

        if (item.isEnded()) {
            // declined
            Log.d(TAG, "update meets, ignore meet({}), declined", item);
            return false;
        }

        if (item.isOngoing()) {
            // dismissed items
            if (item.canJoinEarly()) {
                Log.d(TAG, "update meets, ignore meet({}), dismissed", item);
                return false;
            }

            // ongoing meets is always shown
            if (item.isScheduled()
                    || LiveMeetManager.isCurrentMeet(item.getSessionKey())) {
                Log.d(TAG, "update meets, show ongoing meet({})", item);
                item.setState(1);
                return true;
            }

            // Active meeting on an ongoing wrapper: shown now, with a timer at its wait time.
            if (item.isMeetingActive()) {
                long ms = msUntilHidden(item, now);
                refreshDelay[0] = Math.min(refreshDelay[0], ms);
                item.setState(2);
                return true;
            }

            if (item.hasStarted()) {
                // Started but not yet overdue: hidden now, with a timer for the overdue moment.
                final long overdueTime = item.getOverdueTime();
                if (overdueTime <= now) {
                    Log.d(TAG, "update meets, show ongoing JBH meet({})", item);
                    item.setState(1);
                    return true;
                }

                // until overdue
                final long ms = msUntilStart(item, now);
                refreshDelay[0] = Math.min(refreshDelay[0], ms);
            }

            // joinable meets without reminder
            Log.d(TAG, "update meets, ignore meet({}), JBH without reached reminder", item);
            return false;
        }

        // invite item timeout
        if (item.getWaitTime() <= now) {
            Log.d(TAG, "update meets, ignore meet({}), schedule time expired", item);
            return false;
        }

        // running meet is always shown
        if (item.isMeetingActive()) {
            long ms = msUntilHidden(item, now);
            refreshDelay[0] = Math.min(refreshDelay[0], ms);
            item.setState(2);
            return true;
        }

        // item time up
        if (item.getEndTime() <= now) {
            // item already dismissed
            if (item.canJoinEarly()) {
                Log.d(TAG, "update meets, ignore meet({}), dismissed", item);
                return false;
            }

            if (item.hasStarted()) { // has reminder, show as ongoing
                // Stays visible until the wait time, when the scheduled pass re-checks it.
                long ms = msUntilOngoingHidden(item, now);
                refreshDelay[0] = Math.min(refreshDelay[0], ms);
                item.setState(1);
                return true;
            }

            // no reminder
            Log.d(TAG, "update meets, ignore meet({}), schedule time up without reminder", item);
            return false;
        }

        // item time not reached
        if (!item.hasStarted()) {
            // Re-checked once the end time passes, when the time-up branch above decides again.
            long ms = msUntilOngoingShown(item, now);
            refreshDelay[0] = Math.min(refreshDelay[0], ms);
            return false;
        }

        // show time reached
        if (item.getOverdueTime() < now) {
            long ms = msUntilReminder(item, now);
            refreshDelay[0] = Math.min(refreshDelay[0], ms);
            item.setState(0);
            return true;
        }

        // Started with the overdue time still ahead: hidden until then; if the overdue time equals
        // now, msUntilStart gives Long.MAX_VALUE and no timer is set for this meet.
        long ms = msUntilStart(item, now);
        refreshDelay[0] = Math.min(refreshDelay[0], ms);
        return false;
    }

    /**
     * Delay until the wait time, used to re-check active meetings; a non-positive delay gives
     * Long.MAX_VALUE.
     */
    private static long msUntilHidden(MeetWrapper meetItem, long now) {
        long ms = meetItem.getWaitTime() - now;
        Log.d(TAG, "update meets, invite meet({}) will be hidden in {}ms", meetItem, ms);
        return ms > 0L ? ms : Long.MAX_VALUE;
    }

    /**
     * Missing wrappers sort last and earlier end times first. Equal end times fall back to id
     * order, so only the same id is treated as equal.
     */
    private int compareMeetIds(String id1, String id2) {
        // Same id is checked first, so an id whose wrapper is gone still matches itself.
        if (id1.equals(id2)) {
            return 0;
        }
        MeetWrapper item1 = meetsById.get(id1);
        MeetWrapper item2 = meetsById.get(id2);
        if (item1 == null) {
            return 1;
        } else if (item2 == null) {
            return -1;
        }

        int cmp = Long.compare(item1.getEndTime(), item2.getEndTime());
        if (cmp != 0) {
            return cmp;
        } else {
            return id1.compareTo(id2); // both exists
        }
    }

    /**
     * Same delay as msUntilHidden, used for time-up meets shown as ongoing.
     */
    private static long msUntilOngoingHidden(MeetWrapper meetItem, long now) {
        long ms = meetItem.getWaitTime() - now;
        Log.d(TAG, "update meets, ongoing meet({}) will be hidden in {}ms", meetItem, ms);
        return ms > 0L ? ms : Long.MAX_VALUE;
    }

    @Override
    public void detachView() {
        // Unregisters from MeetEventBus, then cleanup drops the view and all cached meet state.
        MeetEventBus.unregister(this);
        cleanup();
    }

    @Override
    public void removeTimelineItem(final MeetWrapper meet) {
        showLoading();
        meetInteractor.deleteBinder(meet.getBinder(), new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                final TimelineView view = TimelinePresenter2.this.view;
                if (view != null) {
                    view.hideLoading();
                }

                // Recomputes from the index as it stands; a wrapper leaves meetsById only through
                // removeMeet, called from meetsListener, or a full refresh.
                updateMeets();
            }

            @Override
            public void onError3(int error, String message) {
                final TimelineView view = TimelinePresenter2.this.view;
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The empty state is shown whether the load succeeds or fails.
        binderInteractor.loadUserBinder(new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                final TimelineView view = TimelinePresenter2.this.view;
                if (view != null) {
                    view.showEmptyState();
                }
            }

            @Override
            public void onError3(int error, String message) {
                final TimelineView view = TimelinePresenter2.this.view;
                if (view != null) {
                    view.showEmptyState();
                }
            }
        });
    }

    @Override
    public void markItemRead(MeetWrapper meet) {
        // Starts a meet on the selected binder, refusing while another meet is in progress.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startMeet(), a meet in progress!");
            return;
        }

        showLoading();
        final UserBinder binder = meet.getBinder();
        LiveMeetManager.getInstance().startMeetForBinder(binder, null,
                new LiveMeetManager.StartCallback() {

                    @Override
                    public void onStartSuccess(String msg) {
                        // The second flag is true only when the meet is not audio-only and the
                        // binder has host video on.
                        LiveMeetManager.getInstance().applyMeetFlags(true,
                                !new MeetItem(binder).isAudioOnly() && binder.isHostVideoOn());

                        if (view != null) {
                            view.showMessage(msg);
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onStartFailed(int code, String msg) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }
                }
        );
    }

    /**
     * The view must be set before setPageSize(), because the new mode receives it. 100 matches no
     * case, so the default mode is used. currentMode is reset by cleanup(), so on a later attach
     * this call creates a new mode object for the new view.
     */
    @Override
    public void attachView(TimelineView view) {
        this.view = view;

        Log.d(TAG, "retrieve UserBinder list...");
        // acquire is paired with release in cleanup.
        this.binderInteractor.acquire(this);
        this.binderInteractor.addListener(searchController);
        this.meetInteractor.getAllBinders(null);

        MeetEventBus.register(this);
        setPageSize(100);
    }

    @Override
    public void onBinderSelected(UserBinder binder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d(TAG, "joinMeet meetId" + binder.getMeetSessionKey());
        String meetId = binder.getMeetSessionKey();
        // Binders without a meet session key are ignored before loading is shown.
        if (TextUtils.isEmpty(meetId)) {
            return;
        }

        showLoading();
        LiveMeetManager.getInstance().joinMeetWithVideo(meetId,
                new LiveMeetManager.JoinCallback() {

                    @Override
                    public void onJoinSuccess(String msg) {
                        LiveMeetManager.getInstance().applyMeetFlags(true, false);

                        if (view != null) {
                            view.showMessage(msg);
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onJoinFailed(int code, String msg) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onJoinStateChanged(LiveMeetManager.JoinWaitState state) {
                        //Default do nothing.
                    }
                }, null);
    }

    @Override
    public int getUnreadCount() {
        // Returns the value last applied by setPageSize, or -1 when none.
        return currentMode;
    }

    @Override
    public void refreshTimeline() {
        searchController.getSearch().refresh();
    }

    @Override
    public void cleanup() {
        // The pending refresh is removed first so no queued recompute fires after detach.
        AppExecutors.mainHandler().removeCallbacks(refreshTask);

        view = null;
        binderInteractor.release(this);
        chatInteractor.reset();
        meetInteractor.cleanup();

        displayedMeets.clear();
        meetIdsByGroup.clear();
        meetsById.clear();
        // Resetting to 0 lets the next setVisible(true) fetch again without the one-day wait.
        lastRefreshTime = 0;
        currentMode = -1;
    }

    @Override
    public void showItemDetail(final MeetWrapper meet) {
        showLoading();
        UserBinder binder = meet.getBinder();
        // Recurring meets are acted on through the copy from copyWithOriginalRecurrent; success
        // refreshes and shows the accepted badge.
        if (binder.isRecurringMeet()) {
            binder = binder.copyWithOriginalRecurrent();
        }

        meetInteractor.archiveBinder(binder, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                hideLoading();
                updateMeets();

                final TimelineView view = TimelinePresenter2.this.view;
                if (view != null) {
                    view.setUnreadBadge(StringRes.meetAccepted);
                }
                Log.i(TAG, "Accept meet[id={}] successfully!", meet.getBinder().getBoardId());
            }

            @Override
            public void onError3(int error, String message) {
                hideLoading();
                Log.i(TAG, "Accept meet[id={}] failed!", meet.getBinder().getBoardId());
            }
        });
    }

    @Override
    public void shareItem(MeetWrapper meet) {
        showLoading();

        UserBinder binder = meet.getBinder();
        // Same recurring handling as showItemDetail; success shows the declined badge instead.
        if (binder.isRecurringMeet()) {
            binder = binder.copyWithOriginalRecurrent();
        }

        meetInteractor.restoreBinder(binder, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                hideLoading();
                updateMeets();

                final TimelineView view = TimelinePresenter2.this.view;
                if (view != null) {
                    view.setUnreadBadge(StringRes.meetDeclined);
                }
                Log.i(TAG, "Decline meet[id={}] successfully!", meet.getBinder().getBoardId());
            }

            @Override
            public void onError3(int error, String message) {
                hideLoading();
                Log.i(TAG, "Decline meet[id={}] failed!", meet.getBinder().getBoardId());
            }
        });
    }

    @Override
    public void setPageSize(int l) {
        // A repeated value is ignored and keeps the current mode object.
        if (l == currentMode) {
            Log.w(TAG, "set mode from {} to {}", currentMode, l);
            return;
        }

        Log.d(TAG, "set mode from {} to {}", currentMode, l);
        currentMode = l;
        if (mode != null) {
            // The old mode is detached before replacement; each new mode gets the current view and
            // the shared searchController.
            mode.detachView();
        }

        // Only 150, 200, 300 and 400 pick special modes; any other value gets
        // MemberSearchPresenter.
        switch (l) {
            case 150:
                mode = new OwnerGroupedPresenter(view, searchController);
                break;
            case 200:
                mode = new ClientChatList(view, searchController);
                break;
            case 300:
                mode = new TeamChatList(view, searchController);
                break;
            case 400:
                mode = new WorkflowGroupedPresenter(
                        view,
                        searchController,
                        ApplicationDelegate.getStringById(StringRes.workflowsTitle));
                break;
            default:
                mode = new MemberSearchPresenter(view, searchController);
                break;
        }

        // searchController then reports to the new mode.
        searchController.setView(mode);
    }

    @Override
    public NotificationFilter getFilter() {
        // mode is assigned only in setPageSize, so this needs attachView to have run.
        return mode.getFilterData();
    }

    @Override
    public void clearFilter() {
        searchController.getSearch().clearResults();
    }

    @Override
    public void applyFilter(NotificationFilter filter) {
        Log.d(TAG, "set filter {}", filter);
        if (mode != null) {
            mode.applyFilter(filter);
        }
    }

    @Subscribe
    public void onSubscribeEvent(final MeetEventBus.DualEvent event) {
        // Only codes 257 and 259 trigger a recompute; other events are ignored.
        switch (event.getCode()) {
            case 257:
            case 259:
                updateMeets();
                break;
            default:
        }
    }

    @Override
    public void onBinderRemoved(UserBinder binder) {
        // Joins an audio call for the binder, but not during a system phone call, which shows an
        // error and no loading.
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            TimelineView view = this.view;
            if (view != null) {
                view.showError(ApplicationDelegate.getStringById(StringRes.inSystemPhoneCall));
            }
            return;
        }

        showLoading();
        final MeetItem meetItem = new MeetItem(binder);
        LiveMeetManager.getInstance().joinAudioCall(meetItem, new ResultCallback<Call>() {
            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", code, msg);
                hideLoading();
            }

            @Override
            public void onSuccess(Call call) {
                Log.i(TAG, "joinAudioCall: completed");
                // The call is handed to CallManager2 before the view is told, and the peer goes
                // under the key call_peer_user.
                CallManager2.getInstance().setCall(call);
                hideLoading();
                Bundle bundle = new Bundle();
                bundle.putParcelable("call_peer_user", new UserContactAdapter(binder.getBoardItem()));
                if (view != null) {
                    view.onMeetStarted(meetItem, bundle);
                }
            }
        });
    }

    @Override
    public void setVisible(boolean visible) {
        // Both steps run only when becoming visible; hiding does nothing.
        if (visible) {
            // cancel notifications only when it's visible
            BinderNotificationManager.getInstance().cancelAllNotifications();
        }

        if (visible) {
            // refreshMeets skips the fetch if the last one succeeded under a day ago.
            refreshMeets();
        }
    }

    @Override
    public void updateBinderState(String keyword, boolean loadMore) {
        Log.d(TAG, "search: keyword={}, loadMore={}", keyword, loadMore);
        // An empty keyword ends search; reset runs only when a keyword was active, so repeated
        // empty input does nothing.
        if (keyword.isEmpty()) {
            if (!searchController.getSearchKeyword().isEmpty()) {
                searchController.reset();
            }

            return;
        }

        // The second argument is true when the current mode is MemberSearchPresenter.
        searchController.getSearch().startSearch(keyword, mode instanceof MemberSearchPresenter);
    }

    @Override
    public void updateItemTime(MeetWrapper meet, long time) {
        showLoading();
        meetInteractor.updateBinderTime(meet.getBinder(), time, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }

                // Recomputes visibility once the new time is saved; a failure only hides loading.
                updateMeets();
            }

            @Override
            public void onError3(int error, String message) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void addTimelineEntry(ChatWrapper chat) {
        showLoading();
        final UserBinder binder = chat.getBinder();
        // A never-accessed binder that still needs default notification settings gets
        // archiveBinder first, with no callback, so its result is not awaited.
        if (binder.getAccessedTime() == 0
                && ChatUtil.needsDefaultNotificationSettings(binder)) {
            Log.i(TAG, "clearUnread: already joined, but default notification settings not applied. Apply now.");
            chatInteractor.archiveBinder(binder, null);
        }

        // deleteBinder2 runs independently of that call; its callback only hides loading and logs.
        chatInteractor.deleteBinder2(binder, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                hideLoading();
                Log.i(TAG, "Mark chat[id={}] as read successfully!", binder.getBoardId());
            }

            @Override
            public void onError3(int error, String message) {
                hideLoading();
                Log.i(TAG, "Mark chat[id={}] as read failed!", binder.getBoardId());
            }
        });

        // Notifications for the binder are cancelled right after the request starts, whatever its
        // outcome.
        BinderNotificationManager.getInstance().cancelBinderNotifications(binder.getBoardId());
    }
}
