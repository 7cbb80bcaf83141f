/*
 * Shows a searchable list of UserRelation groups. The presenter delivers items through showItems
 * into a SearchListAdapter, and the toolbar's SearchView passes each query to the adapter's
 * filter. The adapter reports every filter result back through AdapterListener, which decides
 * whether the list or the empty view is shown. The searchActive flag, set by expanding or
 * collapsing the search item, is read by the filter call, the empty-view text and showItems.
 * Tapping an item either opens a social channel screen or passes the item to the presenter.
 */
package app.search;

import app.ui.BaseFragment3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.helpers.ViewMarginUtils;
import com.belrazo.mepsdk.helpers.WindowEdgeUtils;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.widget.MXNoDataView;

import compat.CompatIds;

import java.util.List;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.MenuRes;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;

public class GroupListFragment extends BaseFragment3<SearchItemPresenter> implements SearchContract, SearchListAdapter.HeaderListener {
    /**
     * Callbacks from SearchListAdapter for a tap on a row's button and for a finished filter pass,
     * with its count and a flag that is true only when a non-empty query matched nothing.
     */
    interface AdapterListener {
        void onItemClicked(UserRelation entry);
        void onResultCount(int count, boolean noQuery);
    }

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SearchListAdapter adapter;
    private MXNoDataView emptyView;
    /**
     * True while the search action view is expanded; while it is set, an empty query shows no rows
     * and showItems ignores new lists.
     */
    private boolean searchActive;


    @Override
    // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return for request code 1002 shows a snackbar on this fragment's view.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            SnackbarUtils.showSnackbarFromResId(super.getView(), StringRes.nn, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter is created here as an InboxEntryPresenter and initialized with null, but
        // it is attached to the view only later, in onViewCreated.
        presenter = new InboxEntryPresenter();
        ((InboxEntryPresenter)presenter).initialize(null);
    }

    @Override
    // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.D2, container, false);
    }

    @Override
    // androidx.fragment.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.T, menu);
        MenuItem searchItem = menu.findItem(ViewIds.V);
        SearchView searchView = (SearchView)searchItem.getActionView();
        // The search field is shown already expanded, and its close button is hidden and has no
        // image.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeButton = searchView.findViewById(ViewIds.ou);
        closeButton.setVisibility(View.GONE);
        closeButton.setImageDrawable(null);
        // remove background
        View plate = searchView.findViewById(CompatIds.C);
        if (plate != null) {
            plate.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.xn));
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Both expand and collapse refilter with an empty query: with searchActive now
                // true this clears the list, and after a collapse every item comes back.
                searchActive = true;
                applyQuery("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchActive = false;
                applyQuery("");
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                // Returning false leaves the SearchView's default handling in place; the list is
                // filtered on every keystroke and again on submit.
                return false;
            }

            @Override
            public final boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return false;
            }
        });
    }

    @Override
    // androidx.fragment.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    // androidx.fragment.app.Fragment
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(ViewIds.ry);
        toolbar.setTitle(StringRes.g5);
        setupActionBar();

        // Edge-to-edge insets are applied only when AndroidUtils reports support; otherwise the
        // margins stay as laid out.
        if (AndroidUtils.isSupported()) {
            final View finalView = view.findViewById(ViewIds.G6);
            WindowEdgeUtils.applyEdgeToEdge(requireActivity(), (top, bottom) -> applyInsets(finalView, top, bottom));
        }


        recyclerView = view.findViewById(ViewIds.cq);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SearchListAdapter();
        adapter.setHeaderListener(this);
        adapter.setItemListener(new AdapterListener() {
            @Override
            public void onItemClicked(UserRelation item) {
                openItem(item);
            }

            @Override
            public void onResultCount(int count, boolean noQuery) {
                // Zero matches for a typed query, or zero items outside search, go to
                // updateEmptyState; any other result shows the list and hides the empty view,
                // including the empty list shown just after search is expanded.
                if (noQuery) {
                    updateEmptyState();
                } else
                if (!searchActive && count == 0) {
                    updateEmptyState();
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
        emptyView = view.findViewById(ViewIds.gq);
        // The adapter is in place before attachView, because showItems uses it without a null
        // check.
        recyclerView.setAdapter(adapter);
        presenter.attachView(this);
    }

    /**
     * Shows the empty view when the filtered list is null or empty, with search text or general
     * text chosen by searchActive; otherwise it shows the list.
     */
    private void updateEmptyState() {
        List<UserRelation> items = adapter.getFilteredItems();
        if (items == null || items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (searchActive) {
                emptyView.setTitle(ApplicationDelegate.getStringById(StringRes.Ri));
                emptyView.setInfo(ApplicationDelegate.getStringById(StringRes.vq));
            } else {
                emptyView.setTitle(ApplicationDelegate.getStringById(StringRes.Yi));
                emptyView.setInfo(ApplicationDelegate.getStringById(StringRes.o2));
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupActionBar() {
        // The host activity must be an AppCompatActivity for these casts to succeed.
        if (getActivity() != null) {
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void applyInsets(View contentView, int topInset, int bottomInset) {
        // The top inset becomes the toolbar's top margin and the bottom inset becomes the content
        // view's bottom margin; all other margins are kept.
        ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), topInset, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMarginUtils.setMargins(contentView, ViewKt.getMarginLeft(contentView), ViewKt.getMarginTop(contentView), ViewKt.getMarginRight(contentView), bottomInset);
    }

    private void openItem(UserRelation item) {
        // When the current user has social channels enabled and the item has a social type, a
        // social channel screen opens instead of the presenter handling the selection.
        if (CoreManager.getInstance().getUserManager().getCurrentUser().isSocialChannelEnabled() && !TextUtils.isEmpty(item.getSocialType())) {
            startActivity(CreateSocialChannelActivity.createIntent(getContext(), item, false));
        } else
        if (presenter != null) {
            presenter.onItemSelected(item);
        }
    }

    private void applyQuery(final String query) {
        if (adapter != null) {
            adapter.applyFilter(query, searchActive);
        }
    }

    @Override // app.search.SearchContract
    public void showItems(List<UserRelation> entities) {
        // Lists that arrive while search is active are neither applied nor stored, so the adapter
        // keeps the list it had before the search began.
        if (!searchActive) {
            adapter.setItems(entities);
        }
    }


    @Override // app.search.SearchContract
    public void openSearchResult(String name) {
        MepClient.openChat(name, 0, null);
    }
}
