/*
 * Shows one user's or one team's binders in a RecyclerView and opens a chat when one is tapped.
 * onCreate builds the adapter and a UserBinderPresenter, initializes the presenter and passes it
 * the user or team unwrapped from the arguments. onViewCreated then sets up the toolbar, binds the
 * adapter and attaches this fragment to the presenter, which starts the fetch. The presenter
 * replies through showUsers, which feeds the adapter, and text typed in the toolbar search box is
 * applied to the adapter as a filter. onCreate must run before onViewCreated, because the view
 * side uses both objects created there.
 */
package app.ooo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.MvpFragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;

import support.SupportIds;

import java.util.List;

/**
 * Lists the binders of one user or one team, with a search box in the toolbar. The adapter is held
 * in the field named presenter, and the MVP presenter is the base class's presenter.
 */
public class UserBindersFragment extends MvpFragment<OooEditView> implements UserListView, UserBinderAdapter.OnUserClickListener, SearchView.OnQueryTextListener {
    public static final String TAG = "u";

    private UserBinderAdapter presenter;

    private RecyclerView listView;

    private void onNavigateUp(View v) {
        getActivity().finish();
    }

    @Override
    public void onUserClicked(View view, UserBinder userRelationVO) {
        // Opens the chat for the tapped binder from the hosting activity.
        new OpenChat(getActivity(), null).openChat(userRelationVO);
    }

    public interface CloseListener {
        void onClose();
    }

    private CloseListener closeListener;

    /**
     * Used by onOptionsItemSelected when the home item is chosen; it may stay null.
     */
    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    public void showUsers(List<UserBinder> userRelationVOList) {
        // A null list from a failed load is passed to the adapter unchanged.
        if (this.presenter != null) {
            this.presenter.setUsers(userRelationVOList);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true consumes the submit; filtering has already happened as the text changed.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every change, including the empty string when the box is cleared.
        presenter.applySearch(newText);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new UserBinderAdapter(this);
        super.presenter = new UserBinderPresenter();
        // Initialized with no input, which registers it for binder events before any user or team
        // is known.
        super.presenter.initialize(null);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A "user" entry is used over "UserTeamVO" when both are present.
            if (bundle.containsKey("user")) {
                Object userVO = org.parceler.Parcels.unwrap(bundle.getParcelable("user"));
                if (userVO == null) {
                    // Without an entity the presenter keeps no loader, so its later fetches do
                    // nothing and showUsers is never called.
                    return;
                }
                // Anything that is not a UserRelationVO is read as a UserObjectVO; both convert to
                // a User2.
                User2 relation = userVO instanceof UserRelationVO ? ((UserRelationVO) userVO).toUserRelation() : ((UserObjectVO) userVO).toUserObject();
                super.presenter.onMessageReady(relation);
            } else if (bundle.containsKey("UserTeamVO")) {
                UserTeamVO teamVO = org.parceler.Parcels.unwrap(getArguments().getParcelable("UserTeamVO"));
                UserTeam team = teamVO.toUserTeam();
                super.presenter.onMessageReady(team);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(MenuRes.searchMenu, menu);
        MenuItem searchItem = menu.findItem(ViewIds.searchMenuItem);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search box is kept expanded and its close icon hidden, so it always shows as an open
        // text field.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeButton = searchView.findViewById(ViewIds.searchViewIcon);
        closeButton.setVisibility(View.GONE);
        closeButton.setImageDrawable(null);
        View searchPlate = searchView.findViewById(SupportIds.searchPlate);
        if (searchPlate != null) {
            // Clearing the plate background removes the default background drawn behind the query
            // text.
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.searchHint));
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.userBindersFragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed even without a listener, so it is not passed on.
        if (item.getItemId() == android.R.id.home) {
            if (closeListener != null) {
                closeListener.onClose();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // Set up the toolbar
        Toolbar mToolbar = view.findViewById(ViewIds.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(mToolbar);
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the search box, is enabled only when an action bar
                // is available.
                setHasOptionsMenu(true);
                mToolbar.setNavigationOnClickListener(v -> onNavigateUp(v));
            }
        }
        listView = view.findViewById(ViewIds.recyclerView);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is set before the presenter is attached, since attachView starts the first
        // fetch whose results go to this list.
        listView.setAdapter(presenter);
        if (super.presenter != null) {
            super.presenter.attachView(this);
        }
    }
}
