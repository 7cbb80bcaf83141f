/*
 * Lets the user pick a set of conversation binders, starting from the list passed in the
 * "extra_select_channel" argument, and returns the picked ones to the calling activity when Done
 * is pressed. The fragment builds SelectChannelPresenterImpl in onCreate and attaches itself as
 * its BinderListView in onViewCreated. The presenter then pushes binder collections into the show*
 * callbacks, which feed the inner BinderAdapter's allBinders list, and applyFilter turns that list
 * into the sorted, filtered shownBinders that the RecyclerView draws. Expanding the search menu
 * item enters search mode: the current list is parked in savedBinders, typed text is debounced
 * through the handler into presenter searches, and collapsing restores the parked list.
 * selectedBinders is shared by the adapter rows, the MXSelectChannelLayout strip and the Done-menu
 * state.
 */
package com.belrazo.binder.ui.search.selectchannel;

import app.ui.BaseFragment3;

import app.binderlist.BinderActionView;
import app.binderlist.BinderListView;

import app.feed.CoreManager;

import compat.CompatIds;

import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import app.theme.ThemeColors;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SelectChannelFragment extends BaseFragment3<BinderActionView>
        implements BinderListView, TabLayout.OnTabSelectedListener, View.OnClickListener {

    public static final String TAG = "b";
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private BinderAdapter adapter;
    protected MXNoDataView emptyView;

    /**
     * Strip of chosen binders, kept in step with selectedBinders by toggleSelection.
     */
    private MXSelectChannelLayout selectChannelLayout;

    /**
     * Current choice. It starts as the argument list and is compared against it to enable Done.
     * Membership goes through contains and remove, so UserBinder.equals decides whether two
     * binders are the same.
     */
    private List<UserBinder> selectedBinders = new ArrayList<>();

    /**
     * Read by applyFilter only while searching. The values are compared by equality, not combined
     * as bit masks.
     */
    private int filterType = FILTERS_ALL;
    private static final int FILTERS_ALL = 1;
    private static final int FILTERS_BINDER = 2;
    private static final int FILTERS_TEAMS = 4;

    /**
     * Latest search text, read by performSearch when the debounce message fires.
     */
    private String searchKeyword = "";
    /**
     * True between expanding and collapsing the search item. It gates query handling, tab
     * filtering and which load-more path the presenter takes.
     */
    private boolean searching = false;
    /**
     * Set by setLoading from the presenter. While true it adds a footer row to the adapter and
     * lets a scroll to the end request more items.
     */
    private boolean hasLoadMore = false;

    private MenuItem searchMenuItem;
    private MenuItem doneMenuItem;
    private Toolbar toolbar;

    /**
     * Consulted before BinderUtil.getBinderTitle when two binders tie on sort time.
     */
    HashMap<String, String> searchNameCache = new HashMap<>();
    /**
     * Per binder id, the first sort time computed in compareBinders is stored here and reused by
     * every later comparison.
     */
    HashMap<String, Long> sortTimeCache = new HashMap<>();

    /**
     * The list shown before search was opened, restored when the search item collapses.
     */
    private List<UserBinder> savedBinders = new ArrayList<>();

    private java.util.Comparator<UserBinder> binderComparator = (b1, b2) -> compareBinders(b1, b2);

    /**
     * Rebuilt from the arguments on every call, so it is a fixed baseline for change detection. A
     * missing key, a null list or an empty list all yield an empty result. Items come from
     * toUserBinder, so matching them against selected items relies on UserBinder.equals.
     */
    private List<UserBinder> getInitialBinders() {
        List<UserBinder> result = new ArrayList<>();
        if (getArguments().containsKey("extra_select_channel")) {
            List<UserBinderVO> passed = Parcels.unwrap(super.getArguments()
                .getParcelable("extra_select_channel"));
            if (passed != null && !passed.isEmpty()) {
                for (UserBinderVO vo : passed) {
                    result.add(vo.toUserBinder());
                }
            }
        }
        return result;
    }

    /**
     * Order is ignored. For example, initial [A, B] with selected [B, A] gives false. Initial [A,
     * B] with selected [A, C] has equal sizes but C is not in the initial list, so it gives true.
     */
    private boolean hasSelectionChanged() {
        List<UserBinder> initial = getInitialBinders();
        if (initial.size() != selectedBinders.size()) {
            return true;
        }
        for (UserBinder b : selectedBinders) {
            if (!initial.contains(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * doneMenuItem stays null until onCreateOptionsMenu runs, so selection changes made earlier
     * are picked up there instead.
     */
    private void updateDoneMenu() {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(hasSelectionChanged());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Seeds the selection from the arguments so that Done starts disabled.
        selectedBinders.clear();
        selectedBinders.addAll(getInitialBinders());

        EntityListInteractor channelInteractor = new ChannelListInteractorImpl();
        // The interactor is only queried by the presenter when the "show_ACD" argument turned
        // search mode on.
        channelInteractor.init(MyProfileInteractorImpl.getInstance().getBinderDescription(), null);
        presenter = new SelectChannelPresenterImpl(CoreManager.getInstance()
            .getSessionManager(), channelInteractor, shouldShowAcd());
        // initialize creates the presenter's search controller, which showMessage and cleanup use.
        // It therefore has to run before any search or before onDestroyView.
        presenter.initialize(null);
    }

    private static WindowInsetsCompat applyWindowInsets(
            AppBarLayout abLayout,
            ViewGroup root,
            View v,
            WindowInsetsCompat insets) {
        // Updates the view's padding to consume the inset. This is top padding for the
        // AppBarLayout, and bottom padding for the root view.

        // Get the insets of the requested types
        androidx.core.graphics.Insets systemBarInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.ime()
        );

        // Now we set the insets as paddings on the appropriate views
        abLayout.setPadding(
                abLayout.getPaddingLeft(),
                /* top */ systemBarInsets.top,
                abLayout.getPaddingRight(),
                abLayout.getPaddingBottom());
        root.setPadding(
                root.getPaddingLeft(),
                root.getPaddingTop(),
                root.getPaddingRight(),
                /* bottom */ systemBarInsets.bottom);

        // Returning CONSUMED stops these insets from being dispatched further to child views, so
        // nothing below is padded a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragmentSelectChannel, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops any pending debounced search so performSearch does not run against a torn-down
        // view.
        handler.removeCallbacksAndMessages(null);
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }
        if (presenter != null) {
            // cleanup clears the search cache and removes the archived listener that attachView
            // registered. Without this call, repository callbacks would keep reaching this
            // fragment's adapter.
            presenter.cleanup();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(MenuRes.menuSelectChannel, menu);

        searchMenuItem = menu.findItem(ViewIds.menuSearch);
        final SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // Keeps the field expanded inside the action view. The magnifier icon and the search plate
        // background are removed below.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        final ImageView icon = searchView.findViewById(ViewIds.searchIcon);
        icon.setVisibility(View.GONE);
        icon.setImageDrawable(null);
        final View closeBtn = searchView.findViewById(CompatIds.searchPlate);
        if (null != closeBtn) {
            closeBtn.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.searchHint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String search) {
                // Text changes that arrive while the search item is collapsed are ignored.
                if (searching) {
                    // Debounce: each change cancels the pending message and reposts one 500 ms
                    // later. Typing "abc" quickly therefore produces a single search for "abc",
                    // 500 ms after the last key.
                    handler.removeCallbacksAndMessages(null);
                    searchKeyword = search;
                    // For an empty query both views are hidden. performSearch will then skip the
                    // presenter call.
                    if (searchKeyword.isEmpty()) {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                        }
                        if (recyclerView != null) {
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                    handler.sendEmptyMessageDelayed(0, 500);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning true marks the submit as handled. Searches start only from the
                // debounce.
                return true;
            }
        });

        searchMenuItem.setChecked(true);

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // State is reset before showSearchView(false) restores the saved list, so the next
                // search starts on the All filter.
                searching = false;
                searchKeyword = "";
                filterType = FILTERS_ALL;
                showSearchView(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // searching is set before showSearchView, so the tab selection that method
                // triggers filters in search mode.
                searching = true;
                showSearchView(true);
                return true;
            }
        });

        doneMenuItem = menu.findItem(ViewIds.menuDone);
        // Done is enabled only when the selection differs from the argument list.
        doneMenuItem.setEnabled(hasSelectionChanged());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // home (up) button: go back
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }
        if (itemId == ViewIds.menuDone) {
            // If the selection is unchanged, Done does nothing here beyond the super call below.
            if (hasSelectionChanged()) {
                Bundle bundle = new Bundle();
                List<EntityVO> conversations = new ArrayList<>();
                // When every selection was removed, the bundle carries no "extra_select_channel",
                // so the caller gets RESULT_OK with no list.
                if (selectedBinders != null && !selectedBinders.isEmpty()) {
                    for (UserBinder userBinder : selectedBinders) {
                        // Only the item id and object id of each binder are carried back.
                        EntityVO entityVO = new UserBinderVO();
                        entityVO.setItemId(userBinder.getId());
                        entityVO.setObjectId(userBinder.getObjectId());
                        conversations.add(entityVO);
                    }
                    bundle.putParcelable("extra_select_channel", Parcels.wrap(conversations));
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // Draws edge to edge, so the system bars overlap the layout. The insets listener at
            // the end of this method adds padding instead.
            WindowCompat.setDecorFitsSystemWindows(getActivity().getWindow(), false);
        }

        toolbar = view.findViewById(ViewIds.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar;
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is only requested when an action bar exists. Without one there
                // is neither search nor Done.
                setHasOptionsMenu(true);
            }
        }

        tabLayout = view.findViewById(ViewIds.tabLayout);
        // Tabs stay hidden until search opens. Only internal users get the three tabs; others get
        // none, so showSearchView leaves the tab layout hidden for them.
        tabLayout.setVisibility(View.GONE);
        User2 myProfile = MyProfileInteractorImpl.getInstance().getSettings();
        if (myProfile != null) {
            boolean isInternal = myProfile.isInternal();
            tabLayout.setVisibility(View.GONE);
            if (isInternal) {
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tabAll).setTag(FILTERS_ALL));
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tabBinders).setTag(FILTERS_BINDER));
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tabTeams).setTag(FILTERS_TEAMS));
                tabLayout.addOnTabSelectedListener(this);
            }
        }

        // ColorStateList picks the first matching state set, so the selected state must come
        // before the empty catch-all set.
        int color = ThemeColors.getColor(requireContext(), ColorIds.accentColor, 0);
        // Selected and unselected tab text colors
        ColorStateList unselectedColor = new ColorStateList(
                new int[][] {
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{
                        color,
                        ThemeColors.getColor(requireContext(), ColorIds.secondaryTextColor, 0)
                });
        tabLayout.setTabTextColors(unselectedColor);
        tabLayout.setSelectedTabIndicatorColor(
                ThemeColors.getColor(requireContext(), ColorIds.accentColor, 0));

        selectChannelLayout = view.findViewById(ViewIds.selectChannelLayout);
        // Removing from the strip goes through removeSelectedBinder, which updates the list and
        // the Done state.
        selectChannelLayout.setOnBinderItemListener((binder) -> removeSelectedBinder(binder));
        if (!selectedBinders.isEmpty()) {
            selectChannelLayout.addBinders(selectedBinders);
        }

        recyclerView = view.findViewById(ViewIds.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new BinderAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops with the last row visible, the presenter is asked for more.
                // During a search that calls resetSearch on the search controller; otherwise it
                // calls clearArchive on the repository. Example: 20 binders plus the footer give
                // itemCount 21, and a last visible position of 20 makes 20 + 1 == 21.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    int itemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).getItemCount();
                    if ((lastVisibleItemPosition + 1) == itemCount) {
                        if (hasLoadMore && presenter != null) {
                            presenter.setButtonEnabled(searching);
                        }
                    }
                }
            }
        });

        emptyView = view.findViewById(ViewIds.noDataView);

        // Attached only after the adapter exists, because attachView registers the repository
        // listener whose callbacks write into the adapter.
        presenter.attachView(this);

        // Apply window insets as padding
        ViewGroup shareLayout = view.findViewById(ViewIds.rootLayout);
        AppBarLayout abLayout = view.findViewById(ViewIds.appBarLayout);
        ViewCompat.setOnApplyWindowInsetsListener(
                shareLayout,
                (v, insets) -> applyWindowInsets(abLayout, shareLayout, v, insets));
    }

    /**
     * Replaces the whole list. Each show method copies the collection into a new ArrayList because
     * the adapter methods take a List.
     */
    @Override
    public void showFavoriteBinders(Collection<UserBinder> userBinders2) {
        adapter.replaceBinders(new ArrayList<>(userBinders2));
    }

    /**
     * Appends. This path is used both for newly created binders and for search results.
     */
    @Override
    public void showRecentBinders(Collection<UserBinder> userBinders) {
        adapter.addBinders(new ArrayList<>(userBinders));
    }

    /**
     * Removes the given binders from the full list.
     */
    @Override
    public void showSharedBinders(Collection<UserBinder> userBinders) {
        adapter.removeBinders(new ArrayList<>(userBinders));
    }

    /**
     * The passed list is ignored; the adapter only re-filters and re-sorts what it already holds.
     */
    @Override
    public void showStarredBinders(Collection<UserBinder> userBinders) {
        adapter.refreshBinders(new ArrayList<>(userBinders));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The filter is chosen by tab position, not by the tag set on each tab. Any position from
        // 2 upward maps to Teams.
        if (tabLayout.getSelectedTabPosition() == 0) {
            filterType = FILTERS_ALL;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            filterType = FILTERS_BINDER;
        } else {
            filterType = FILTERS_TEAMS;
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        // applyFilter calls updateEmptyView, which makes one of the two views visible again.
        adapter.applyFilter();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void setLoading(boolean loading) {
        Log.d(TAG, "hasLoadMore = {}", loading);
        // The adapter is not notified here. The footer row appears or disappears at the next
        // applyFilter, which the presenter triggers right after through a show method.
        this.hasLoadMore = loading;
    }

    @Override
    public void onClick(final View v) {
    }

    /**
     * Missing arguments or a missing key both give false.
     */
    private boolean shouldShowAcd() {
        final Bundle arguments = getArguments();
        return arguments != null ? arguments.getBoolean("show_ACD", false) : false;
    }

    /**
     * Holder for the load-more footer. onBindViewHolder leaves it untouched.
     */
    class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(ViewIds.progressBar);
        }
    }

    /**
     * The count includes the footer row, so a list holding only the footer is treated as
     * non-empty. Both views must already be bound, which happens in onViewCreated.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);

        if (getActivity() == null) {
            return;
        }

        // Tabs are toggled only when more than one exists. Selecting tab 0 returns the visible
        // filter to All each time search opens or closes.
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (show) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
            tabLayout.getTabAt(0).select();
        }

        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        // allBinders is emptied without notifying the adapter; the next applyFilter, driven by
        // search results, redraws the list.
        if (show) {
            savedBinders.clear();
            savedBinders.addAll(adapter.allBinders);
            adapter.allBinders.clear();
        } else {
            // replaceBinders re-filters and notifies, and the list was made visible just above.
            adapter.replaceBinders(savedBinders);
        }
    }

    /**
     * Orders binders by sort time, newest first, then by title ignoring case; if either title is
     * null, the two count as equal. Sort time is lastFeedTime when positive, otherwise
     * updatedTime. Example: b1 with lastFeedTime 0 and updatedTime 500 gets 500, and b2 with
     * lastFeedTime 800 gets 800. Since 500 < 800 the method returns 1, so b2 comes first.
     */
    private int compareBinders(UserBinder b1, UserBinder b2) {
        // newer sort time first
        if (!sortTimeCache.containsKey(b1.getBinderId())) {
            sortTimeCache.put(b1.getBinderId(), b1.getLastFeedTime() > 0L ? b1.getLastFeedTime() : b1.getUpdatedTime());
        }
        if (!sortTimeCache.containsKey(b2.getBinderId())) {
            sortTimeCache.put(b2.getBinderId(), b2.getLastFeedTime() > 0L ? b2.getLastFeedTime() : b2.getUpdatedTime());
        }

        long time1 = sortTimeCache.get(b1.getBinderId());
        long time2 = sortTimeCache.get(b2.getBinderId());
        if (time1 > time2) {
            return -1;
        }
        if (time1 < time2) {
            return 1;
        }
        // compare name for same time
        String name1 = "";
        if (searchNameCache.containsKey(b1.getBinderId())) {
            name1 = searchNameCache.get(b1.getBinderId());
        } else {
            name1 = BinderUtil.getBinderTitle(b1);
        }

        String name2 = "";
        if (searchNameCache.containsKey(b2.getBinderId())) {
            name2 = searchNameCache.get(b2.getBinderId());
        } else {
            name2 = BinderUtil.getBinderTitle(b2);
        }
        if (name1 != null && name2 != null) {
            return name1.compareToIgnoreCase(name2);
        } else {
            return 0;
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment.
     * Every message it receives runs performSearch, and only message 0 is ever posted here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            performSearch();
        }
    };

    /**
     * Runs when the 500 ms debounce expires, using whatever keyword was typed last.
     */
    private void performSearch() {
        if (searching) {
            if (searchKeyword.isEmpty()) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            } else {
                // Cleared so that this keyword's results replace the previous ones, because
                // onUsersLoaded appends through showRecentBinders.
                adapter.allBinders.clear();
                // The presenter clears its search cache and starts a search for the keyword.
                presenter.showMessage(searchKeyword);
            }
        }
    }

    private void removeSelectedBinder(UserBinder userBinder) {
        // Called from the strip's item listener. It refreshes every row's checkbox and
        // re-evaluates Done.
        selectedBinders.remove(userBinder);
        adapter.notifyDataSetChanged();
        updateDoneMenu();
    }

    class BinderViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView coverView;
        private TextView nameText;
        private CheckBox checkBox;

        public BinderViewHolder(View itemView) {
            super(itemView);
            this.coverView = itemView.findViewById(ViewIds.coverView);
            this.nameText = itemView.findViewById(ViewIds.nameText);
            this.checkBox = itemView.findViewById(ViewIds.checkBox);
        }
    }

    /**
     * allBinders is the source list and shownBinders is the filtered, sorted view. Adapter
     * positions index shownBinders, with one footer position after them while hasLoadMore is true.
     */
    class BinderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<UserBinder> shownBinders = new ArrayList<>();
        private List<UserBinder> allBinders = new ArrayList<>();
        final int viewTypeItem = 1001;
        final int viewTypeLoading = 1002;

        @Override
        public int getItemCount() {
            return shownBinders.size() + (hasLoadMore ? 1 : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == viewTypeItem) {
                View view = LayoutInflater.from(getActivity()).inflate(LayoutRes.itemSelectChannel, parent, false);
                return new BinderViewHolder(view);
            } else {
                View loadView = LayoutInflater.from(getActivity()).inflate(LayoutRes.itemLoadMore, parent, false);
                return new ProgressViewHolder(loadView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BinderViewHolder) {
                final BinderViewHolder binderViewHolder = (BinderViewHolder)  holder;
                UserBinder binder = shownBinders.get(position);
                binderViewHolder.nameText.setText(BinderUtil.getBinderTitle(binder));
                CoverViews.showBinderDefault(binderViewHolder.coverView, binder);
                // Checked state comes from contains, so it follows UserBinder.equals rather than
                // row identity.
                binderViewHolder.checkBox.setChecked(selectedBinders.contains(binder));
                if (selectedBinders.contains(binder)) {
                    binderViewHolder.itemView.setBackgroundColor(
                            ThemeColors.getColor(requireContext(), ColorIds.accentColor, 0));
                    // An alpha of 26 out of 255 gives the accent colour about a 10% tint.
                    binderViewHolder.itemView.getBackground().setAlpha(26);
                } else {
                    binderViewHolder.itemView.setBackgroundColor(
                            ThemeColors.getColor(requireContext(), ColorIds.backgroundColor, 0));
                }

                binderViewHolder.itemView.setTag(binder);
                // The tag lets toggleSelection find the binder bound at click time, since holders
                // are recycled.
                binderViewHolder.itemView.setOnClickListener(v -> toggleSelection(v));
            }
        }

        private void applyFilter() {
            if (searching) {
                shownBinders.clear();
                for (UserBinder binder : allBinders) {
                    if (filterType == FILTERS_ALL) {
                        shownBinders.add(binder);
                    } else if (filterType == FILTERS_BINDER) {
                        // The Binders tab keeps binders with no teams that are neither group chats
                        // nor system binders. The Teams tab keeps binders that have a team or are
                        // group chats, again excluding system binders. System binders therefore
                        // show only under All.
                        if (binder.getEntity().getTeams().isEmpty() && !binder.isGroupChat() && !binder.getEntity().isTypeSystem()) {
                            shownBinders.add(binder);
                        }
                    } else if (filterType == FILTERS_TEAMS) {
                        if ((!binder.getEntity().getTeams().isEmpty() || binder.isGroupChat()) && !binder.getEntity().isTypeSystem()) {
                            shownBinders.add(binder);
                        }
                    }
                }
                updateEmptyView();
            } else {
                shownBinders.clear();
                shownBinders.addAll(allBinders);
                updateEmptyView();
            }
            // Sorting happens after filtering. updateEmptyView ran before it, which is fine
            // because it only reads the count.
            Collections.sort(shownBinders, binderComparator);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The footer always occupies the last position.
            if (hasLoadMore && position == (getItemCount() - 1)) {
                return viewTypeLoading;
            } else {
                return viewTypeItem;
            }
        }

        /**
         * Re-applies the filter; the given list is not used.
         * @param binders updated
         */
        public void refreshBinders(List<UserBinder> binders) {
            applyFilter();
        }

        /**
         * Replaces all binders with the given ones.
         * @param binders22 used to replace
         */
        public void replaceBinders(List<UserBinder> binders22) {
            allBinders.clear();
            allBinders.addAll(binders22);
            applyFilter();
        }

        /**
         * Adds binders to the full list.
         * @param workspaces add
         */
        public void addBinders(List<UserBinder> workspaces) {
            allBinders.addAll(workspaces);
            applyFilter();
        }

        /**
         * Removes binders from the full list.
         * @param binders delete
         */
        public void removeBinders(List<UserBinder> binders) {
            // removeAll matches by equals.
            allBinders.removeAll(binders);
            applyFilter();
        }
        private void toggleSelection(View v) {
            // Keeps selectedBinders and the strip in step, then redraws every row and re-evaluates
            // Done.
            UserBinder userBinder = (UserBinder) v.getTag();
            if (selectedBinders.contains(userBinder)) {
                selectedBinders.remove(userBinder);
                selectChannelLayout.removeBinder(userBinder);
            } else {
                selectedBinders.add(userBinder);
                selectChannelLayout.addBinder(userBinder);
            }
            notifyDataSetChanged();
            updateDoneMenu();
        }
    }
}
