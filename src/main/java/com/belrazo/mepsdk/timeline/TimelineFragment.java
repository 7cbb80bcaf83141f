/*
 * Builds a timeline screen from a single ConcatAdapter that stacks a search/filter header, a meet
 * card list, a flat chat list, chat and member search sections, grouped chat sections, a load-more
 * footer and an empty-state banner. A TimelinePresenter created in the constructor supplies the
 * data: the fragment attaches as its TimelineView in onViewCreated and detaches in onDestroyView,
 * and the presenter calls back into onModeDataUpdated, showItems and the progress methods, which
 * add, remove and reorder child adapters. Clicks from the adapters, popup menu and banner go
 * through listener fields to the presenter or to a host-replaceable TimelineListener. A
 * main-thread Handler delays typed searches by 500 ms. A LoadGate combines resume/pause, hidden
 * state and the user-visible hint into one visibility flag for the presenter.
 */
package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.BinderLauncher;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.helpers.LoadGate;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.filter.NotificationFilter;
import com.belrazo.mepsdk.internal.landing.HomeFabHelper;
import com.belrazo.mepsdk.widget.MXRecyclerView;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.binder.support.InteractorFactory;
import app.branding.OrgBranding;
import app.feed.CoreManager;
import app.livechat.MEPClientDelegate;
import app.resources.ClientInternal;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import feed.BannerAdapter;
import app.timeline.ChatClickListener;
import app.timeline.ChatGroup;
import app.timeline.ChatGroupsState;
import app.timeline.EmptyAdapter;
import feed.FilterContract;
import app.timeline.HeaderAdapter;
import app.timeline.SearchMoreAdapter;
import app.timeline.SearchResult;
import app.timeline.SearchState;
import app.timeline.TimelinePresenter;
import app.timeline.TimelineSearchAdapter;
import app.timeline.TimelineView;

import listeners.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as the presenter's view and as the query listener for the search field that
 * TimelineSearchAdapter hosts.
 */
public final class TimelineFragment extends BaseFragment2
        implements TimelineView, SearchView.OnQueryTextListener {

    /**
     * Any message this handler receives starts a search, so removeCallbacksAndMessages(null)
     * cancels both a pending search and a runnable queued by scheduleRefresh.
     */
    private final Handler handler;
    /**
     * Used as the listener until setListener7 replaces it. For a join click it tries each path in
     * turn and stops at the first that applies: the host's join callback, then an already running
     * meet, then a vendor URL, then BinderLauncher, then the presenter.
     */
    private final TimelineListener defaultListener = new TimelineListener() {
        @Override
        public void onMeetJoinClicked(UserBinder chat) {
            // If the host app registered a join-meet callback, it receives a MeetItem for the chat
            // and nothing else happens here.
            Callback<Meet> callback = ((MEPClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
            if (callback != null) {
                Log.i("TimelineFragment", "Click join button: notify callback");
                callback.onResult(null, new MeetItem(chat));
                return;
            }
            // If a meet is already running, the user is returned to it instead of joining another.
            if (LiveMeetManager.getInstance().isMeetRunning()) {
                MeetUtils.returnToMeet(true);
                return;
            }
            // The chat is marked as joining before the vendor check, so every remaining path runs
            // with that mark set.
            MeetUtils.markJoining(chat);
            // Vendor service type 1 opens the chat's vendor join URL through UiUtils.launchZoomUrl
            // and skips the binder and presenter paths.
            if (chat.getVendorServiceType() == 1) {
                Log.d("TimelineFragment", "onMeetJoinClicked: join zoom meeting");
                UiUtils.launchZoomUrl(TimelineFragment.this.requireContext(), chat.getVendorJoinMeetUrl(), true);
                return;
            }
            // The presenter is reached only when BinderLauncher reports that it did not open the
            // chat itself.
            if (BinderLauncher.openBinder(chat, TimelineFragment.this.getContext())) {
                return;
            }
            if (chat.isMeetStarted()) {
                TimelineFragment.this.presenter.onBinderRemoved(chat);
            } else {
                TimelineFragment.this.presenter.onBinderSelected(chat);
            }
        }

        @Override
        public void onChatClicked(UserBinder chat) {
            // Opens the chat, then after 500 ms clears the header query through scheduleRefresh,
            // unless a later keystroke cancels that runnable.
            new OpenChat(TimelineFragment.this.getActivity(), null).execute(chat);
            TimelineFragment.this.scheduleRefresh();
        }

        // The default listener ignores data-state changes; only a listener passed to setListener7
        // can react to them.
        @Override
        public void onDataPending() {
        }

        @Override
        public void onDataReady() {
        }
    };
    /**
     * Shared by the flat chat list, both search adapters and every GroupedChatAdapter. It reads
     * the listener field at click time, so a listener set later through setListener7 takes effect
     * without rebuilding any adapter.
     */
    private final ChatClickListener chatClickListener = new ChatClickListener() {
        @Override
        public void onChatClicked(ChatWrapper chat) {
            Log.d("TimelineFragment", "onChatClicked, {}", chat);
            if (TimelineFragment.this.listener != null) {
                TimelineFragment.this.listener.onChatClicked(chat.getBinder());
            }
        }
    };
    /**
     * Starts as defaultListener; setListener7 can replace it or set it to null, and every use
     * checks for null first.
     */
    private TimelineListener listener;
    /**
     * Passed to every chat adapter. Additions go to the presenter's timeline, and the remove
     * callback opens the chat settings screen.
     */
    private final app.timeline.TimelineListener chatActionListener = new app.timeline.TimelineListener() {
        @Override
        public void onChatAdded(ChatWrapper chat) {
            TimelineFragment.this.presenter.addTimelineEntry(chat);
        }

        @Override
        public void onChatRemoved(ChatWrapper chat) {
            TimelineFragment.this.showChatSettings(chat.getBinder());
        }
    };
    /**
     * Null until onViewCreated, so setLandingListener forwards its listener only after the view
     * exists.
     */
    private HomeFabHelper landingHelper;
    /**
     * Registered in the constructor, because androidx requires registerForActivityResult to be
     * called before the fragment is created. The result arrives in onFilterResult.
     */
    private final ActivityResultLauncher<NotificationFilter> filterLauncher;
    private final BannerAdapter bannerAdapter;
    /**
     * Takes three inputs: setRequested from onResume and onPause, setLoading from onHiddenChanged,
     * and setEnabled from setUserVisibleHint. After each change its shouldLoad value is passed to
     * presenter.setVisible.
     */
    private final LoadGate visibilityTracker;

    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private MXRecyclerView recyclerView;
    /**
     * Filter header view built on the first createView call and returned on every later call.
     */
    private View rootView3;
    private TextView filterLabel;
    private AppCompatImageView filterArrow;
    /**
     * Null until onCreate. In the non-live-chat layout the header sits at index 0, and the fixed
     * indices 1, 2 and 3 used when inserting the meet and chat search sections depend on that.
     */
    private ConcatAdapter adapters;
    private TimelineAdapter meetAdapter;

    private HomeFabHelper.FabListener landingListener;

    private final View.OnClickListener allClickListener;
    private final View.OnClickListener clearSearchListener;
    private final View.OnClickListener settingsClickListener;
    /**
     * Meet card actions. Hide, share, detail, read and postpone go to the presenter. Join goes
     * through the listener field, so a host override applies, and a collapse scrolls the list back
     * to the top.
     */
    private final TimelineAdapter.Listener meetActionListener = new TimelineAdapter.Listener() {
        @Override
        public void onHideMeet(MeetWrapper item) {
            Log.d("TimelineFragment", "onMeetDismissClicked, {}", item);
            TimelineFragment.this.presenter.removeTimelineItem(item);
        }

        @Override
        public void onReturnToMeet(MeetWrapper item) {
            MeetUtils.returnToMeet(true);
        }

        @Override
        public void onDetailSecondaryAction(MeetWrapper item) {
            Log.d("TimelineFragment", "onMeetDeclineClicked, {}", item);
            TimelineFragment.this.presenter.shareItem(item);
        }

        @Override
        public void onStartMeet(MeetWrapper item) {
            Log.d("TimelineFragment", "onMeetStartClicked, {}", item);
            TimelineFragment.this.handleStartMeet(item);
        }

        @Override
        public void onCollapsed() {
            TimelineFragment.this.recyclerView.smoothScrollToPosition(0);
        }

        @Override
        public void onDetailPrimaryAction(MeetWrapper item) {
            Log.d("TimelineFragment", "onMeetAcceptClicked, {}", item);
            TimelineFragment.this.presenter.showItemDetail(item);
        }

        @Override
        public void onJoinMeet(MeetWrapper item) {
            Log.d("TimelineFragment", "onMeetJoinClicked, {}", item);
            if (TimelineFragment.this.listener != null) {
                TimelineFragment.this.listener.onMeetJoinClicked(item.getBinder());
            }
        }

        @Override
        public void onPostponeMeet(MeetWrapper item, long delay) {
            Log.d("TimelineFragment", "onMeetRemindClicked, {} {}", item, delay);
            TimelineFragment.this.presenter.updateItemTime(item, delay);
        }
    };
    /**
     * Opens the filter screen with the presenter's current filter.
     */
    private final View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TimelineFragment.this.filterLauncher.launch(TimelineFragment.this.presenter.getFilter());
        }
    };


    /**
     * Created once per fragment instance, so it outlives view recreation. The order is attachView
     * in onViewCreated, detachView in onDestroyView, then cleanup in onDestroy.
     */
    private final TimelinePresenter presenter;
    /**
     * Created in onCreate. onModeDataUpdated null-checks it; the other methods that use it assume
     * onCreate has run.
     */
    private TimelineSearchAdapter headerAdapter;

    /**
     * Flat chat list shown when a SearchResult arrives while no search is active.
     */
    private final ChatListAdapter2 chatAdapter;
    /**
     * Footer shown while the next page loads. Its presence in the adapter list also stops the
     * scroll listener from requesting the same page again, until showEmptyState, a data update or
     * a filter change removes it.
     */
    private final EmptyAdapter loadMoreItem;

    /**
     * Each search section has a header, a result list and a "more" row. The chat section is
     * inserted near the top, and the member section is appended at the end.
     */
    private final HeaderAdapter chatSectionHeader;
    private final HeaderAdapter membersSectionHeader;
    private final ChatListAdapter2 chatSearchAdapter;
    private final ChatListAdapter2 memberSearchAdapter;

    private final SearchMoreAdapter chatLoadMoreItem;
    private final SearchMoreAdapter memberLoadMoreItem;
    /**
     * Maps each group key to its adapter. LinkedHashMap keeps the same order in which the adapters
     * were appended, and the map lets the next grouped update look up each old group's expand
     * state.
     */
    private final LinkedHashMap<String, GroupedChatAdapter> modeAdapters;

    /**
     * Builds everything that needs no Context. The header and meet adapters, and the ConcatAdapter
     * that holds them, wait for onCreate.
     */
    public TimelineFragment() {
        this.allClickListener = this::onAllClick;
        // Banner primary action for the filtered case: cancels a pending search, clears the typed
        // query, resets the filter and applies it, and then reloads with an empty query.
        this.clearSearchListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimelineFragment.this.handler.removeCallbacksAndMessages(null);
                TimelineFragment.this.headerAdapter.clearQuery();
                NotificationFilter filter = TimelineFragment.this.presenter.getFilter();
                filter.reset();
                TimelineFragment.this.presenter.applyFilter(filter);
                TimelineFragment.this.presenter.updateBinderState("", false);
            }
        };
        this.settingsClickListener = this::onSettingsClick;
        this.presenter = new TimelinePresenter2(InteractorFactory.getInstance().getBinderInteractor(), UserBinderObserver.INSTANCE,
                new GlobalSearchInteractorImpl(), new UserMeetsInteractor());
        this.chatAdapter = new ChatListAdapter2(this.chatClickListener, this.chatActionListener);
        this.loadMoreItem = new EmptyAdapter();
        this.chatSectionHeader = new HeaderAdapter(StringRes.timeline_search_chats);
        this.membersSectionHeader = new HeaderAdapter(StringRes.timeline_search_members);
        this.chatSearchAdapter = new ChatListAdapter2(this.chatClickListener, this.chatActionListener);
        this.memberSearchAdapter = new ChatListAdapter2(this.chatClickListener, this.chatActionListener);
        this.chatLoadMoreItem = new SearchMoreAdapter(this::onChatLoadMoreClick);
        this.memberLoadMoreItem = new SearchMoreAdapter(this::onMemberLoadMoreClick);
        this.modeAdapters = new LinkedHashMap<>();
        this.bannerAdapter = new BannerAdapter();
        this.listener = this.defaultListener;
        this.visibilityTracker = new LoadGate();
        // registerForActivityResult here runs during construction, before the fragment can be
        // created.
        this.filterLauncher = registerForActivityResult(new FilterContract(), this::onFilterResult);
        // Debounced search: runs the query typed into the header once the user pauses
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // The query is read when the message fires, not when it was sent. If "ab" and then
                // "abc" are typed within 500 ms, the second keystroke cancels the first message,
                // so a single search runs, for "abc".
                TimelineFragment.this.presenter.updateBinderState(TimelineFragment.this.headerAdapter.getQuery(), false);
            }
        };
    }

    private void showChatSettings(UserBinder chat) {
        // Runs OpenChatSetting on the given chat with the fragment's current context.
        new OpenChatSetting(this.getContext(), null, true).execute(chat);
    }

    /**
     * Banner action that switches to 100, the value the filter menu shows with the "all" label.
     */
    private void onAllClick(View view) {
        this.applyFilter(100);
    }

    private void onSettingsClick(View view) {
        ClientInternal.createFlowConversation(this.requireActivity(), null);
    }

    /**
     * Bound in the constructor to the chat search section's "more" row.
     */
    private void onChatLoadMoreClick(View view) {
        this.presenter.refreshTimeline();
    }

    /**
     * Bound in the constructor to the member search section's "more" row.
     */
    private void onMemberLoadMoreClick(View view) {
        this.presenter.clearFilter();
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it relabels the header, cancels any
     * pending search, clears the query, detaches the old sections and only then passes the new
     * value to setPageSize, so data produced for the new value is added to a list without the old
     * sections. It writes to filterLabel, which only createView sets.
     */
    private void applyFilter(int unreadCount) {
        int oldCount = this.presenter.getUnreadCount();
        if (oldCount == unreadCount) {
            return;
        }
        // 150, 200, 300 and 400 append " / " and their mode label to the base label; any other
        // value, 100 included, shows the base label alone. For example, 200 gives "<filter label>
        // / <mode 200 label>".
        String label = unreadCount != 150 ? (unreadCount != 200 ? (unreadCount != 300 ? (unreadCount != 400 ? this.getString(StringRes.timeline_filter_label) : this.getString(StringRes.timeline_filter_label) + " / " + this.getString(StringRes.timeline_filter_mode_400)) : this.getString(StringRes.timeline_filter_label) + " / " + this.getString(StringRes.timeline_filter_mode_300)) : this.getString(StringRes.timeline_filter_label) + " / " + this.getString(StringRes.timeline_filter_mode_200)) : this.getString(StringRes.timeline_filter_label) + " / " + this.getString(StringRes.timeline_filter_mode_150);
        this.filterLabel.setText(label);
        this.handler.removeCallbacksAndMessages(null);
        this.headerAdapter.clearQuery();
        // When leaving 100, the flat list, both search sections and all three footers are
        // detached, because grouped sections take their place under the other values.
        if (oldCount == 100) {
            this.adapters.removeAdapter(this.chatAdapter);
            this.adapters.removeAdapter(this.chatSectionHeader);
            this.adapters.removeAdapter(this.chatSearchAdapter);
            this.adapters.removeAdapter(this.membersSectionHeader);
            this.adapters.removeAdapter(this.memberSearchAdapter);
            this.adapters.removeAdapter(this.loadMoreItem);
            this.adapters.removeAdapter(this.chatLoadMoreItem);
            this.adapters.removeAdapter(this.memberLoadMoreItem);
        }

        // Together with the map clearing below, the next ChatGroupsState finds no old group to copy
        // expand state from.
        Iterator iterator = this.modeAdapters.values().iterator();

        while (iterator.hasNext()) {
            GroupedChatAdapter adapter = (GroupedChatAdapter) iterator.next();
            this.adapters.removeAdapter(adapter);
        }

        this.modeAdapters.clear();
        // Called after the old sections are detached.
        this.presenter.setPageSize(unreadCount);
    }

    private void scheduleRefresh() {
        // Any removeCallbacksAndMessages(null) cancels this runnable, including the one run on
        // each keystroke.
        this.handler.postDelayed(this::resetSearchAdapter, 500L);
    }

    private void hideBanner() {
        // removeAdapter returns false and changes nothing when the banner is not attached, so this
        // can be called on every non-empty update.
        this.adapters.removeAdapter(this.bannerAdapter);
    }

    private boolean isEmbeddable() {
        // Without arguments, or without the key, the fragment is not embeddable.
        if (getArguments() == null) {
            return false;
        } else {
            return getArguments().getBoolean("embeddable_fragment", false);
        }
    }

    private boolean isLite() {
        // newInstance never sets "is_lite", so this stays false unless the arguments come from
        // elsewhere.
        if (getArguments() == null) {
            return false;
        } else {
            return getArguments().getBoolean("is_lite", false);
        }
    }

    private void resetSearchAdapter() {
        // Clears the header's search query.
        this.headerAdapter.clearQuery();
    }

    /**
     * Counts active filter options for the header badge. Unread counts on its own. Client and
     * internal count only while client scope is on, and direct, group and flow count only while
     * direct scope is on. For example, unread on, client scope on with client and internal set,
     * and direct scope off with direct set gives 3. The largest possible result is 6.
     */
    private static int countFilters(NotificationFilter filter) {
        int count = filter.getUnread() ? 1 : 0;
        if (filter.getClientScope()) {
            if (filter.getClient()) {
                ++count;
            }

            if (filter.getInternal()) {
                ++count;
            }
        }

        if (filter.getDirectScope()) {
            if (filter.getDirect()) {
                ++count;
            }

            if (filter.getGroup()) {
                ++count;
            }

            if (filter.getFlow()) {
                ++count;
            }
        }

        return count;
    }

    /**
     * showSearch has three states: null gives no primary action, true gives the clear-search
     * action, and false gives the switch to 100. The banner is notified before it is attached, and
     * it is always appended at the end of the list.
     */
    private void updateBanner(int titleRes, int subtitleRes, Boolean showSearch, Boolean showSettings) {
        View.OnClickListener primaryAction = showSearch == null ? null : (showSearch ? this.clearSearchListener : this.allClickListener);
        View.OnClickListener secondaryAction = showSettings ? this.settingsClickListener : null;
        this.bannerAdapter.setContent(titleRes, subtitleRes, primaryAction, secondaryAction);
        this.bannerAdapter.notifyDataSetChanged();
        List adapters = this.adapters.getAdapters();
        // The banner is added only when the adapters do not list it yet.
        if (!adapters.contains(this.bannerAdapter)) {
            this.adapters.addAdapter(this.bannerAdapter);
        }

    }

    /**
     * Each item id is its index in unreadCounts, and onFilterItemSelected maps the id back through
     * the same list. The 300 entry appears only for heavy users and the 400 entry only for mega
     * users, but the indices keep their gaps. If the current value is not in the list, indexOf
     * returns -1 and no entry gets the check mark.
     */
    private void showFilterMenu(Context context, View anchor) {
        boolean hasHeavyUser = CoreManager.getInstance().getUserManager().getCurrentUser().isHeavyUser();
        boolean hasMegaUser = CoreManager.getInstance().getUserManager().getCurrentUser().isMegaUser();
        int[] labels = new int[]{StringRes.timeline_filter_mode_all, StringRes.timeline_filter_mode_150, StringRes.timeline_filter_mode_200, StringRes.timeline_filter_mode_300, StringRes.timeline_filter_mode_400};
        List<Integer> unreadCounts = Arrays.asList(100, 150, 200, 300, 400);
        int index = unreadCounts.indexOf(this.presenter.getUnreadCount());
        PopupMenu menu = new PopupMenu(context, anchor);

        for (int i = 0; i < labels.length; ++i) {
            if ((unreadCounts.get(i) != 300 || hasHeavyUser) && (unreadCounts.get(i) != 400 || hasMegaUser)) {
                if (i == index) {
                    menu.getMenu().add(0, i, 0, "✓ " + this.getString(labels[i]));
                } else {
                    menu.getMenu().add(0, i, 0, this.getString(labels[i]));
                }
            }
        }

        menu.setOnMenuItemClickListener((item) -> {
            return this.onFilterItemSelected(unreadCounts, item);
        });
        menu.setOnDismissListener((m) -> {
            this.onFilterMenuDismiss(m);
        });
        // The arrow points up while the menu is open; the dismiss listener turns it back to 0
        // degrees.
        this.filterArrow.setRotation(180.0F);
        menu.show();
    }

    private void onFilterMenuDismiss(PopupMenu menu) {
        this.filterArrow.setRotation(0.0F);
    }

    /**
     * The host's join callback takes precedence here as well. Vendor type 1 sends an invitation
     * with the original board id and join URL before opening the start URL. For other meets,
     * confirmStartEarly decides: if it returns false the item is marked read at once; if it
     * returns true, marking is left to the lambda it was given.
     */
    private void handleStartMeet(MeetWrapper item) {
        Log.d("TimelineFragment", "handleStartMeet: ");
        Callback<Meet> callback = ((MEPClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
        UserBinder chat = item.getBinder();
        if (callback != null) {
            Log.i("TimelineFragment", "Click start button: notify callback");
            callback.onResult(null, new MeetItem(chat));
        } else {
            if (chat.getVendorServiceType() == 1) {
                Log.d("TimelineFragment", "handleStartMeet: start zoom meeting");
                MeetUtils.sendZoomInvitation(this.requireContext(), chat.getMeetOriginalBoardId(), chat.getVendorJoinMeetUrl(), null);
                UiUtils.launchZoomUrl(this.requireContext(), chat.getVendorStartMeetUrl(), false);
            } else if (!MeetUtils.confirmStartEarly(chat, this.getContext(), (dm, id) -> {
                onStartConfirmed(item, dm, id);
            })) {
                this.presenter.markItemRead(item);
            }

        }
    }

    /**
     * Confirmation path from confirmStartEarly; the dialog and button arguments are not used.
     */
    private void onStartConfirmed(MeetWrapper item, DialogInterface dialog, int which) {
        this.presenter.markItemRead(item);
    }

    /**
     * Replaces the flat list's rows and detaches every search section and footer, so a finished
     * search leaves only the flat list. The chat adapter is appended only if absent, so it is
     * never added twice.
     */
    private void onChatDataUpdated(SearchResult data) {
        Log.d("TimelineFragment", "onModeDataUpdated[Chat]: size={}", data.getChats().size());
        this.chatAdapter.setWrappers(data.getChats(), null, true);
        this.chatAdapter.notifyDataSetChanged();
        this.adapters.removeAdapter(this.chatSectionHeader);
        this.adapters.removeAdapter(this.chatSearchAdapter);
        this.adapters.removeAdapter(this.chatLoadMoreItem);
        this.adapters.removeAdapter(this.membersSectionHeader);
        this.adapters.removeAdapter(this.memberSearchAdapter);
        this.adapters.removeAdapter(this.memberLoadMoreItem);
        this.adapters.removeAdapter(this.loadMoreItem);
        // Snapshot taken after the search adapters were removed.
        List adapters = this.adapters.getAdapters();
        if (!adapters.contains(this.chatAdapter)) {
            this.adapters.addAdapter(this.chatAdapter);
        }

    }

    /**
     * Unless the state is a reset, each new group copies the expand state of the old adapter with
     * the same key. All grouped adapters are then rebuilt in map order. For example, with old
     * groups {A expanded, B collapsed} and new groups {B, C}, B stays collapsed, C keeps the state
     * it arrived with, and A's adapter is dropped.
     */
    private void onKeyedDataUpdated(ChatGroupsState data) {
        Log.d("TimelineFragment", "onModeDataUpdated, key={}, size={}", data.getKey(), data.getGroups().size());
        if (!data.isReset()) {
            Iterator keyIterator = data.getGroups().keySet().iterator();

            // Carry the state of the groups already shown over to the new data
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                ChatGroup group = (ChatGroup) data.getGroups().get(key);
                if (group != null) {
                    GroupedChatAdapter adapter = (GroupedChatAdapter) this.modeAdapters.get(key);
                    if (adapter != null) {
                        group.setExpandState(adapter.getItemData().getExpandState());
                    }
                }
            }
        }

        // Old adapters are removed before new ones are added, so no key ever has two adapters in
        // the list.
        Iterator iterator = this.modeAdapters.values().iterator();

        while (iterator.hasNext()) {
            GroupedChatAdapter adapter = (GroupedChatAdapter) iterator.next();
            this.adapters.removeAdapter(adapter);
        }

        this.modeAdapters.clear();
        iterator = data.getGroups().keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            ChatGroup group = (ChatGroup) data.getGroups().get(key);
            if (group != null) {
                // Each adapter gets the state's key, while the map entry uses the group's own key.
                GroupedChatAdapter adapter = new GroupedChatAdapter(group, data.getKey(), this.chatClickListener, this.chatActionListener);
                this.adapters.addAdapter(adapter);
                this.modeAdapters.put(key, adapter);
            }
        }

    }

    /**
     * Returning true marks the menu click as handled.
     */
    private boolean onFilterItemSelected(List<Integer> unreadCounts, MenuItem item) {
        this.applyFilter(unreadCounts.get(item.getItemId()));
        return true;
    }

    private void onFilterResult(NotificationFilter result) {
        // A null result from the filter screen leaves the current filter unchanged.
        if (result != null) {
            this.presenter.applyFilter(result);
        }
    }

    /**
     * A partial match appends a further page: if the chat list had 4 rows and 3 arrive,
     * notifyItemRangeInserted(4, 3) covers rows 4 to 6. Any other result replaces both lists. Each
     * section is then shown only if it has rows, and each "more" row only when isNameMatched or
     * isExactMatch allows it.
     */
    private void onChatSearchUpdated(SearchResult data) {
        List<ChatWrapper> chats = data.getChats();
        List<ChatWrapper> members = data.getMemberMatchedChats();
        Log.d("TimelineFragment", "onModeDataUpdated[ChatSearch]: key={}, title={}, member={}, loadMore={}", data.getKey(), chats.size(), members.size(), data.isPartialMatch());
        if (data.isPartialMatch()) {
            if (!chats.isEmpty()) {
                int count = this.chatSearchAdapter.getItemCount();
                this.chatSearchAdapter.appendWrappers(chats);
                this.chatSearchAdapter.notifyItemRangeInserted(count, chats.size());
            }

            if (!members.isEmpty()) {
                int count = this.memberSearchAdapter.getItemCount();
                this.memberSearchAdapter.appendWrappers(members);
                this.memberSearchAdapter.notifyItemRangeInserted(count, members.size());
            }
        } else {
            this.chatSearchAdapter.setWrappers(chats, data.getKey(), true);
            this.chatSearchAdapter.notifyDataSetChanged();
            this.memberSearchAdapter.setWrappers(members, data.getKey(), true);
            this.memberSearchAdapter.notifyDataSetChanged();
        }

        this.chatLoadMoreItem.setShowAll(false);
        this.memberLoadMoreItem.setShowAll(false);
        // getAdapters returns a copy. This one is taken before the two removals below, which do
        // not affect the adapters it is later checked against.
        List adapters = this.adapters.getAdapters();
        this.adapters.removeAdapter(this.chatAdapter);
        this.adapters.removeAdapter(this.loadMoreItem);
        if (this.chatSearchAdapter.getItemCount() > 0) {
            if (!adapters.contains(this.chatSectionHeader)) {
                // Indices 1 to 3 put the chat section right after the header; onModeDataUpdated
                // has already removed the meet adapter while a search is active.
                this.adapters.addAdapter(1, this.chatSectionHeader);
            }

            if (!adapters.contains(this.chatSearchAdapter)) {
                this.adapters.addAdapter(2, this.chatSearchAdapter);
            }

            if (!data.isNameMatched()) {
                this.adapters.removeAdapter(this.chatLoadMoreItem);
            } else if (!adapters.contains(this.chatLoadMoreItem)) {
                this.adapters.addAdapter(3, this.chatLoadMoreItem);
            }
        } else {
            this.adapters.removeAdapter(this.chatSectionHeader);
            this.adapters.removeAdapter(this.chatSearchAdapter);
            this.adapters.removeAdapter(this.chatLoadMoreItem);
        }

        if (this.memberSearchAdapter.getItemCount() > 0) {
            if (!adapters.contains(this.membersSectionHeader)) {
                // Member results are appended at the end, after the chat section and any grouped
                // adapters.
                this.adapters.addAdapter(this.membersSectionHeader);
            }

            if (!adapters.contains(this.memberSearchAdapter)) {
                this.adapters.addAdapter(this.memberSearchAdapter);
            }

            if (!data.isExactMatch()) {
                this.adapters.removeAdapter(this.memberLoadMoreItem);
            } else if (!adapters.contains(this.memberLoadMoreItem)) {
                this.adapters.addAdapter(this.memberLoadMoreItem);
            }
        } else {
            this.adapters.removeAdapter(this.membersSectionHeader);
            this.adapters.removeAdapter(this.memberSearchAdapter);
            this.adapters.removeAdapter(this.memberLoadMoreItem);
        }

    }

    /**
     * Stores show_tabs and embeddable_fragment in the arguments; isEmbeddable reads the latter.
     */
    public static Fragment newInstance(boolean showTabs, boolean embeddable) {
        Fragment fragment = new TimelineFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_tabs", showTabs);
        bundle.putBoolean("embeddable_fragment", embeddable);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setSelectedProject(UserBinder binder) {
        Log.d("TimelineFragment", "setSelectedProject: ");
        // A null binder leaves the current highlight unchanged.
        if (binder != null) {
            this.chatAdapter.setHighlightedId(binder.getBoardId());
        }

    }

    @Override
    public void onMeetStarted(Meet meet, Bundle bundle) {
        Navigator.navigateToAudioCall(this.getActivity(), meet, bundle);
    }

    @Override
    public void showEmptyState() {
        // Only drops the loading footer; the banner is handled by onModeDataUpdated.
        if (this.adapters.getAdapters().contains(this.loadMoreItem)) {
            this.adapters.removeAdapter(this.loadMoreItem);
        }

    }

    /**
     * Steps, in order: update the header's filter badge; hide the meet cards while searching, or
     * put them back at index 0 in live-chat mode (which has no header) or index 1 after the
     * header; dispatch on the event type; update the banner; report ready or pending. An appended
     * partial-match page returns before the banner and listener steps.
     */
    @Override
    public void onModeDataUpdated(SearchState event, boolean loaded) {
        if (this.headerAdapter != null) {
            this.headerAdapter.setFilterCount(countFilters(event.getFilter()));
            this.headerAdapter.notifyDataSetChanged();
        }

        if (event.isSearching()) {
            this.adapters.removeAdapter(this.meetAdapter);
        } else if (!this.adapters.getAdapters().contains(this.meetAdapter)) {
            if (ClientInternal.isCustomerLiveChat()) {
                this.adapters.addAdapter(0, this.meetAdapter);
            } else {
                this.adapters.addAdapter(1, this.meetAdapter);
            }
        }

        if (event instanceof SearchResult) {
            if (event.isSearching()) {
                SearchResult searchResult = (SearchResult) event;
                this.onChatSearchUpdated(searchResult);
                if (searchResult.isPartialMatch()) {
                    return;
                }
            } else {
                this.onChatDataUpdated((SearchResult) event);
            }
        } else if (event instanceof ChatGroupsState) {
            this.onKeyedDataUpdated((ChatGroupsState) event);
        }

        // Under 100: filtered shows no-results with the clear action, searching shows the
        // no-search-results hint with no action, and otherwise the empty hint appears. Under other
        // values, filtered or searching shows no-results with the clear action; otherwise the
        // empty title, the no-results hint and the switch to 100 appear.
        if (event.isEmpty()) {
            if (this.presenter.getUnreadCount() == 100) {
                if (event.isFiltered()) {
                    this.updateBanner(StringRes.banner_no_results_title, StringRes.banner_no_results_hint, true, false);
                } else if (event.isSearching()) {
                    this.updateBanner(StringRes.banner_no_results_title, StringRes.banner_no_search_results_hint, null, false);
                } else {
                    this.updateBanner(StringRes.banner_empty_title, StringRes.banner_empty_hint, null, false);
                }
            } else if (event.isFiltered() || event.isSearching()) {
                this.updateBanner(StringRes.banner_no_results_title, StringRes.banner_no_results_hint, true, false);
            } else {
                this.updateBanner(StringRes.banner_empty_title, StringRes.banner_no_results_hint, false, false);
            }
        } else {
            this.hideBanner();
        }

        if (this.listener != null) {
            if (loaded) {
                Log.d("TimelineFragment", "onModeDataUpdated: data ready");
                this.listener.onDataReady();
            } else {
                this.listener.onDataPending();
            }
        }

    }

    @Override
    public void showProgress() {
        // Called by the presenter; progressBar is set in onViewCreated.
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each keystroke cancels the pending search. An empty query updates at once, which clears
        // the search. A whitespace-only query schedules nothing, so the earlier search is simply
        // cancelled. Returning false keeps SearchView's default suggestion handling.
        this.handler.removeCallbacksAndMessages(null);
        if (TextUtils.isEmpty(query)) {
            this.presenter.updateBinderState(query, false);
        } else if (!TextUtils.isEmpty(query.trim())) {
            this.handler.sendMessageDelayed(new Message(), 500L);
        }

        return false;
    }

    public int getListViewId() {
        // Id of the RecyclerView that onViewCreated looks up.
        return ViewIds.timeline_list;
    }

    @Override
    public void showError(String error) {
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), error, null);
    }

    @Override
    public void showMessage(String message) {
        Bundle args = new Bundle();
        Navigator.openLiveMeetMode2Default(this.getContext(), args);
    }

    /**
     * Returns the same header view on every call. With embedding, it is inflated through the
     * organisation's theme. Inflating with a null parent means the caller decides where the view
     * is attached.
     */
    public View createView(Context context) {
        if (this.rootView3 == null) {
            Object themedContext;
            if (this.isEmbeddable()) {
                int themeRes = OrgBranding.getInstance().getThemeRes(context);
                themedContext = new ContextThemeWrapper(context, themeRes);
            } else {
                themedContext = context;
            }

            this.rootView3 = LayoutInflater.from((Context) themedContext).inflate(LayoutRes.timeline_filter_header, null, false);
            this.filterLabel = this.rootView3.findViewById(ViewIds.filter_label);
            this.filterArrow = this.rootView3.findViewById(ViewIds.filter_arrow);
            this.rootView3.setOnClickListener((v) -> {
                this.showFilterMenu(context, v);
            });
        }

        return this.rootView3;
    }

    public void setLandingListener(HomeFabHelper.FabListener listener) {
        // The listener is stored even when landingHelper does not exist yet.
        this.landingListener = listener;
        if (this.landingHelper != null) {
            this.landingHelper.setFabListener(listener);
        }

    }

    public void setListener7(TimelineListener listener) {
        // Passing null stops chat clicks, meet joins and data-state callbacks from reaching any
        // listener.
        this.listener = listener;
    }

    @Override
    public void showItems(ArrayList<MeetWrapper> dataset) {
        // Skips the full rebind only when the adapter has no items and the new dataset is also
        // empty.
        if (this.meetAdapter.hasItems() || !dataset.isEmpty()) {
            this.meetAdapter.setItems(dataset);
            this.meetAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TimelineFragment", "onCreate");
        Context context = this.requireContext();
        //this.isEmbeddable() returns Fragment.getArguments().getBoolean("embeddable_fragment", false);
        if (this.isEmbeddable()) {
            int themeRes = OrgBranding.getInstance().getThemeRes(context);
            context = new ContextThemeWrapper(context, themeRes);
        }
        this.headerAdapter = new TimelineSearchAdapter(context, this, this.filterClickListener);
        this.meetAdapter = new TimelineAdapter(context, this.meetActionListener);
        if (ClientInternal.isCustomerLiveChat()) {
            this.adapters = new ConcatAdapter();
        }

        else
            this.adapters = new ConcatAdapter(this.headerAdapter, this.meetAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = this.requireContext();
        if (this.isEmbeddable()) {
            int themeRes = OrgBranding.getInstance().getThemeRes(this.requireContext());
            Log.d("TimelineFragment", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            context = new ContextThemeWrapper(context, themeRes);
            this.rootView = inflater.cloneInContext(context).inflate(LayoutRes.fragment_timeline, container, false);
        } else {
            this.rootView = inflater.inflate(LayoutRes.fragment_timeline, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("TimelineFragment", "onDestroyView");
        this.handler.removeCallbacksAndMessages(null);
        this.presenter.detachView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("TimelineFragment", "onHiddenChanged: " + hidden);
        if (this.getActivity() != null) {
            this.visibilityTracker.setLoading(hidden);
            this.presenter.setVisible(this.visibilityTracker.shouldLoad());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("TimelineFragment", "onPause");
        this.visibilityTracker.setRequested(false);
        this.presenter.setVisible(this.visibilityTracker.shouldLoad());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TimelineFragment", "onResume");
        this.headerAdapter.clearSearchFocus();
        this.visibilityTracker.setRequested(true);
        this.presenter.setVisible(this.visibilityTracker.shouldLoad());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("TimelineFragment", "onViewCreated");
        this.landingHelper = new HomeFabHelper(this.requireActivity(), view);
        this.landingHelper.saveTabStates();
        this.fab = view.findViewById(ViewIds.home_fab);
        this.landingHelper.setHomeFab(this.fab);
        if (landingHelper.isFabMenuAvailable()) {
            boolean embeddable = isEmbeddable();
            boolean lite = isLite();

            if (embeddable || lite) {
                if (FeatureFlags.isFabHiddenWhenEmbedded()) {
                    fab.hide();
                } else {
                    Log.d("TimelineFragment",
                            "onViewCreated: called from showMEPWindowLite() / createTimelineFragment() APIs");
                    fab.show();
                }
            } else {
                Log.d("TimelineFragment",
                        "onViewCreated: called from showMEPWindow() API");
                fab.show();
            }
        } else {
            fab.hide();
        }
        this.progressBar = view.findViewById(ViewIds.progress_bar);
        this.recyclerView = view.findViewById(ViewIds.timeline_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapters);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                TimelineFragment.this.headerAdapter.clearSearchFocus();
                if (TimelineFragment.this.presenter.getUnreadCount() == 100) {
                    if (TimelineFragment.this.presenter.getFilter().shouldNotify()) {
                        if (newState == 0) {
                            if (TimelineFragment.this.presenter.getFilter().shouldNotify()) {
                                if (TimelineFragment.this.headerAdapter.getQuery().isEmpty()) {
                                    // Reached the last item: show the loading footer and request the next page
                                    if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                                        if (!TimelineFragment.this.adapters.getAdapters().contains(TimelineFragment.this.loadMoreItem)) {
                                            TimelineFragment.this.adapters.addAdapter(TimelineFragment.this.loadMoreItem);
                                            TimelineFragment.this.presenter.onBackPressed();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Attached last, after every view field used by the view callbacks has been set.
        this.presenter.attachView(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("TimelineFragment", "setUserVisibleHint: " + isVisibleToUser);
        if (this.getActivity() != null) {
            this.visibilityTracker.setEnabled(isVisibleToUser);
            this.presenter.setVisible(this.visibilityTracker.shouldLoad());
        }

    }

    @Override
    public void setUnreadBadge(int unreadCount) {
        View anchorView = null;
        if (this.getActivity() != null) {
            anchorView = this.getActivity().findViewById(ViewIds.snackbar_anchor);
        }

        if (anchorView == null) {
            anchorView = this.recyclerView;
        }

        SnackbarUtils.showSnackbarFromResId(anchorView, unreadCount, 0);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.handler.removeCallbacksAndMessages(null);
        this.headerAdapter.clearSearchFocus();
        if (!TextUtils.isEmpty(query.trim())) {
            this.presenter.updateBinderState(query, false);
        }

        return false;
    }

    /**
     * Has no effect here.
     */
    public void onSearchClosed(String query) {
    }

    /**
     * Host-facing callbacks. The join and chat callbacks decide what a click does, and the two
     * data callbacks follow each onModeDataUpdated pass that is not a partial search page.
     */
    public interface TimelineListener {
        void onDataPending();

        void onDataReady();
        void onMeetJoinClicked(UserBinder chat);
        void onChatClicked(UserBinder chat);
    }
}
