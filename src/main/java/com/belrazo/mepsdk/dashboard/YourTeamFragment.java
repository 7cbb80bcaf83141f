/*
 * Shows the user's team as a searchable list of members and opens chats, calls or meetings for
 * them. The presenter is created in onCreate and attached in onViewCreated after the views are
 * found, and it drives the screen through MemberListView callbacks such as showMemberList and
 * showMemberAction. Presence is requested only for the rows on screen, after a new list is set and
 * whenever scrolling stops. Group updates keep the toolbar title current, with the listener
 * registered in onViewCreated and removed in onDestroy. The adapter's empty callbacks and the
 * search filter switch between the list and the empty layout.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.binderlist.MemberItem;
import com.belrazo.mepsdk.binderlist.MemberListPresenter;
import com.belrazo.mepsdk.binderlist.BinderListPresenter;
import com.belrazo.mepsdk.binderlist.MemberListView;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.DashboardSectionHelper;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;

import app.ApplicationDelegate;
import app.ui.BaseFragment3;
import kotlin.Unit;
import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util2.StringUtils;
import ui.WidgetIds;

public class YourTeamFragment extends BaseFragment3<MemberListPresenter>
        implements MemberListView, GroupObject.GroupListener, ChatListAdapter.EmptyStateListener {

    private RecyclerView recyclerView;
    private ChatListAdapter adapter;
    private Toolbar toolbar;
    private ConstraintLayout loadingLayout;
    private ConstraintLayout emptyLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new BinderListPresenter();
        // Initialized with null; the view is attached later in onViewCreated, once the layouts
        // exist.
        presenter.initialize(null);

        adapter = new ChatListAdapter(getActivity(), new ChatListAdapter.ChatItemListener() {
            @Override
            public void onChatClick(UserRelation relation) {
                // A chat tap first goes through the permission check, and its callback opens the
                // chat screen for the tapped relation.
                MyProfileInteractorImpl.getInstance().checkPermission(allowed -> startChat(relation, allowed));
            }

            // Returns null because the permission callback's result type is Unit.
            private Unit startChat(UserRelation relation, Boolean allowed) {
                Intent intent = OpenChat.ChatActivity.getRelationIntent(YourTeamFragment.this.getActivity(), relation);
                startActivity(intent);
                return null;
            }

            @Override
            public void onDetailsClick(UserBinder userBinder, UserRelation relation) {
                openChat(userBinder, relation);
            }
        });

        // The adapter reports empty and non-empty results back through onEmpty and onNotEmpty.
        adapter.setEmptyListener(this);
    }

    private boolean isArchived() {
        // Without arguments the screen is treated as not archived.
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.TEAM_MENU, menu);
        MenuItem searchItem = menu.findItem(ViewIds.searchItem);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // The background is cleared only when the search view contains that close widget.
        View closeIcon = searchView.findViewById(WidgetIds.SEARCH_CLOSE_ICON);
        if (closeIcon != null) {
            closeIcon.setBackground(null);
        }
        // A configured team label selects the SEARCH_TEAM hint; otherwise the SEARCH_YOUR_TEAM
        // hint is used.
        if (!DashboardSectionHelper.getSectionLabel("team").isEmpty()) {
            searchView.setQueryHint(getString(StringRes.SEARCH_TEAM));
        } else {
            searchView.setQueryHint(getString(StringRes.SEARCH_YOUR_TEAM));
        }

        // Only a text change filters; both return false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                filterTeam(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.FRAGMENT_YOUR_TEAM, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the group listener registered in onViewCreated.
        CoreManager.getInstance().getUserManager().getGroup().removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up button closes the hosting activity, and the event is still passed on to
                // the superclass.
                getActivity().finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = view.findViewById(ViewIds.toolbar);
            // Called after the toolbar is found, because onGroupUpdated returns early while it is
            // null.
            onGroupUpdated();
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu with the search item is requested only when the activity has an
                // action bar.
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(ViewIds.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Here is called when the scrolling action is finished.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryPresence();
                }
            }
        });

        loadingLayout = view.findViewById(ViewIds.loadingLayout);
        emptyLayout = view.findViewById(ViewIds.emptyLayout);

        if (presenter != null) {
            // Attaching happens after loadingLayout and emptyLayout are assigned, so the view
            // callbacks can toggle them.
            presenter.setEditable(isArchived());
            presenter.attachView(this);
        }
        // Once registered, each group change calls onGroupUpdated, which refreshes the title.
        CoreManager.getInstance().getUserManager().getGroup().addListener(this);
    }

    private void refreshPresence() {
        queryPresence();
    }

    private void queryPresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }

        // Both positions stay -1 unless the layout manager is linear, and in that case the bound
        // check below returns without querying.
        int firstPos = -1;
        int lastPos = -1;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager;
            firstPos = linearLayoutManager.findFirstVisibleItemPosition();
            lastPos = linearLayoutManager.findLastVisibleItemPosition();
        }

        List<MemberItem> items = adapter.getAllItems();
        // A negative first position is clamped to 0. The query is skipped when nothing is visible
        // (lastPos of -1) or when the last visible position lies beyond the adapter's list. For
        // first 3 and last 7, the sublist covers indices 3 to 7, which is five members.
        if (firstPos < 0) {
            firstPos = 0;
        }
        if (lastPos + 1 <= 0 || lastPos + 1 > items.size()) {
            return;
        }

        Log.d("YourTeamFragment", "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos + 1);

        List<MemberItem> visibleItems = items.subList(firstPos, lastPos + 1);
        if (presenter != null) {
            // Only the visible slice is passed, and it is a view onto the adapter's list rather
            // than a copy.
            presenter.showMembers(visibleItems);
        }
    }

    @Override
    public void showLoading() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void hideLoading() {
        ProgressHelper.show(getActivity(), ApplicationDelegate.getStringById(StringRes.PLEASE_WAIT));
    }

    @Override
    public void showMemberList(List<MemberItem> items) {
        if (items == null || items.isEmpty()) {
            // An empty or null result hides the list without touching the empty or loading
            // layouts.
            recyclerView.setVisibility(View.GONE);
        } else {
            adapter.setItems(items);
            // Deferred with post so the query runs after the current pass, once the new items can
            // be laid out and the visible positions reflect them.
            recyclerView.post(() -> {
                refreshPresence();
            });
        }
    }

    @Override
    public void showEmpty() {
        UiUtils.showConfirmDialog(getContext());
    }

    private void openChat(UserBinder binder, UserRelation relation) {
        presenter.onMemberSelected(binder, relation);
    }

    @Override
    public void onGroupUpdated() {
        if (toolbar == null) {
            return;
        }
        // Title priority: a configured team label first, then YOUR_RM_TEAM_TITLE when the group's
        // direct-conversation section title is 'your_rm', then the default TEAM_TITLE.
        String str = DashboardSectionHelper.getSectionLabel("team");
        if (!str.isEmpty()) {
            toolbar.setTitle(str);
        } else {
            if ("your_rm".equals(CoreManager.getInstance().getUserManager().getGroup().getClientPortalDirectConversationSectionTitle())) {
                toolbar.setTitle(StringRes.YOUR_RM_TEAM_TITLE);
            } else {
                toolbar.setTitle(StringRes.TEAM_TITLE);
            }
        }
    }

    @Override
    public void onGroupSubscribed() {
        // do nothing;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // do nothing;
    }

    private void filterTeam(String key) {
        // A non-empty query shows the empty layout and hides the list, and clearing the query
        // reverses that. The loading layout is hidden in both cases before the adapter filters.
        if (emptyLayout != null) {
            emptyLayout.setVisibility(StringUtils.isNullOrEmpty(key) ? View.GONE : View.VISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(StringUtils.isNullOrEmpty(key) ? View.VISIBLE : View.GONE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        adapter.filter(key);
    }

    @Override
    public void showMemberAction(String actionId, UserBinder group, BoardUser user) {
        Log.d("YourTeamFragment", "navigateToVendorCall: ");
        // The arguments carry the peer user and a copy of the group wrapped with Parcels, each
        // only when present. Only the SERVICE_ZOOM action navigates; any other id is logged and
        // dropped.
        Bundle args = new Bundle();
        if (user != null) {
            UserContactAdapter userContactAdapter = new UserContactAdapter(user);
            args.putParcelable("call_peer_user", userContactAdapter);
        }
        if (group != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(group);
            args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }

        if ("SERVICE_ZOOM".equals(actionId)) {
            Navigator.navigateToZoomInstantMeet(requireContext(), args);
        } else {
            Log.w("YourTeamFragment", "navigateToVendorCall: {} unsupported!", actionId);
        }
    }

    @Override
    public void showPermission(BoardUser user) {
        // Without a peer user no call is started; otherwise the audio call screen receives the
        // user as call_peer_user.
        if (user == null) {
            Log.w("YourTeamFragment", "navigateToAudioCall: no peer info!");
            return;
        }

        Bundle args = new Bundle();
        UserContactAdapter userContactAdapter = new UserContactAdapter(user);
        args.putParcelable("call_peer_user", userContactAdapter);
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void onEmpty() {
        // An empty adapter result shows the empty layout and hides both the list and the loading
        // layout.
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNotEmpty() {
        // The reverse of onEmpty: the list is shown and both other layouts are hidden.
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
