/*
 * Hosts the searchable member list. It sets up the toolbar and search menu, creates the adapter
 * and relays between it and a MemberPresenter. The presenter pushes data through the MemberView
 * methods, which forward it into the adapter. The adapter's filter reports back through
 * AdapterListener to switch between the list and the no-data view. A row tap asks the presenter
 * whether it intercepts; if not, the row is marked pending and the presenter is told. The
 * presenter is created in onCreate but attached only at the end of onViewCreated, after the
 * adapter and views it leads to exist.
 */
package app.members;

import app.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.ui.BaseFragment3;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.helpers.ViewMarginUtils;
import com.belrazo.mepsdk.helpers.WindowEdgeUtils;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.mepsdk.workflow.InviteFragment;

import java.util.List;

public class MemberListFragment extends BaseFragment3<MemberPresenter> implements MemberView, MemberAdapter.SelectionListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private MXNoDataView noDataView;
    private MemberAdapter adapter;
    /**
     * True while the search action view is expanded. It is passed to the adapter as hideAll and
     * also picks the search-specific empty texts.
     */
    private boolean searching;

    /**
     * The visible list includes the filter's header row, so it is non-empty whenever at least one
     * member is shown. Otherwise the no-data view shows one of two title and info pairs, chosen by
     * searching.
     */
    private void updateEmptyState() {
        List<MemberItem> memberItems = adapter.getVisibleItems();
        if (memberItems == null || memberItems.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            if (searching) {
                noDataView.setTitle(ApplicationDelegate.getStringById(StringRes.Ri));
                noDataView.setInfo(ApplicationDelegate.getStringById(StringRes.vq));
            } else {
                noDataView.setTitle(ApplicationDelegate.getStringById(StringRes.Si));
                noDataView.setInfo(ApplicationDelegate.getStringById(StringRes.lk));
            }
        } else {

            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the toolbar the activity's action bar, so the menu from onCreateOptionsMenu and the
     * home arrow handled in onOptionsItemSelected appear in it. Requires an AppCompatActivity
     * host.
     */
    private void setupActionBar() {

        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(ResourceIdsMain.H1);
        }
    }

    /**
     * Keeps every other margin. Only the toolbar's top margin and the content's bottom margin take
     * the insets. For example, top 48 and bottom 24 give the toolbar a top margin of 48 and the
     * content a bottom margin of 24.
     */
    private void applyInsets(View content, int topInset, int bottomInset) {
        ViewMarginUtils.setMargins(toolbar,
                ViewKt.getMarginLeft(toolbar),
                topInset,
                ViewKt.getMarginRight(toolbar),
                ViewKt.getMarginBottom(toolbar));

        ViewMarginUtils.setMargins(content,
                ViewKt.getMarginLeft(content),
                ViewKt.getMarginTop(content),
                ViewKt.getMarginRight(content),
                bottomInset);
    }

    /**
     * State 1 is set first, so the row shows its progress indicator after the adapter's 200 ms
     * delayed redraw while the presenter handles the selection.
     */
    private void notifySelected(MemberItem item) {
        if (adapter != null) {
            adapter.setPendingState(item, 1);
        }
        if (presenter != null) {
            ((MemberPresenter) presenter).onMemberSelected(item);
        }
    }

    /**
     * A selectedIndex of 3000 selects one title and message pair, and any other value the other.
     * Only the positive button is wired to an action.
     */
    private void showConfirmDialog(MemberItem item, int selectedIndex) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getActivity());
        if (selectedIndex == 3000) {
            alertDialogBuilder
                    .setTitle(StringRes.ej)
                    .setMessage(StringRes.Jk);
        } else {
            alertDialogBuilder
                    .setTitle(StringRes.Lo)
                    .setMessage(StringRes.Du);
        }

        alertDialogBuilder
                .setNegativeButton(StringRes.T6, null)
                .setPositiveButton(StringRes.xm, (dialog, id) -> confirmRemove(item, dialog, id))
                .show();
    }

    /**
     * Unlike notifySelected, this sends the item to the presenter without setting a pending state
     * on the row.
     */
    private void confirmRemove(MemberItem item, DialogInterface dialog, int which) {
        presenter.onMemberSelected(item);
    }

    /**
     * Always passes the current search flag along, so the adapter filters with both values in
     * step.
     */
    private void applyQuery(String query) {
        if (adapter != null) {
            adapter.applyFilter(query, searching);
        }
    }

    /**
     * setItems already starts an asynchronous filter run. The direct notify redraws the current
     * rows until the filter publishes.
     */
    @Override
    public void showMembers(List<MemberItem> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Wraps the relation as a parcel under "UserRelationVO" and opens the invite screen in a stack
     * activity with request code 141. The reply is handled in onActivityResult.
     */
    @Override
    public void showRelationDetail(UserRelation relation) {
        Bundle args = new Bundle();
        UserRelationVO userRelationVO = new UserRelationVO();
        userRelationVO.copyFrom(relation);
        args.putParcelable("UserRelationVO", org.parceler.Parcels.wrap(userRelationVO));
        UiUtils.startStackActivityForResultFragment(getActivity(),
                this, 141,
                MXStackActivity.class,
                InviteFragment.class.getName(),
                args);
    }

    /**
     * true sets state 3 (disabled button, alternate text). false sets 2, which clears the row's
     * entry and restores the default button.
     */
    @Override
    public void setMemberSelected(MemberItem memberItem, boolean isShow) {
        if (adapter != null) {
            adapter.setPendingState(memberItem, isShow ? 3 : 2);
        }
    }

    @Override
    public void showGroupMembers(List<BizGroupMember> groupMembers) {
        if (adapter != null) {
            adapter.setGroupMembers(groupMembers);
        }
    }

    /**
     * Acts only on RESULT_OK with data. Code 1002 shows a snackbar. Code 141 rebuilds an item from
     * the returned value objects and sets its row state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1002:
                    SnackbarUtils.showSnackbarFromResId(super.getView(),
                            StringRes.nn,
                            0);
                    break;

                case 141:
                    UserBinderVO userBinderVO = (UserBinderVO) org.parceler.Parcels.unwrap(data.getExtras().getParcelable("UserBinderVO"));
                    UserBinder userBinder = null;
                    MemberItem memberItem = null;
                    if (userBinderVO != null) {
                        userBinder = userBinderVO.toUserBinder();
                        memberItem = new MemberItem(userBinder, null);
                    }

                    UserRelation userRelation = null;
                    // The relation is read second, so when both extras are present the
                    // relation-backed item replaces the binder-backed one.
                    UserRelationVO userRelationVO = (UserRelationVO) org.parceler.Parcels.unwrap(data.getExtras().getParcelable("UserRelationVO"));
                    if (userRelationVO != null) {
                        userRelation = userRelationVO.toUserRelation();
                        memberItem = new MemberItem(userRelation);
                    }

                    if (adapter != null && memberItem != null) {
                        boolean isSuccess = data.getBooleanExtra("isSuccess", false);
                        // A missing "isSuccess" counts as false. Because MemberItem equality
                        // follows the relation or binder, this new item reaches the pending state
                        // of the row already in the list.
                        adapter.setPendingState(memberItem, isSuccess ? 3 : 2);
                    }
                    break;
            }
        }
    }

    /**
     * The presenter exists from here on, but it cannot reach the view until attachView at the end
     * of onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        presenter = new PendingInvitesPresenter();
        presenter.initialize(null);
    }

    /**
     * Builds a search field that stays expanded, with its close icon hidden. Expanding or
     * collapsing the action flips searching and clears the query, so the adapter refilters with
     * the new hideAll value.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.T, menu);
        MenuItem item = menu.findItem(ViewIds.V);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        // Hiding and clearing the close icon stops the user from clearing the field through it.
        ImageView closeIcon = searchView.findViewById(ViewIds.ou);
        closeIcon.setVisibility(View.GONE);
        closeIcon.setImageDrawable(null);

        View closeBtn = searchView.findViewById(widget.SearchViewIds.search_close_btn);
        if (closeBtn != null) {
            closeBtn.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.xn));

        // Returning true from both callbacks lets the action view actually expand and collapse.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                applyQuery("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                applyQuery("");
                return true;
            }
        });
        // Submit and every text change both filter at once. Returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                applyQuery(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                applyQuery(query);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.D2, parent, false);
    }

    /**
     * The home arrow finishes the host activity rather than popping a back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            requireActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters. The toolbar is installed first, then the adapter gets its listeners, and
     * noDataView is looked up before the presenter is attached. Any showMembers call from the
     * presenter ends in onEmptyStateChanged, which reads noDataView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(ViewIds.ry);
        setupActionBar();
        // Edge-to-edge insets apply only where supported. The callback passes the top and bottom
        // insets on to applyInsets.
        if (AndroidUtils.isSupported()) {
            View contentView = view.findViewById(ViewIds.G6);
            WindowEdgeUtils.applyEdgeToEdge(requireActivity(), (top, bottom) -> {
                applyInsets(contentView, top, bottom);
            });
        }

        recyclerView = view.findViewById(ViewIds.cq);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new MemberAdapter();
        adapter.setSelectionListener(this);
        adapter.setAdapterListener(new AdapterListener() {
            @Override
            public void onItemSelected(MemberItem item) {
                // If the presenter intercepts, the row gets no pending state and onMemberSelected
                // is not called.
                boolean intercepted = presenter != null && ((MemberPresenter) presenter).interceptSelection(item);
                if (intercepted) {
                    return;
                }

                notifySelected(item);
            }

            // hasQuery means a non-empty query matched nothing, so the search empty texts are
            // shown.
            @Override
            public void onEmptyStateChanged(int count, boolean hasQuery) {
                if (hasQuery) {
                    updateEmptyState();
                } else {
                    // While searching with an empty query the adapter hides everything, so count
                    // is 0. The empty list is still shown here instead of a message.
                    if (searching || count != 0) {
                        noDataView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        updateEmptyState();
                    }
                }
            }
        });
        noDataView = view.findViewById(ViewIds.gq);
        recyclerView.setAdapter(adapter);
        ((MemberPresenter) presenter).attachView(this);
    }

    @Override
    public void showActionDialog(int selectedIndex, MemberItem item) {
        showConfirmDialog(item, selectedIndex);
    }

    /**
     * Lets the adapter report row taps and the size of each filter result back to the fragment.
     */
    public interface AdapterListener {
        void onItemSelected(MemberItem item);

        void onEmptyStateChanged(int count, boolean hasQuery);
    }
}
