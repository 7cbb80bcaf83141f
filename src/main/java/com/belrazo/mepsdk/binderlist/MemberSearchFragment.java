/*
 * Shows the user's binders in a RecyclerView and lets the user search them from a toolbar
 * SearchView. Two adapters are swapped inside one ConcatAdapter: binderAdapter holds the full list
 * and searchResultAdapter holds results. Typed queries are debounced through a main-looper Handler
 * and passed to the presenter's showMessage, which answers through the MemberSearchView callbacks.
 * Whether searchResultAdapter sits in the ConcatAdapter is the shared "search mode" flag. In that
 * mode, list updates from the presenter skip the full list's notify and re-run the local filter
 * through showTitle instead.
 */
package com.belrazo.mepsdk.binderlist;

import app.ui.BaseFragment3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ClientInternal;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.helpers.DashboardSectionHelper;

import java.util.List;

public class MemberSearchFragment extends BaseFragment3<GuideMessageView> implements MemberSearchView {
    public static final String TAG = "B";

    private RecyclerView listView;
    private SearchView searchView;
    private MenuItem createMenuItem;
    private BinderListAdapter binderAdapter;
    private BinderListAdapter2 searchResultAdapter;
    private ConcatAdapter concatAdapter;
    /**
     * search and showSearchResults each leave exactly one of listView, emptyView and loadingView
     * visible.
     */
    private ConstraintLayout emptyView, loadingView;

    /**
     * Uses the dashboard's custom label for the "group" section when it is non-empty, otherwise
     * the stock groups string; getSectionLabel must return non-null, since isEmpty is called on
     * its result.
     */
    private String resolveTitle() {
        String s = DashboardSectionHelper.getSectionLabel("group");
        if (!s.isEmpty()) {
            return s;
        }
        return getString(StringRes.groups);
    }

    /**
     * With no arguments the fragment runs in non-archived mode, so the presenter keeps only
     * non-archived binders.
     */
    private boolean isArchivedModel() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    /**
     * Any message, whatever its content, runs a first-page search with the SearchView's current
     * text. The query listener clears pending messages before posting, so only the last
     * keystroke's message fires.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (searchView != null) {
                search(searchView.getQuery().toString(), false);
            }
        }
    };

    /**
     * The keyword reaches the results adapter even when empty. Empty text leaves search mode
     * without asking the presenter: the full-list adapter is put back in place of the results
     * adapter. A fresh search hides the list behind the loading view, while a next-page load keeps
     * the current results on screen.
     */
    private void search(String text, Boolean loadMore) {
        searchResultAdapter.setKeyword(text);
        if (TextUtils.isEmpty(text)) {
            concatAdapter.removeAdapter(searchResultAdapter);
            concatAdapter.addAdapter(binderAdapter);
            listView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            return;
        }
        if (loadMore) {
            listView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        presenter.showMessage(text, loadMore);
    }

    @Override
    public void addBinders(List<UserBinder> binders) {
        // While search results are shown, the full list is updated without a notify and the local
        // filter is re-run with the current query.
        if (concatAdapter.getAdapters().contains(searchResultAdapter)) {
            if (binderAdapter != null) {
                binderAdapter.addBinders(binders);
                binderAdapter.sortBinders();
            }
            // showTitle re-filters the presenter's updated cache with the live query and calls
            // back showSearchResults, so the visible results include the added binders.
            presenter.showTitle(searchView.getQuery().toString());
        } else {
            if (binderAdapter == null) {
                return;
            }
            binderAdapter.addBinders(binders);
            binderAdapter.sortBinders();
            binderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With both lists null or empty, the empty view replaces the list and the adapters are left as
     * they are. Otherwise search mode is entered by swapping the results adapter in for the full
     * list, clearing its loading state, and handing it the local matches and the server-only
     * matches.
     */
    @Override
    public void showSearchResults(List<UserBinder> filteredBinders, List<UserBinder> otherBinders) {
        if ((filteredBinders == null || filteredBinders.isEmpty()) && (otherBinders == null || otherBinders.isEmpty())) {
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            concatAdapter.removeAdapter(binderAdapter);
            concatAdapter.addAdapter(searchResultAdapter);
            searchResultAdapter.setLoading(false);
            searchResultAdapter.setBinders(filteredBinders, otherBinders);
        }
    }

    /**
     * Works in the same two modes as addBinders. When a removal empties the full list the hosting
     * activity is finished; in search mode the early return skips the showTitle refresh because
     * the screen is closing.
     */
    @Override
    public void removeBinders(List<UserBinder> binders) {
        if (concatAdapter.getAdapters().contains(searchResultAdapter)) {
            if (binderAdapter != null) {
                binderAdapter.removeBinders(binders);
                binderAdapter.sortBinders();
                if (binderAdapter.isEmpty()) {
                    getActivity().finish();
                    return;
                }
            }
            presenter.showTitle(searchView.getQuery().toString());
        } else {
            if (binderAdapter == null) {
                return;
            }
            binderAdapter.removeBinders(binders);
            binderAdapter.sortBinders();
            binderAdapter.notifyDataSetChanged();
            if (binderAdapter.isEmpty()) {
                getActivity().finish();
            }
        }
    }

    /**
     * The presenter calls this when a search request fails. The retry runs one second later as a
     * fresh first-page search, even if a next page failed. Pending messages are not cleared, so a
     * debounce that is already queued still fires as well.
     */
    @Override
    public void scheduleSearch() {
        if (searchView != null) {
            searchHandler.sendMessageDelayed(new Message(), 1000L);
        }
    }

    /**
     * Only the list's visibility changes here, not the empty or loading views. A null or empty
     * list hides the list and leaves the adapter's previous contents in place.
     */
    @Override
    public void showBinders(List<UserBinder> binders) {
        if (binders == null || binders.isEmpty()) {
            listView.setVisibility(View.GONE);
            return;
        }
        listView.setVisibility(View.VISIBLE);
        binderAdapter.replaceBinders(binders);
    }

    /**
     * The presenter and adapters are built before any view exists. The ConcatAdapter starts with
     * the full list alone, which marks non-search mode. initialize(null) registers the presenter
     * with the binder interactor, so change callbacks can arrive before it has a view; it ignores
     * them until then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new MemberSearchPresenterImpl();
        presenter.initialize(null);
        binderAdapter = new BinderListAdapter(getActivity());
        binderAdapter.setSelectable(true);
        searchResultAdapter = new BinderListAdapter2(requireActivity());
        concatAdapter = new ConcatAdapter(binderAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.member_search, menu);
        createMenuItem = menu.findItem(ViewIds.menu_create_chat);
        // Create-chat is offered only when ClientInternal.isMeetAvailable() is true and the
        // fragment is not in archived mode.
        createMenuItem.setVisible(ClientInternal.isMeetAvailable() && !isArchivedModel());

        MenuItem searchMenuItem = menu.findItem(ViewIds.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            // Drops the stock background drawn behind the query field.
            searchPlate.setBackground(null);
        }
        if (!DashboardSectionHelper.getSectionLabel("group").isEmpty()) {
            searchView.setQueryHint(getString(StringRes.search_hint_custom));
        } else {
            searchView.setQueryHint(getString(StringRes.search_hint_default));
        }
        // Each change cancels the pending debounce and posts a new one 500 ms out, so typing "abc"
        // quickly produces one search for "abc" rather than three. Clearing the text leads, after
        // the delay, to search("") and so exits search mode. Submit cancels the debounce and
        // searches at once. Both return false, so the SearchView keeps its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.sendMessageDelayed(new Message(), 500L);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchHandler.removeCallbacksAndMessages(null);
                search(searchView.getQuery().toString(), false);
                return false;
            }
        });

        // Create-chat is hidden while the search field is expanded. Collapsing invalidates the
        // options menu, so onCreateOptionsMenu runs again, restores the item's normal visibility
        // and assigns searchView to the new menu's instance. Returning true lets the expand or
        // collapse go ahead.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (createMenuItem != null) {
                    createMenuItem.setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                requireActivity().invalidateOptionsMenu();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_member_search, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued debounce and retry messages so that none runs search after the fragment is
        // destroyed.
        searchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the activity and create-chat opens CreateChatActivity; both still return the
        // superclass result.
        if (id == android.R.id.home) {
            getActivity().finish();
        } else if (id == ViewIds.menu_create_chat) {
            startActivity(CreateChatActivity.createIntent(getContext(), null));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setTitle(resolveTitle());
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it searchView, is requested only when the toolbar
                // became the support action bar. Otherwise searchView stays null, and the null
                // checks in the handler and scroll listener turn searching into a no-op.
                setHasOptionsMenu(true);
            }
        }

        listView = view.findViewById(ViewIds.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(concatAdapter);
        // Any scroll state change takes focus off the search field. Paging happens only in search
        // mode, once scrolling settles: for example, with 20 result rows, going idle with position
        // 19 visible asks for the next page.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (searchView == null) {
                    return;
                }
                searchView.clearFocus();
                if (concatAdapter.getAdapters().contains(binderAdapter)) {
                    return;
                }
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                // reached the last item: load the next page of search results
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    search(searchView.getQuery().toString(), true);
                    // Only the non-empty branch of showSearchResults sets this back to false.
                    searchResultAdapter.setLoading(true);
                }
            }
        });

        emptyView = view.findViewById(ViewIds.empty_view);
        loadingView = view.findViewById(ViewIds.loading_view);

        // The archive flag must be passed before attachView, because attachView's initial load
        // filters the cache by it. Attaching here, after the views are found, ensures that
        // callbacks which touch listView and the state views find them set.
        if (presenter != null) {
            presenter.setLoading(isArchivedModel());
            presenter.attachView(this);
        }
    }

    /**
     * The presenter calls this when changed binders brought no new entries. In search mode the
     * results are rebuilt through showTitle; otherwise the full list is re-sorted and redrawn in
     * place.
     */
    @Override
    public void refreshBinders(List<UserBinder> binders) {
        if (concatAdapter.getAdapters().contains(searchResultAdapter)) {
            presenter.showTitle(searchView.getQuery().toString());
        } else {
            if (binderAdapter == null) {
                return;
            }
            binderAdapter.sortBinders();
            binderAdapter.notifyDataSetChanged();
        }
    }

}
