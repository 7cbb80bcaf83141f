/*
 * Shows a horizontal strip of calendar days (CalendarView) above a vertical timeline list
 * (RecyclerView with TimelineAdapter) of binder entries grouped under sticky date headers, and
 * keeps the two in step. A presenter, created in onCreate, attached in initViews and detached in
 * onDestroyView, pushes data back through the InviteeView methods such as showTemplates,
 * showFiles, showMembers and showSelectedMembers, which fill the strip and the list. The
 * userScrolling and userSelecting flags record which view the user last touched, so only that view
 * drives the other and programmatic scrolls do not echo back. Clicks on list rows are routed by
 * view id and an action code to start, restart or join meets, open details, chats or recordings,
 * or add invitees. Lifecycle hooks refresh the presenter on resume, submit on pause and clean up
 * on destroy, while a connection listener resets the presenter when the network returns.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.schedule.CalendarPresenterImpl;
import com.belrazo.mepsdk.schedule.ClickableViewHolder;
import com.belrazo.mepsdk.schedule.DateHeaderBinder;
import com.belrazo.mepsdk.schedule.InviteePresenter;
import com.belrazo.mepsdk.schedule.InviteeView;
import com.belrazo.mepsdk.schedule.TimelineAdapter;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.BinderLauncher;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatUtils;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ApplicationDelegate;

import app.callback.ResultCallback;

import app.livechat.MEPClientDelegate;

import app.feed.CoreManager;

import decoration.StickyHeaderDecoration;

import dialog.AlertDialogBuilder;

import header.GroupListener;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;

import app.ui.BaseFragment;

import org.parceler.Parcels;

import theme.ThemeColors;

import app.pdf.form.BinderInfo;
import app.pdf.form.TimestampedFlags;

/**
 * Implements InviteeView so the presenter can push data and dialogs here, DayAdapterCallback so
 * the strip builds its day cells through createViewHolder, and DayTouchListener so touches on the
 * strip hand control to the calendar side.
 */
public class CalendarFragment extends BaseFragment implements
        InviteeView, View.OnClickListener,
        CalendarView.DayAdapterCallback, CalendarView.DayTouchListener {

    private final static String TAG = "CalendarFragment";

    /**
     * Rebuilt on every showFiles call; the old instance is removed from the list first so
     * decorations never stack.
     */
    private StickyHeaderDecoration stickyHeaderDecoration;
    private TimelineAdapter adapter;
    private InviteePresenter presenter;
    /**
     * False until initCalendarDate has selected the presenter's date after a layout pass;
     * populateCalendarDays sets it back to false each time new days arrive, so the next layout
     * reselects the date once.
     */
    private boolean needsInitialDates = false;
    /**
     * Set once the list has been scrolled to the presenter's date; the shown code never resets it,
     * so layout passes after the first do not scroll again.
     */
    private boolean initialScrollDone = false;
    /**
     * Set by touches on the day strip or by day clicks and cleared by list touches; onItemSelect
     * acts only while it is true.
     */
    private boolean userSelecting = false;
    /**
     * Set by any touch on the list and cleared by strip touches; onHeaderSelected acts only while
     * it is true, so programmatic list scrolls do not move the strip back.
     */
    private boolean userScrolling = false;
    /**
     * Lazily computed by getVisibleDayCount; 0 means not yet known, which also covers a strip that
     * has not been laid out.
     */
    private int visibleDayCount = 0;
    private View emptyView;
    private PopupWindow popupWindow;
    /**
     * Cached pixel width of one day cell; 0 means unresolved and causes recomputation on the next
     * call.
     */
    private int dayItemWidth = 0;
    private int headerHeight = 0;
    /**
     * First visible list position seen at the last idle scroll; -1 makes the next idle scroll
     * always report, and showFiles resets it to -1 for new data.
     */
    private int lastHeaderPosition = -1;

    private RecyclerView recyclerView;
    private CalendarView calendarView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * Kept as fields so the same listener instance can be removed before being added again, which
     * keeps at most one registration per view.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener calendarLayoutListener = this::initCalendarDate;
    private final ViewTreeObserver.OnGlobalLayoutListener scrollLayoutListener = this::initScrollPosition;

    /**
     * Holds the CoreManager singleton so networkListener is registered in onCreate and removed
     * from the same object in onDestroy.
     */
    private CoreManager networkStateMonitor;

    /**
     * Pads the given list, then hands it to the strip and arms initCalendarDate for the next
     * layout pass. The list argument is modified in place.
     */
    private void populateCalendarDays(List listDays) {
        // Adds getVisibleDayCount() - 1 extra TimestampedFlags(true) entries, e.g. a strip 7 days
        // wide gets 6; with a count of 0 or 1 the loop adds nothing.
        for (int i = 0; i < getVisibleDayCount() - 1; i++) {
            listDays.add(new TimestampedFlags(true));
        }
        calendarView.setDatas(listDays);
        needsInitialDates = false;
        // Removing before adding keeps a single registration even when showTemplates runs several
        // times.
        calendarView.getViewTreeObserver().removeOnGlobalLayoutListener(calendarLayoutListener);
        calendarView.getViewTreeObserver().addOnGlobalLayoutListener(calendarLayoutListener);
    }

    /**
     * Called from the adapter data observer; the empty view shows only when the adapter reports no
     * binders and the user either has an active meet or may create one, and is GONE otherwise.
     */
    private void updateEmptyView() {
        if (emptyView != null && adapter != null) {
            boolean isEmpty = adapter.hasNoBinders();
            emptyView.setVisibility(isEmpty && (LiveMeetManager.hasActiveMeet() || CoreManager.getInstance().getBinderManager().canCreateMeet()) ? View.VISIBLE : View.GONE);
        }
    }

    private int getHeaderHeight() {
        // isAdded guards getResources, which needs an attached fragment; when detached 0 is
        // returned and the next call retries.
        if (headerHeight == 0 && isAdded()) {
            headerHeight = getResources().getDimensionPixelSize(DimenRes.calendar_day_height);
        }
        return headerHeight;
    }

    /**
     * Splits the strip width evenly among the visible days, e.g. 1080 px / 7 = 154 px by integer
     * division; with a count of 0 the whole width is used.
     */
    private int getDayItemWidth() {
        if (dayItemWidth == 0 && isAdded()) {
            int calendarWidth = calendarView.getWidth();
            if (getVisibleDayCount() != 0) {
                dayItemWidth = calendarWidth / getVisibleDayCount();
            } else {
                dayItemWidth = calendarWidth;
            }

        }
        return dayItemWidth;
    }

    private int getVisibleDayCount() {
        // Divides the measured strip width by the day-width dimension, e.g. 1080 / 150 = 7; a
        // strip not yet laid out gives 0, which is not cached as final and is recomputed next
        // call.
        if (visibleDayCount == 0 && isAdded()) {
            int calendarWidth = calendarView.getWidth();
            int dayItemWidth = getResources().getDimensionPixelSize(DimenRes.calendar_day_width);
            visibleDayCount = calendarWidth / dayItemWidth;
        }
        return visibleDayCount;
    }

    /**
     * Runs from onCreateViewLazy after the content view is set, so every findViewById here depends
     * on that order.
     */
    private void initViews() {
        calendarView = (CalendarView) findViewById(ViewIds.calendar_view);
        Log.d(TAG,"initViews: mCalendarView={}, this={}",calendarView,this);
        calendarView.setViewHolderInterface(CalendarFragment.this);
        calendarView.setListener(CalendarFragment.this);
        emptyView = findViewById(ViewIds.empty_view);

        recyclerView = (RecyclerView) findViewById(ViewIds.meet_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Only interception is used: each touch on the list marks list-driven scrolling, and
        // returning false leaves the touch to the list itself.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()  {
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                userScrolling = true;
                userSelecting = false;
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == 0 && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        adapter = new TimelineAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        // When scrolling settles, reports the first visible item as the selected header if it
        // changed since the last idle state, which lets the strip follow the list.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0 is RecyclerView.SCROLL_STATE_IDLE; work is skipped while the list is still
                // dragging or settling.
                if (newState != 0) {
                    return;
                }

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int position = linearLayoutManager.findFirstVisibleItemPosition();
                    int lastPosition = lastHeaderPosition;
                    if (position != lastPosition) {
                        lastHeaderPosition = position;
                        onHeaderSelected(lastHeaderPosition);
                    }
                }
            }
        });

        // Keeps the empty view in sync with adapter changes; only full changes, insertions and
        // removals are observed, so moves and in-place item changes do not update it.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
        adapter.registerAdapterDataObserver(adapterDataObserver);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(ViewIds.swipe_refresh);
        // A pull to refresh goes through refreshMeets; the spinner is stopped later by
        // clearInvitees, showFiles or showRecentFiles.
        swipeRefreshLayout.setOnRefreshListener(this::refreshMeets);
        swipeRefreshLayout.setColorSchemeColors(ThemeColors.getColor(requireContext(), ColorIds.refresh_color, Color.BLACK));

        // The presenter is created in onCreate, which runs before this, so the view is normally
        // attached here and the presenter can start calling back.
        if (presenter != null) {
            //attach view
            presenter.attachView(this);
        }
    }

    /**
     * Points the presenter at the first day in the strip and turns sync off; networkListener
     * resets the presenter when a connection becomes available while sync is off.
     */
    private void refreshMeets() {
        if (presenter != null) {
            if (calendarView != null && calendarView.getDataList() != null && !calendarView.getDataList().isEmpty()) {
                presenter.setDate(calendarView.getDataList().get(0).getDate());
            }
            presenter.setSyncEnabled(false);
        }
    }

    /**
     * Runs on every global layout of the strip while registered; the flag limits it to once per
     * populateCalendarDays, so later layouts do not override the user's selection.
     */
    private void initCalendarDate() {
        if (!needsInitialDates) {
            setCalendarDate(presenter.getDate());
            needsInitialDates = true;
        }
    }

    /**
     * Runs on every layout of the list while registered, but only the first call scrolls to the
     * presenter's date.
     */
    private void initScrollPosition() {
        if (!initialScrollDone) {
            scrollToDate(presenter.getDate());
            initialScrollDone = true;
        }
    }

    /**
     * Routes a row's action button by tag.action. For actions 0, 4 and 1, a join listener set on
     * the client takes precedence: it receives a MeetItem and nothing else happens here.
     */
    private void handleItemClick(BinderViewHolder.BinderTag tag) {
        if (tag == null) {
            return;
        }

        if (tag.action == 0) {
            // start meet
            listeners.Callback<Meet> callback = ((MEPClientDelegate) MepClient.getClient()).getJoinMeetListener();
            if (callback != null) {
                Log.i(TAG, "Click start button: notify callback");
                callback.onResult(null, new MeetItem(tag.binder));
            } else if (!MeetUtils.confirmStartEarly(tag.binder, getActivity(), (dialog, which) -> onStartConfirmed(tag, dialog, which))) {
                startMeet(tag.binder, false);
            }
        } else if (tag.action == 4) {
            // restart meet
            listeners.Callback<Meet> callback = ((MEPClientDelegate) MepClient.getClient()).getJoinMeetListener();
            if (callback != null) {
                Log.i(TAG, "Click start button: notify callback");
                callback.onResult(null, new MeetItem(tag.binder));
            } else {
                startMeet(tag.binder, true);
            }
        } else if (tag.action == 1) {
            // join meet
            listeners.Callback<Meet> callback = ((MEPClientDelegate) MepClient.getClient()).getJoinMeetListener();
            if (callback != null) {
                Log.i(TAG, "Click join button: notify callback");
                callback.onResult(null, new MeetItem(tag.binder));
                return;
            }

            UserBinder binder = tag.binder;
            // Vendor service type 1 opens the binder's vendor join URL externally instead of going
            // through joinMeet.
            if (binder.getVendorServiceType() == 1) {
                Log.d(TAG, "joinMeet: join zoom meeting");
                UiUtils.launchZoomUrl(requireContext(), binder.getVendorJoinMeetUrl(), true);
            } else {
                joinMeet(binder);
            }
        } else if (tag.action == 3) {
            // Action 3 adds the binder as a member through the presenter, and action 2 only leaves
            // the floating window; other codes do nothing.
            if (presenter != null) {
                presenter.addMember(tag.binder);
            }
        } else if (tag.action == 2) {
            UiUtils.exitFloatingWindow();
        }
    }

    /**
     * The dialog and button arguments are not read; any invocation starts the meet as a
     * non-restart.
     */
    private void onStartConfirmed(BinderViewHolder.BinderTag tag, DialogInterface dialog, int which) {
        startMeet(tag.binder, false);
    }

    /**
     * Opens the binder's recording resource URL with the media opener; does nothing if the tag,
     * binder, resource or URL is missing or empty.
     */
    private void copyMeetLink(BinderViewHolder.BinderTag tag) {
        if (tag != null && tag.binder != null) {
            final Resource fileItem = tag.binder.getRecordResource();
            if (fileItem != null) {
                final String url = fileItem.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    UiUtils.openMediaFile(ApplicationDelegate.getContext(), url);
                }
            }
        }
    }

    /**
     * Moves only the strip's selection; the list is scrolled separately by scrollToDate.
     */
    private void setCalendarDate(Date date) {
        if (presenter != null && calendarView != null) {
            calendarView.selectDate(date);
        }
    }

    private void onCalendarItemClick(View view, int position) {
        if (calendarView != null) {
            // Hands control to the strip before selecting, so onItemSelect, which acts only while
            // userSelecting is true, will follow the selection.
            userScrolling = false;
            userSelecting = true;
            calendarView.selectPosition(position);
        }
    }

    private void scrollToDate(Date date) {
        if (adapter != null && presenter != null) {
            // A date with no entry gives a negative index and is ignored, as is any index past the
            // end; offset 0 places the entry at the top of the list.
            int position = adapter.indexOfDate(date);
            if (position >= 0 && position < adapter.getItemCount()) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            }
        }
    }

    /**
     * Vendor service type 1 sends an invitation carrying the join URL and then launches the start
     * URL; every other binder is handed to the presenter with the restart flag.
     */
    private void startMeet(UserBinder binder, boolean isRestart) {
        if (binder.getVendorServiceType() == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting");
            MeetUtils.sendZoomInvitation(requireContext(), binder.getMeetOriginalBoardId(), binder.getVendorJoinMeetUrl(), null);
            UiUtils.launchZoomUrl(requireContext(), binder.getVendorStartMeetUrl(), false);
        } else {
            startMeetInternal(binder, isRestart);
        }
    }

    private void startMeetInternal(UserBinder binder, boolean isRestart) {
        if (presenter != null) {
            presenter.setMemberSelected(binder, isRestart);
        }
    }

    private void startOrJoinCall(UserBinder content) {
        // A system phone call in progress blocks the call and shows an alert instead of selecting
        // the binder.
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            String message = ApplicationDelegate.getStringById(StringRes.phone_call_in_progress);
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), message, null);
            return;
        }
        presenter.selectBinder((UserBinder)content);
    }

    /**
     * Refuses while a live meet is already in progress. Otherwise tries to open the binder; if
     * that fails, call-flagged binders go to startOrJoinCall and others are removed through the
     * presenter. A null binder is ignored.
     */
    private void joinMeet(UserBinder binder) {
        if (binder != null) {
            if (LiveMeetManager.isMeetInProgress()) {
                MeetUtils.showMeetStatusAlert(true);
                return;
            }

            MeetUtils.removeBinder(binder);
            boolean joined = BinderLauncher.openBinder(binder, getContext());
            if (!joined) {
                if (binder.isCallFlagged()) {
                    startOrJoinCall(binder);
                } else {
                    if (presenter != null) {
                        presenter.removeMember(binder);
                    }
                }
            }
        }
    }

    @Override
    public ClickableViewHolder createViewHolder(ViewGroup parent, int layoutRes) {
        int resource = LayoutRes.item_calendar_day;
        View view = LayoutInflater.from(getActivity()).inflate(resource, parent, false);

        return new DayViewHolder(getActivity(), view, getDayItemWidth(), getHeaderHeight(), (view1, i1) -> onCalendarItemClick(view1, i1));
    }

    @Override
    public void onTouch(View v, MotionEvent event) {
        // A touch on the strip makes it the leading view, so list scroll callbacks stop moving the
        // strip.
        userScrolling = false;
        userSelecting = true;
    }

    /**
     * Called when the first visible list item changes at idle; acts only for user-driven list
     * scrolls, moving both the strip and the presenter to that entry's date.
     */
    public void onHeaderSelected(int position) {
        if (presenter != null && userScrolling) {
            Log.d(TAG,"onHeaderSelect position = "+position);
            if (adapter != null) {
                BinderInfo binderEntry = adapter.getEntry(position);
                if (binderEntry != null) {
                    Date date = binderEntry.getDate();
                    setCalendarDate(date);
                    presenter.setDate(date);
                }
            }
        }
    }

    @Override
    public void onItemSelect(int position) {
        // Acts only after the user touched or clicked the strip; strip entries with no date are
        // ignored, otherwise the list scrolls to the date and the presenter follows.
        if (presenter != null && userSelecting) {
            Log.d(TAG, "onItemSelect position = " + position);
            TimestampedFlags tsFlag = calendarView.getDataList().get(position);
            if (tsFlag != null) {
                Date date = tsFlag.getDate();
                if (date != null) {
                    scrollToDate(date);
                    presenter.setDate(date);
                }
            }
        }
    }

    /********************************* Handling calendar related event ********************************************/
    @Override
    public void showDate(Date date) {
        // Presenter-driven, so both views are moved directly without touching the user flags.
        setCalendarDate(date);
        scrollToDate(date);
    }

    /***************************************** end ****************************************************************/
    /********************************* Handling binder and file related event ********************************************/
    @Override
    public void clearInvitees() {
        // Only stops the pull-to-refresh spinner.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showInvitees(InviteesVO cb) {

    }

    @Override
    public void showEmpty() {
        // Shows a blocking progress indicator with the please_wait text; the shown code dismisses
        // it only in onDestroy.
        ProgressHelper.show(getActivity(), ApplicationDelegate.getStringById(StringRes.please_wait));
    }

    @Override
    public void showLoading() {
        // Makes sure a header exists for today, redraws the whole list and clears the cached
        // sticky headers so they are rebuilt from current data; also used by setUserVisibleHint.
        if (adapter != null) {
            adapter.ensureTodayHeader();
            adapter.notifyDataSetChanged();
        }
        if (stickyHeaderDecoration != null) {
            stickyHeaderDecoration.clearCache();
        }
    }

    @Override
    public void hideLoading() {
        // Shows a non-cancelable alert with dialog_title and dialog_message and an OK button that
        // only closes it.
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(StringRes.dialog_title)
                .setMessage(StringRes.dialog_message)
                .setPositiveButton(StringRes.ok, null)
                .setCancelable(false);
        builder.show();
    }


    /**
     * Removes each binder whose sort key is not past presenter.getDurationMillis() from the list,
     * refreshing the strip day whose key the adapter returns; later binders are skipped. Then
     * resorts, scrolls to the current date and redraws both views.
     */
    @Override
    public void showSearchResults(List<UserBinder> binders) {
        for (UserBinder binder : binders) {
            long binderTime = BinderUtil.getSortKey(binder);
            if (binderTime > presenter.getDurationMillis()) {
                continue;
            }
            String dateKey = null;
            if (adapter != null) {
                dateKey = adapter.removeBinder(binder, false);
            }

            // A null or empty key means the adapter changed no day, so no strip day is refreshed.
            if (dateKey != null && dateKey.length() > 0) {
                if (calendarView != null) {
                    calendarView.refreshDay(dateKey, false);
                }
            }
        }
        if (adapter != null) {
            adapter.ensureTodayHeader();
            adapter.sortAndRefresh();
            scrollToDate(getCurrentDate());
        }

        if (calendarView != null) {
            calendarView.refresh();
        }
        if (stickyHeaderDecoration != null) {
            stickyHeaderDecoration.clearCache();
        }
    }

    @Override
    public void showRecentFiles(List<BinderInfo> binderInfos, int position) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (adapter != null) {
            adapter.insertEntries(binderInfos, position);
            adapter.notifyDataSetChanged();
        }
        if (stickyHeaderDecoration != null) {
            stickyHeaderDecoration.clearCache();
        }
    }

    @Override
    public void showRecentTemplates(List<TimestampedFlags> listDays, int position) {
        if (calendarView != null) {
            calendarView.addDays(listDays, position);
        }
    }

    /**
     * Stores the position on the strip and defers population to a later turn of the UI thread, so
     * the padding count is read from the strip's width then rather than during this call.
     */
    @Override
    public void showTemplates(List<TimestampedFlags> listDays, int position) {
        Log.d(TAG, "setCalendarListItems listDays = " + listDays.size() + " / position = " + position);
        calendarView.setTag(position);
        calendarView.post(()-> populateCalendarDays(listDays));
    }

    /**
     * Replaces the whole list with a new data set and a freshly built sticky-header decoration,
     * then re-arms initScrollPosition for the next layout.
     */
    @Override
    public void showFiles(List<BinderInfo> binders, int position) {
        // Resetting to -1 makes the next idle scroll report its first visible item even if the
        // position number is unchanged.
        lastHeaderPosition = -1;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (stickyHeaderDecoration != null) {
            recyclerView.removeItemDecoration(stickyHeaderDecoration);
        }
        stickyHeaderDecoration = StickyHeaderDecoration.Builder.init(new GroupListener() {

            @Override
            public String getGroupName(int position) {
                String groupName = null;
                // Out-of-range positions get a null group name and a null view from getGroupView.
                if (adapter.getItemCount() > position && position >= 0) {
                    groupName = adapter.getEntry(position).getTitle();
                }

                return groupName;
            }

            @Override
            public View getGroupView(int position) {
                View view = null;
                if (adapter.getItemCount() > position && position >= 0) {
                    int parentWidth = recyclerView.getWidth();
                    // Inflates a new header view on each call and binds it with the list's current
                    // width and the entry at that position.
                    view = getActivity().getLayoutInflater().inflate(LayoutRes.item_date_header, null, false);
                    DateHeaderBinder binder = new DateHeaderBinder(getActivity());
                    BinderInfo binderEntry = adapter.getEntry(position);
                    binder.bindDate(view, binderEntry, parentWidth);
                }
                return view;
            }
        }).setGroupHeight(UiUtils.dpToPx(getActivity(), 30.0F)).setGroupBackground(ThemeColors.getColor(requireContext(), ColorIds.header_background, Color.TRANSPARENT)).build();

        // Add item decoration for sticky header
        recyclerView.addItemDecoration(stickyHeaderDecoration);
        // Set view data.
        adapter.setEntries(binders);
        adapter.sortAndRefresh();
        // The presenter's position is kept as the list's tag.
        recyclerView.setTag(position);
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(scrollLayoutListener);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(scrollLayoutListener);
    }
    /***************************************** end ****************************************************************/

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        // Content must be set before initViews, which looks up its views by id.
        super.onCreateViewLazy(savedInstanceState);
        super.setContentView(LayoutRes.fragment_calendar);
        Log.d(TAG, "onCreateViewLazy()");
        initViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ViewIds.meet_item == id) {
            UserBinder binder = (UserBinder) v.getTag();
            // Meets open through openMeetItem, board type 500 opens the workspace details screen
            // and board type 100 opens a chat; other binders are ignored.
            if (binder.isMeet()) {
                openMeetItem((UserBinder) v.getTag());
            } else if (binder.isBoardType500()) {
                startActivity(ScheduledWorkspaceDetailsActivity.createIntent(getActivity(), binder));

            } else if (binder.isBoardType100()) {
                OpenChat ochat = new OpenChat(getActivity(), null);
                ochat.openChat(binder);
            }
        } else if (ViewIds.meet_action == id) {
            // Handle binder item and date item click event
            handleItemClick((BinderViewHolder.BinderTag) v.getTag());
        } else if (ViewIds.recording_link == id || ViewIds.recording_icon == id) {
            copyMeetLink((BinderViewHolder.BinderTag) v.getTag());
        } else if (ViewIds.add_invitee == id) {
            UserBinder binder = (UserBinder) v.getTag();
            // Builds the invitee from the inner board's owner, preferring the email and falling
            // back to the user id; with no owner an empty InviteesVO is still sent.
            InviteesVO vo = new InviteesVO();
            BoardUser agendaUser = binder.getInnerBoard().getOwner();
            if (agendaUser != null) {
                if (!TextUtils.isEmpty(agendaUser.getEmail())) {
                    List<String> emials = new ArrayList<>();
                    emials.add(agendaUser.getEmail());
                    vo.setEmails(emials);
                } else {
                    List<String> ids = new ArrayList<>();
                    ids.add(agendaUser.getUserId());
                    vo.setUserIds(ids);
                }
            }

            if (presenter != null) {
                presenter.addInvitee(binder, vo);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter is built here, before any view exists, so initViews can attach it; the
        // connection listener registered here is removed in onDestroy.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() : savedInstanceState:" + savedInstanceState);
        presenter = new CalendarPresenterImpl();
        presenter.initialize(null);
        networkStateMonitor = CoreManager.getInstance();
        networkStateMonitor.addConnectionListener(networkListener);
    }

    @Override
    public void onDestroy() {
        // Cleans up the presenter, dismisses any progress shown by showEmpty and unregisters the
        // connection listener added in onCreate.
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (presenter != null) {
            presenter.cleanup();
        }
        ProgressHelper.dismissFor(getActivity());
        networkStateMonitor.removeConnectionListener(networkListener);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        // Detaching before the views are torn down keeps the presenter from calling into destroyed
        // views.
        if (presenter != null) {
            presenter.detachView();
        }
        popupWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        if (presenter != null) {
            // Lets the presenter submit its pending state whenever the fragment leaves the
            // foreground.
            presenter.submit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles a successful result for request code 133 by unwrapping the meet from the extras
        // with Parceler, then either joining it or handing it to the presenter with the restart
        // flag from the result.
        if(requestCode == 133) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                boolean isJoinFlag = data.getBooleanExtra("join_meer_flag", false);
                if (presenter !=null) {
                    UserBinderVO vo = (UserBinderVO) Parcels.unwrap(extras.getParcelable("arg_meet_from_calendar"));
                    if (vo != null) {
                        if (isJoinFlag) {
                            joinMeet(vo.toUserBinder());
                        } else {
                            boolean isRestart = data.getBooleanExtra("start_meet_is_restart_flag", false);
                            presenter.setMemberSelected(vo.toUserBinder(),isRestart);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        if (presenter != null) {
            // Asks the presenter to refresh each time the fragment resumes, which leads to the
            // show callbacks below.
            presenter.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showMessage(String message) {
        // Opens live meet mode through Navigator with an empty bundle.
        Bundle bundle = new Bundle();
        Navigator.openLiveMeetMode2Default(getContext(), bundle);
    }

    @Override
    public void showMember(UserBinder binder) {
        // Starts an audio call for the binder, passing its board item wrapped as the peer user.
        if(binder != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("call_peer_user",new UserContactAdapter(binder.getBoardItem()));
            Navigator.navigateToAudioCall(getContext(), new MeetItem(binder),bundle);
        }
    }

    /**
     * Merges updated binders into both views. Each binder's sort key is formatted to a day key and
     * parsed back to a Date, and strip days are matched by comparing formatted keys, so two times
     * that format alike count as the same day.
     */
    @Override
    public void showMembers(List<UserBinder> binders) {
        if (binders != null) {
            String dateKey;
            Date date;
            for (UserBinder binder : binders) {
                long binderTime = BinderUtil.getSortKey(binder);
                dateKey = DateFormatUtils.formatDate(binderTime);
                date = DateFormatUtils.parseDate(dateKey);

                String updatedKey = null;
                if (adapter != null) {
                    // Updates an entry the adapter already holds; a non-empty returned key names
                    // the strip day to refresh.
                    updatedKey = adapter.updateBinderEntry(binder, false);
                }

                if (updatedKey != null && updatedKey.length() > 0) {
                    if (calendarView != null) {
                        calendarView.refreshDay(updatedKey, false);
                    }
                }

                // Binders whose sort key is within presenter.getDurationMillis() mark their day in
                // the strip, selecting an existing day or adding a new selected day when none
                // matches.
                if (calendarView != null && binderTime <= presenter.getDurationMillis()) {
                    boolean ret = false;
                    List<TimestampedFlags> timestampedFlags = calendarView.getDataList();
                    if (timestampedFlags != null) {
                        for (int i = 0; i < timestampedFlags.size(); i++) {
                            TimestampedFlags tsFlag = timestampedFlags.get(i);
                            if (tsFlag.getDate() != null && TextUtils.equals(DateFormatUtils.formatDate(tsFlag.getDate().getTime()),
                                    DateFormatUtils.formatDate(date.getTime()))) {
                                tsFlag.setSelected(true);
                                ret = true;
                                break;
                            }
                        }
                    }
                    if (!ret) {
                        calendarView.addDay(new TimestampedFlags(date, true), false);
                    }
                }

                // Binders past the duration limit leave the list; the others are added only if the
                // adapter does not already contain them, so repeated updates do not duplicate
                // rows.
                if (binderTime > presenter.getDurationMillis()) {
                    adapter.removeBinder(binder, false);
                } else {
                    if (!adapter.containsBinder(binder)) {
                        BinderInfo entry = new BinderInfo(date, dateKey, binder);
                        adapter.addEntry(entry, false);
                    }
                }
            }
        }
        if (calendarView != null) {
            calendarView.refresh();
        }

        if (adapter != null) {
            adapter.ensureTodayHeader();
            adapter.sortAndRefresh();
        }
        if (stickyHeaderDecoration != null) {
            stickyHeaderDecoration.clearCache();
        }
    }

    @Override
    public void addBinder(UserBinder binder) {
        // Presenter-requested binders open the same way as a tapped meet item.
        openMeetItem(binder);
    }

    @Override
    public void showError(String e) {
        // Uses the string as the activity title, and only when the host is MainActivity and this
        // fragment is its current page.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTitleIfCurrent(e, CalendarFragment.class);
        }
    }

    /**
     * Falls back to the current time when no presenter exists.
     */
    public Date getCurrentDate() {
        if (presenter != null) {
            return presenter.getDate();
        }
        return new Date();
    }

    /**
     * Adds newly selected binders within the duration limit to the strip and the list. Unlike
     * showMembers, it neither updates existing entries nor checks for duplicates before adding.
     */
    @Override
    public void showSelectedMembers(List<UserBinder> binders) {
        Log.d(TAG,"notifyItemsAdded: mCalendarView={}, this={}",calendarView,this);
        for (UserBinder binder : binders) {
            long binderTime = BinderUtil.getSortKey(binder);
            if (binderTime > presenter.getDurationMillis()) {
                continue;
            }
            String dateKey = DateFormatUtils.formatDate(binderTime);
            Date date = DateFormatUtils.parseDate(dateKey);

            if (calendarView != null) {
                boolean ret = false;
                List<TimestampedFlags> timestampedFlags = calendarView.getDataList();
                if (timestampedFlags != null) {
                    for (int i = 0; i < timestampedFlags.size(); i++) {
                        TimestampedFlags tsFlag = timestampedFlags.get(i);
                        if (tsFlag.getDate() != null && TextUtils.equals(DateFormatUtils.formatDate(tsFlag.getDate().getTime()),
                                DateFormatUtils.formatDate(date.getTime()))) {
                            tsFlag.setSelected(true);
                            ret = true;
                            break;
                        }
                    }
                }
                if (!ret) {
                    calendarView.addDay(new TimestampedFlags(date, true), false);
                }
            }

            if(adapter != null) {
                BinderInfo entry = new BinderInfo(date, dateKey, binder);
                adapter.addEntry(entry, false);
            }
        }

        if (calendarView != null) {
            // Uses the strip's after-add refresh rather than the plain refresh used by
            // showMembers.
            calendarView.refreshAfterAdd();
        }
        if (adapter != null) {
            adapter.ensureTodayHeader();
            adapter.sortAndRefresh();
        }
        if (stickyHeaderDecoration != null) {
            stickyHeaderDecoration.clearCache();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, asks the presenter for its title and redraws the
        // list through showLoading.
        if (isVisibleToUser) {
            if (presenter != null) {
                presenter.getTitle();
            }

            showLoading();
        }
    }

    /**
     * A view listener set on the client takes precedence and receives the meet as a MeetItem;
     * otherwise the details screen opens with the restart state taken from the adapter.
     */
    public void openMeetItem(UserBinder binder) {
        listeners.Callback<Meet> callback = ((MEPClientDelegate) MepClient.getClient()).getViewMeetListener();
        if (callback != null) {
            Log.i(TAG, "Click meet item: notify callback");
            callback.onResult(null, new MeetItem(binder));
            return;
        }

        boolean isRestart = adapter.isRestart(binder);
        MeetUtils.openMeetDetails(getActivity(), this, binder, isRestart);
    }

    /**
     * Resets the presenter only when the connection comes back while sync is off, as it is after
     * refreshMeets; changes while sync is on, or losses of connection, are only logged.
     */
    private final CoreManager.ConnectionListener networkListener = new CoreManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean isAvailable) {
            Log.d(TAG, "onNetworkStateChanged connected={}", isAvailable);
            if (isAvailable && presenter != null && !presenter.isSyncEnabled()) {
                Log.d(TAG, "onNetworkStateChanged loadFirstPage isMeetStateUpToDate()={}", presenter.isSyncEnabled());
                presenter.reset();
            }
        }
    };
}
