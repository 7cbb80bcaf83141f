/*
 * Shows a team's members in a scrolling list, with a toolbar title that carries the member count
 * and an empty view when there are none. The fragment creates a MemberListPresenter in onCreate
 * and attaches to it at the end of onViewCreated, which starts the member fetch. The presenter
 * calls back into showBizGroupMembers and showMembers. Presence is requested only for the rows on
 * screen: once after each member list is laid out, and again whenever a scroll comes to rest.
 */
package com.belrazo.mepsdk.contactlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;

public class MemberListFragment extends BaseFragment3<MemberListPresenter> implements MembersView2 {
    public static final String TAG = "m";

    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private View emptyView;
    private TeamMemberAdapter adapter;

    /**
     * Read from the fragment arguments on every call; when the key is absent the result is true.
     */
    private boolean canOpenUserProfile() {
        return getArguments().getBoolean("arg_can_open_user_profile", true);
    }

    private boolean isShowManagerView() {
        return getArguments().getBoolean("arg_is_show_manager_view", true);
    }

    private void refreshPresenceAfterLayout() {
        queryVisiblePresence();
    }

    /**
     * Does nothing until onViewCreated has set both the adapter and the list.
     */
    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        // Both positions stay -1 unless the layout manager is a LinearLayoutManager. The finder
        // calls also return -1 when no row is visible.
        int firstVisibleItemPosition = -1;
        int lastVisibleItemPosition = -1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        List<BizGroupMember> visibleContacts = adapter.getMembers();
        // Clamps the start so that subList never gets a negative index.
        if (firstVisibleItemPosition < 0)
            firstVisibleItemPosition = 0;
        // The end is exclusive. For example, first 2 and last 7 give subList(2, 8), which is six
        // members. A last position of -1 gives an end of 0, and an end beyond the list size is
        // rejected, so no query is sent in either case.
        int end_index = lastVisibleItemPosition + 1;
        if (end_index > 0 && end_index <= visibleContacts.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstVisibleItemPosition, end_index);
            visibleContacts = visibleContacts.subList(firstVisibleItemPosition, end_index);

            if (presenter != null) {
                presenter.queryPresence(visibleContacts);
            }
        }
    }

    @Override
    public void showBizGroupMembers(List<BizGroupMember> distinctMembers) {
        // The count is written even when the list is empty, so the title then shows 0.
        toolbar.setTitle(getString(StringRes.members_count_title, distinctMembers.size()));

        if (distinctMembers.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setMembers(distinctMembers, false);
            adapter.notifyDataSetChanged();
        }

        // Posting defers the presence query until after the list has laid out the new data.
        // Without it, the first and last visible positions could describe the old rows.
        recyclerView.post(() -> refreshPresenceAfterLayout());
    }

    @Override
    public void showMembers(List<? extends User2> contacts) {
        // The contacts argument is not used, and it may be null when it comes from a batch
        // presence update. Every row is rebound instead.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // team stays null when no UserTeamVO is in the arguments. The presenter is initialized
        // here so that its interactor exists before attachView starts fetching.
        UserTeam team = null;
        if (getArguments().containsKey("UserTeamVO")) {
            UserTeamVO teamVO = Parcels.unwrap(getArguments().getParcelable("UserTeamVO"));
            team = teamVO.toUserTeam();
        }
        presenter = new MemberListPresenter();
        presenter.initialize(team);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_member_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        toolbar = view.findViewById(ViewIds.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                //set option menu
                setHasOptionsMenu(true);
            }
        }
        // Shows a count of 0 until the presenter delivers the members.
        toolbar.setTitle(getString(StringRes.members_count_title, 0));

        emptyView = view.findViewById(ViewIds.empty_view);

        recyclerView = view.findViewById(ViewIds.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TeamMemberAdapter(getActivity(), new TeamMemberAdapter.Callback() {

            @Override
            public void onAddClick() {
            }

            @Override
            public void onMemberClick(BizGroupMember contact) {
                // Taps on a null member are ignored. The profile opens only when the arguments
                // allow it.
                if (contact != null) {
                    if (canOpenUserProfile()) {
                        startActivity(ProfileDetailsActivity.createChatMeetEditIntent(getActivity(), contact, true, true));
                    }
                }
            }
        });
        adapter.showAdminBadge = isShowManagerView();
        recyclerView.setAdapter(adapter);
        // Presence is requested only when scrolling stops, so a fling causes a single query rather
        // than one per frame.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        queryVisiblePresence();
                        break;
                    default:
                        break;
                }
            }
        });

        // Attaching comes last because the fetch's success path calls showBizGroupMembers. That
        // method needs the toolbar, the empty view, the list and the adapter, which are all set
        // above.
        presenter.attachView(this);
    }
}
