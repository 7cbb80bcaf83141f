/*
 * Team detail screen that shows a team's cover, its members and its binders. onCreate unwraps the
 * UserTeamVO argument into a UserTeam and initializes a TeamPresenter. onViewCreated wires the
 * toolbar, finds the views and sets up two lists: members through TeamMemberAdapter and binders
 * through UserBinderAdapter. It calls attachView last, and the presenter then pushes data back
 * through the MembersView methods. Tapping the placeholder row or the view-all button adds
 * MemberListFragment or UserBindersFragment over fragment_container on the back stack. Tapping a
 * member opens profile details, and tapping a binder opens a chat.
 */
package com.belrazo.mepsdk.contactlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.ooo.ui.UserBinderAdapter;
import app.ooo.ui.UserBindersFragment;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;

import org.parceler.Parcels;

import java.util.List;

public class TeamDetailFragment extends BaseFragment3<TeamPresenter> implements MembersView, View.OnClickListener {
    /**
     * Set only by showCover. onClick copies it into the UserTeamVO for the all-binders screen, so
     * that screen depends on showCover having run first.
     */
    private UserTeam userTeam;

    private MXCoverView coverView;
    private TextView nameView;
    private TextView countView;
    private TextView descriptionView;
    private View descriptionContainer;

    private TextView membersCountView;
    private RecyclerView membersList;
    private TeamMemberAdapter memberAdapter;

    private RecyclerView binderList;
    private TextView moreButton;
    private TextView emptyView;
    private View emptyContainer;
    private View moreContainer;
    private UserBinderAdapter avatarAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be set before onCreate because it is read without a null
        // check. If the UserTeamVO key is absent, the team stays null and the presenter is
        // initialized with null.
        UserTeam team = null;
        if (getArguments().containsKey("UserTeamVO")) {
            Parcelable parcelable = getArguments().getParcelable("UserTeamVO");
            team = ((UserTeamVO) Parcels.unwrap(parcelable)).toUserTeam();
        }
        // Only the presenter is built here. It is attached later in onViewCreated, once the views
        // it writes to exist.
        presenter = new TeamPresenter();
        presenter.initialize(team);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_team_detail, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onViewCreated arrives as android.R.id.home and is handled as a
        // back press.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        if (activity != null) {
            // The toolbar becomes the action bar with its title hidden. setHasOptionsMenu runs
            // only when an action bar exists, so only then does an up tap reach
            // onOptionsItemSelected.
            activity.setSupportActionBar(toolbar);
            ActionBar appBar = activity.getSupportActionBar();
            if (appBar != null) {
                appBar.setDisplayHomeAsUpEnabled(true);
                appBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        emptyContainer = view.findViewById(ViewIds.layout_members_empty);
        descriptionContainer = view.findViewById(ViewIds.layout_team_description);
        coverView = view.findViewById(ViewIds.cover_team);
        nameView = view.findViewById(ViewIds.tv_team_name);
        countView = view.findViewById(ViewIds.tv_team_member_count);
        descriptionView = view.findViewById(ViewIds.tv_team_description);
        membersCountView = view.findViewById(ViewIds.tv_members_header);
        // The header reads zero until showMembers supplies the real total.
        membersCountView.setText(getString(StringRes.members_header_count, 0));
        membersList = view.findViewById(ViewIds.list_members);
        membersList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // The adapter invokes onAddClick from the placeholder row. It passes this fragment's own
        // arguments, so MemberListFragment receives the same UserTeamVO. addToBackStack means back
        // returns to this screen.
        memberAdapter = new TeamMemberAdapter(getActivity(), new TeamMemberAdapter.Callback() {
            @Override
            public void onAddClick() {
                Fragment fragment = new MemberListFragment();
                fragment.setArguments(getArguments());
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(ViewIds.fragment_container, fragment, MemberListFragment.TAG)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onMemberClick(BizGroupMember member) {
                // A null member is ignored; otherwise the profile details intent is built for the
                // tapped member.
                if (member != null) {
                    Intent chatIntent = ProfileDetailsActivity.createChatMeetEditIntent(
                        getActivity(), member, true, true);
                    startActivity(chatIntent);
                }
            }
        });
        membersList.setAdapter(memberAdapter);

        avatarAdapter = new UserBinderAdapter((v, binder) -> {
            openBinder(v, binder);
        });

        binderList = view.findViewById(ViewIds.list_binders);
        binderList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        binderList.setAdapter(avatarAdapter);

        moreButton = view.findViewById(ViewIds.tv_view_all_binders);
        moreButton.setOnClickListener(this);
        emptyView = view.findViewById(ViewIds.tv_binders_empty);
        moreContainer = view.findViewById(ViewIds.layout_view_all_binders);

        // This must come after every findViewById above. attachView immediately calls showCover
        // and starts loads whose results reach showMembers, and showMembers dereferences its views
        // without null checks.
        presenter.attachView(this);
    }

    private void openBinder(View v, UserBinder binder) {
        // Opens the tapped binder as a chat through OpenChat, bound to the host activity.
        new OpenChat(getActivity(), null).open(binder);
    }

    @Override
    public void showCover(UserTeam team) {
        // Kept for onClick, which forwards this team to the all-binders screen.
        this.userTeam = team;
        if (coverView != null) {
            CoverViews.showEntityCover(coverView, team);
        }

        if (nameView != null) {
            nameView.setText(team.getGroupName());
        }

        // TextUtils.isEmpty treats a null or empty description the same way, hiding the whole
        // description block.
        if (TextUtils.isEmpty(team.getGroupDescription())) {
            if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.GONE);
            }
        } else {
            if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
                descriptionView.setText(team.getGroupDescription());
            }
        }

        if (countView != null) {
            // Type 20 selects the org_member_count plural and every other type selects
            // team_member_count. The count is passed both as the quantity and as the format
            // argument, so a count of 1 picks the singular form and prints 1.
            int type = team.getType();
            int intId = (type == 20)
                    ? PluralRes.org_member_count
                    : PluralRes.team_member_count;
            String text = getResources().getQuantityString(intId,
                    team.getMembersCount(), team.getMembersCount());
            countView.setText(text);
        }
    }

    @Override
    public void showMembers(List<BizGroupMember> members, boolean showPlaceholder, int count) {
        // The views are used without checks, so this method requires onViewCreated to have run and
        // members to be non-null. An empty list shows the empty block and leaves the adapter
        // untouched. count is the full total and can exceed the list: for 14 members the presenter
        // sends 10 rows and the header shows 14.
        if (members.isEmpty()) {
            emptyContainer.setVisibility(View.VISIBLE);
            membersList.setVisibility(View.GONE);
        } else {
            emptyContainer.setVisibility(View.GONE);
            membersList.setVisibility(View.VISIBLE);
            memberAdapter.setMembers(members, showPlaceholder);
            memberAdapter.notifyDataSetChanged();
        }

        membersCountView.setText(getString(StringRes.members_header_count, count));
    }

    @Override
    public void showTeamMembers(List<UserBinder> members) {
        // The presenter sends null from its error path, and null is shown the same way as an empty
        // list.
        if (members == null || members.isEmpty()) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (moreContainer != null) {
                moreContainer.setVisibility(View.GONE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            // list up to five team binders
            if (members.size() > 5) {
                // For example, with 8 binders the first 5 are shown and the button label carries
                // the total of 8.
                avatarAdapter.setUsers(members.subList(0, 5));
                if (moreButton != null) {
                    moreButton.setText(ApplicationDelegate
                        .getStringWithArgs(StringRes.view_all_binders_count, members.size()));
                }
                if (moreContainer != null) {
                    moreContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // With 5 or fewer binders, all of them are shown and the view-all row is hidden.
                avatarAdapter.setUsers(members);
                if (moreContainer != null) {
                    moreContainer.setVisibility(View.GONE);
                }
            }
            avatarAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshMembers(List<BizGroupMember> members) {
        // Redraws the adapter's current list. Presence updates change member objects in place, so
        // no new list is set here.
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the view-all button registers this fragment as its click listener.
        if (v.getId() == ViewIds.tv_view_all_binders) {
            Fragment fragment = new UserBindersFragment();
            Bundle args = new Bundle();
            UserTeamVO vo = new UserTeamVO();
            // Uses the team stored by showCover and wraps it with Parcels under the same key that
            // onCreate reads.
            vo.copyFrom(this.userTeam);
            args.putParcelable("UserTeamVO", Parcels.wrap(vo));
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction()
                .add(ViewIds.fragment_container, fragment, UserBindersFragment.TAG)
                .addToBackStack(null)
                .commit();
        }
    }
}
