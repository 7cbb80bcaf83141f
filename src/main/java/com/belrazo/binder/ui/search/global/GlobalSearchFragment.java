/*
 * Runs a two-page search screen: page 0 shows search conditions (history and type choices) and
 * page 1 shows results. A toolbar SearchView, a picked history entry or a picked type each lead to
 * runSearch. runSearch combines the query with three optional filters held in fields: shared-by
 * users, a date range and shared-in binders. A filter screen opened for a result edits those
 * filters. When the fragment gets a binder entity argument, search is limited to that one binder
 * and no presenter is made. Otherwise a presenter watches for added binders and prunes deleted
 * binders from the shared-in filter.
 */
package com.belrazo.binder.ui.search.global;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;
import app.ui.BaseView;
import app.ui.Presenter;
import app.util2.StringUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.util.Log;

import compat.CompatViewIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

import search.SearchFilterFragment;

/**
 * Serves as the listener for the condition layout's history actions, for type selection, and for
 * clicks on the filter and reset buttons of the result layout.
 */
public class GlobalSearchFragment
        extends BaseFragment3<GlobalSearchFragment.GlobalSearchPresenter>
        implements GlobalSearchConditionLayout.SearchActionListener, SearchTypeAdapter.TypeSelectionListener, View.OnClickListener {
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    private ViewFlipper mViewFlipper;
    private SearchView mSearchView;
    /**
     * Set by onHistorySelected just before setQuery, so that the text change setQuery causes does
     * not send the screen back to page 0; onQueryTextChange consumes it by resetting it to false.
     */
    private boolean mSuppressQueryChange;

    private GlobalSearchConditionLayout mSearchConditionLayout;
    private GlobalSearchResultLayout mSearchResultLayout;

    /**
     * Non-null only when the arguments carry a BinderObjectVO; search is then scoped to this
     * binder, and it overrides any shared-in binder filter.
     */
    private BinderEntity mBinderObject;

    /**
     * Current result type; submit and history selection reset it to "search_type_message", and
     * onTypeSelected sets it to the chosen type.
     */
    private String mSearchType = "message";

    /**
     * Each of the three filters is null when it is not applied; updateFilterState counts only the
     * non-null ones.
     */
    private ArrayList<ContactInfo> mSharedByUsers;
    private GlobalSearchInteractor.DateRange mDateSent;
    private List<UserBinderVO> mSharedInUserBinders;

    /**
     * Registered while the field is initialised, because the Activity Result API requires
     * registration before the fragment is created; results arrive in onFilterResult.
     */
    private final ActivityResultLauncher<Intent> mFilterLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFilterResult);

    /**
     * Page 0 is the condition layout and page 1 the result layout; the app bar lifts with the
     * result content only on page 1, and -1 clears the lift target on page 0. Needs mAppBarLayout,
     * which onViewCreated sets.
     */
    private void showPage(int pageIndex) {
        if (mViewFlipper != null) {
            mViewFlipper.setDisplayedChild(pageIndex);
        }
        if (pageIndex == 0) {
            mAppBarLayout.setLiftOnScrollTargetViewId(-1);
        } else if (pageIndex == 1) {
            mAppBarLayout.setLiftOnScrollTargetViewId(ViewIds.search_result_content);
        }
    }

    /**
     * Returns to an unfiltered state: the filter badge is reset to (false, 0, 0) and every filter
     * field is nulled.
     */
    private void clearFilters() {
        if (mSearchResultLayout != null) {
            mSearchResultLayout.updateCounts(false, 0, 0);
        }
        if (mSharedByUsers != null) {
            mSharedByUsers.clear();
            mSharedByUsers = null;
        }
        if (mDateSent != null) {
            mDateSent = null;
        }
        if (mSharedInUserBinders != null) {
            mSharedInUserBinders.clear();
            mSharedInUserBinders = null;
        }
    }

    public static GlobalSearchFragment newInstance() {
        return new GlobalSearchFragment();
    }

    /**
     * Never returns null; with no scope and no shared-in filter it returns an empty list. In
     * binder scope it always returns just that binder's object id, whatever mSharedInUserBinders
     * holds.
     */
    private List<String> getSharedInBinderIds() {
        List<String> binderIds = new ArrayList<>();
        if (mBinderObject != null) {
            binderIds.add(mBinderObject.getObjectId());
        } else {
            if (mSharedInUserBinders != null) {
                for (UserBinderVO binderVO : mSharedInUserBinders) {
                    binderIds.add(binderVO.toUserBinder().getBoardId());
                }
            }
        }
        return binderIds;
    }

    /**
     * Unlike getSharedInBinderIds, returns null when the filter is off; it returns an empty list
     * only if the filter is set but holds no users.
     */
    private List<String> getSharedByUserIds() {
        if (mSharedByUsers != null) {
            List<String> userIds = new ArrayList<>();
            for (ContactInfo userVO : mSharedByUsers) {
                userIds.add(userVO.getUserId2());
            }
            return userIds;
        }

        return null;
    }

    /**
     * Any typed change shows page 0 again. A blank or whitespace-only query such as "  " clears
     * all filters and reloads history; anything else shows the condition layout's loading state.
     * Returns true to mark the change as handled.
     */
    private boolean onQueryTextChange(String query) {
        if (getActivity() == null) {
            Log.w("SearchFragment", "onQueryTextChange: activity is destroyed!");
            return false;
        }
        if (!mSuppressQueryChange) {
            showPage(0);
            if (StringUtils.isNullOrEmpty(query) || StringUtils.isNullOrEmpty(query.trim())) {
                clearFilters();
                if (mSearchConditionLayout != null) {
                    mSearchConditionLayout.refreshHistory();
                }
            } else {
                if (mSearchConditionLayout != null) {
                    mSearchConditionLayout.showLoading();
                }
            }
        } else {
            // Skips exactly one change, the one setQuery caused in onHistorySelected.
            mSuppressQueryChange = false;
        }
        return true;
    }

    /**
     * Makes the fragment's toolbar the activity's action bar with an up arrow; its clicks come
     * back through onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * History stores the trimmed query, but runSearch gets the query as typed. A blank query
     * returns false, so the SearchView performs its default action.
     */
    private boolean onQueryTextSubmit(String query) {
        if (!StringUtils.isNullOrEmpty(query) && !StringUtils.isNullOrEmpty(query.trim())) {
            showPage(1);
            if (mSearchConditionLayout != null) {
                mSearchConditionLayout.addSearchHistory(query.trim());
            }
            if (mSearchResultLayout != null) {
                mSearchResultLayout.setSelectPos("search_type_message");
            }
            mSearchType = "search_type_message";
            runSearch(query, false);
            return true;
        }
        return false;
    }

    /**
     * Counts the active filters for the result layout badge; the date filter is reported
     * separately. Example: shared-by and date set gives updateCounts(true, 2, 1). Needs
     * mSearchResultLayout to be non-null.
     */
    private void updateFilterState() {
        if (mSharedByUsers != null || mDateSent != null || mSharedInUserBinders != null) {
            int filteredCount = 0;
            int dateFiltered = 0;
            if (mSharedByUsers != null) {
                filteredCount++;
            }
            if (mDateSent != null) {
                filteredCount++;
                dateFiltered = 1;
            }
            if (mSharedInUserBinders != null) {
                filteredCount++;
            }
            mSearchResultLayout.updateCounts(true, filteredCount, dateFiltered);
        } else {
            mSearchResultLayout.updateCounts(false, 0, 0);
        }
    }

    /**
     * Removes binders marked deleted from the shared-in filter. An emptied list becomes null, so
     * the filter counts as off, and then the badge is refreshed; the search is not re-run here.
     */
    private void removeExitedBinders() {
        if (mSharedInUserBinders != null) {
            Iterator<UserBinderVO> iter = mSharedInUserBinders.iterator();
            while (iter.hasNext()) {
                UserBinderVO binder = iter.next();
                if (binder.toUserBinder().isDeleted()) {
                    iter.remove();
                }
            }
            if (mSharedInUserBinders.size() == 0) {
                mSharedInUserBinders = null;
            }
        }
        updateFilterState();
    }

    /**
     * Reacts to the local "action_kill_activity" broadcast by finishing the host activity, but
     * only in binder-scoped mode.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                if (mBinderObject != null) {
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * The top inset goes to the app bar's top padding, and the side and bottom insets go to the
     * search body, covering both cutouts and system bars. Returning CONSUMED stops the insets from
     * reaching child views.
     */
    private WindowInsetsCompat applyWindowInsets(View body, View v, WindowInsetsCompat insets) {
        Insets inset = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
        mAppBarLayout.setPadding(mAppBarLayout.getPaddingLeft(), inset.top, mAppBarLayout.getPaddingRight(), mAppBarLayout.getPaddingBottom());
        body.setPadding(inset.left, body.getPaddingTop(), inset.right, inset.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * A cancelled result leaves the filters as they were. An OK result with no extras clears all
     * three. Otherwise each filter is set if its key is present and cleared if it is missing, so
     * the filter screen's reply replaces the whole filter state. Then the badge is updated and the
     * current query is searched again.
     */
    private void onFilterResult(ActivityResult result) {
        Log.d("SearchFragment", "mFilterLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                if (intent.getExtras() == null) {
                    mSharedByUsers = null;
                    mDateSent = null;
                    mSharedInUserBinders = null;
                } else {
                    if (intent.getExtras().containsKey("shared_by_filter")) {
                        mSharedByUsers = intent.getParcelableArrayListExtra("shared_by_filter");
                    } else {
                        mSharedByUsers = null;
                    }

                    if (intent.getExtras().containsKey("date_sent_filter")) {
                        mDateSent = intent.getParcelableExtra("date_sent_filter");
                    } else {
                        mDateSent = null;
                    }

                    if (intent.getExtras().containsKey("shared_in_filter")) {
                        mSharedInUserBinders = Parcels.unwrap(intent.getParcelableExtra("shared_in_filter"));
                    } else {
                        mSharedInUserBinders = null;
                    }
                }
                updateFilterState();
                runSearch(mSearchView.getQuery().toString(), false);
            }
        }
    }

    /**
     * Does nothing until the result layout exists. Every caller in this fragment passes anyMatch
     * as false.
     */
    private void runSearch(String query, boolean anyMatch) {
        if (mSearchResultLayout != null) {
            List<String> sharedInBinderIds = getSharedInBinderIds();
            List<String> sharedByUserIds = getSharedByUserIds();
            GlobalSearchInteractor.DateRange dateRange = mDateSent == null ? null : mDateSent;
            mSearchResultLayout.search(query, sharedInBinderIds, sharedByUserIds, dateRange, anyMatch);
        }
    }

    /**
     * The flag must be set before setQuery, or the text change it causes would switch back to page
     * 0 and show loading. The chosen entry is added to history again, and the type is reset to
     * messages.
     */
    @Override
    public void onHistorySelected(String query) {
        mSuppressQueryChange = true;
        if (mSearchConditionLayout != null) {
            mSearchConditionLayout.addSearchHistory(query);
        }
        showPage(1);
        if (mSearchView != null) {
            mSearchView.setQuery(query, false);
        }
        UiUtils.hideActivityKeyboard(getActivity());
        mSearchType = "search_type_message";
        if (mSearchResultLayout != null) {
            mSearchResultLayout.setSelectPos(mSearchType);
        }
        runSearch(query, false);
    }

    /**
     * Runs the current query under the chosen type. The trimmed query goes to history and the
     * untrimmed one to the search.
     */
    @Override
    public void onTypeSelected(String type) {
        mSearchType = type;
        showPage(1);
        if (mSearchConditionLayout != null) {
            mSearchConditionLayout.addSearchHistory(mSearchView.getQuery().toString().trim());
        }
        if (mSearchResultLayout != null) {
            mSearchResultLayout.setSelectPos(type);
        }
        UiUtils.hideActivityKeyboard(getActivity());
        runSearch(mSearchView.getQuery().toString(), false);
    }

    /**
     * The filter button passes the current filters, and the binder scope if any, so the filter
     * screen can start from them; its reply arrives in onFilterResult. The workspace tag asks that
     * screen to hide the shared workspace and user options. The reset button returns to an empty
     * query with no filters on page 0.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btn_filter) {
            Bundle bundle = new Bundle();
            if (mSharedInUserBinders != null) {
                bundle.putParcelable("shared_in_filter", Parcels.wrap(mSharedInUserBinders));
            }
            if (mSharedByUsers != null) {
                bundle.putParcelableArrayList("shared_by_filter", mSharedByUsers);
            }
            if (mDateSent != null) {
                bundle.putParcelable("date_sent_filter", mDateSent);
            }
            if (mBinderObject != null) {
                BinderObjectVO objectVO = new BinderObjectVO();
                objectVO.setItemId("");
                objectVO.setObjectId(mBinderObject.getObjectId());
                bundle.putParcelable("BinderObjectVO", Parcels.wrap(objectVO));
                bundle.putBoolean("binder_search", true);
            }
            if (v.getTag().equals("search_type_workspace")) {
                bundle.putBoolean("arg_show_shared_workspace_and_users", false);
            }
            UiUtils.launchStackActivity(getActivity(), mFilterLauncher, MXStackActivity.class, SearchFilterFragment.class.getName(), bundle);
        } else if (id == ViewIds.btn_reset_search) {
            showPage(0);
            clearFilters();
            if (mSearchView != null) {
                mSearchView.setQuery("", false);
            }
            if (mSearchConditionLayout != null) {
                mSearchConditionLayout.refreshHistory();
            }
        }
    }

    /**
     * Runs only in unscoped mode. The call order is initialize, then attachView, then detachView
     * and cleanup. Only binder additions reach the view; load and change callbacks are ignored.
     */
    public class GlobalSearchPresenter implements Presenter<SearchResultListener, Void>, UserBinderInteractor.BinderObserver {
        private com.belrazo.binder.model.interactor.UserBinderInteractor interactor;
        private SearchResultListener resultListener;

        /**
         * After cleanup the interactor is gone, so a later attachView lists nothing.
         */
        @Override
        public void cleanup() {
            if (interactor != null) {
                interactor.reset();
                interactor = null;
            }
        }

        /**
         * Binders are listed only once both the listener and the interactor exist, so initialize
         * has to run first.
         */
        @Override
        public void attachView(SearchResultListener listener) {
            this.resultListener = listener;
            if (interactor != null) {
                interactor.listBinders(true, null);
            }
        }

        @Override
        public void detachView() {
            this.resultListener = null;
        }

        /**
         * Creates the interactor and registers this presenter as its observer; attachView relies
         * on this having run first.
         */
        public void initialize(Void fromVO) {
            interactor = new UserBindersInteractorImpl();
            interactor.addListener(this);
        }

        public void onLoadStarted() {

        }

        @Override
        public void onBindersLoaded(List<UserBinder> list) {

        }

        /**
         * Forwards added binders; the fragment's listener then prunes deleted binders from the
         * shared-in filter instead of using this list.
         */
        @Override
        public void onBindersAdded(List<UserBinder> list) {
            if (resultListener != null) {
                resultListener.onBindersLoaded(list);
            }
        }

        @Override
        public void onBindersChanged(List<UserBinder> list) {

        }
    }
    /**
     * View callback the presenter uses to report added binders.
     */
    interface SearchResultListener extends BaseView
    {
        void onBindersLoaded(List<UserBinder> binders);
    }

    /**
     * The kill receiver registered here is unregistered in onDestroy. The "entity" argument picks
     * binder-scoped mode; only unscoped mode creates and initialises a presenter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final IntentFilter killFilter = new IntentFilter("action_kill_activity");
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(killReceiver, killFilter);

        Bundle bundle = getArguments();
        if (bundle != null) {
            Object entity = Parcels.unwrap(bundle.getParcelable("entity"));
            if (entity instanceof BinderObjectVO) {
                mBinderObject = ((BinderObjectVO) entity).toBinderObject();
            }
        }
        if (mBinderObject == null) {
            presenter = new GlobalSearchPresenter();
            presenter.initialize(null);
        }
    }

    /**
     * Keeps the search action view expanded and always active, hides the go button and removes the
     * query field background. Collapsing the item finishes the activity instead, and returning
     * false from the collapse callback suppresses the collapse.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.global_search, menu);

        // Expand the search item and configure its SearchView
        MenuItem searchItem = menu.findItem(ViewIds.action_search);
        searchItem.expandActionView();
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setIconified(false);
        mSearchView.setIconifiedByDefault(false);
        final ImageView mGoView = mSearchView.findViewById(ViewIds.search_go_button);
        mGoView.setVisibility(View.GONE);
        mGoView.setImageDrawable(null);
        View container = mSearchView.findViewById(CompatViewIds.search_query_container);
        if (container != null) {
            container.setBackground(null);
        }
        mSearchView.setQueryHint(getString(StringRes.search_hint));

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getActivity().finish();
                return false;
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return GlobalSearchFragment.this.onQueryTextChange(newText);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return GlobalSearchFragment.this.onQueryTextSubmit(query);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the base class's rootView field.
        rootView = inflater.inflate(LayoutRes.fragment_global_search, container, false);

        return rootView;
    }

    /**
     * Undoes the registration from onCreate and releases the presenter's interactor; the filter
     * click listener is detached so the result layout no longer calls this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SearchFragment", "onDestroy: ");
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);

        if (mSearchResultLayout != null) {
            mSearchResultLayout.setOnFilterClickListener(null);
        }
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    /**
     * Handles the up arrow that setupToolbar enables.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the query field's focus each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
    }

    /**
     * The binder scope is handed to both layouts before setupTabs, and mAppBarLayout is assigned
     * here, so showPage and inset handling only work after this point. The presenter attaches last
     * because its callback leads to updateFilterState, which needs mSearchResultLayout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mToolbar = view.findViewById(ViewIds.toolbar);
        setupToolbar();

        mViewFlipper = view.findViewById(ViewIds.view_flipper);
        mSearchConditionLayout = view.findViewById(ViewIds.search_condition_layout);
        mSearchConditionLayout.setFromBinderSearch(mBinderObject);
        mSearchConditionLayout.setActionListener(this);
        mSearchConditionLayout.setTypeActionListener(this);

        mSearchResultLayout = view.findViewById(ViewIds.search_result_layout);
        mSearchResultLayout.setFragmentManager(getChildFragmentManager());
        mSearchResultLayout.setFromBinderSearch(mBinderObject);
        mSearchResultLayout.setupTabs();

        mSearchResultLayout.setOnFilterClickListener(this);
        mSearchResultLayout.setOnEmptyClickListener(this);
        final View body = view.findViewById(ViewIds.search_body);

        mAppBarLayout = view.findViewById(ViewIds.app_bar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> applyWindowInsets(body, v, insets));

        if (presenter != null) {
            presenter.attachView(new SearchResultListener() {
                @Override
                public void hideProgress() {

                }

                @Override
                public void showProgress() {

                }

                @Override
                public void onBindersLoaded(List<UserBinder> binders) {
                    // Ignores the given list and prunes the existing shared-in filter against each
                    // binder's deleted state.
                    removeExitedBinders();
                }

                @Override
                public void showToast(String message) {

                }
            });
        }
    }
}
