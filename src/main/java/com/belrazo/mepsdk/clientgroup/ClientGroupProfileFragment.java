/*
 * Shows a client group's member and manager counts and opens the matching list over itself.
 * onCreate unwraps the group from the "UserTeamVO" argument and starts the load in the shared view
 * model. onViewCreated then draws the counts the model already holds, and redraws them when the
 * load state reaches COMPLETED, showing progress while it is REQUESTING. showCounts reads the
 * views bound in onViewCreated, so it must not run before that.
 */
package com.belrazo.mepsdk.clientgroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.google.android.material.appbar.MaterialToolbar;

import org.parceler.Parcels;

import app.chatmodel.AsyncResult;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

/**
 * Profile of a client group (team type 20): its name, and its member and manager counts, each
 * opening the group's member list. The data comes from the activity-scoped
 * ClientGroupProfileViewModel, which those lists share.
 */
public class ClientGroupProfileFragment extends BaseFragment2 {
    private ClientGroupProfileViewModel viewModel;
    private UserTeam team;
    private TextView membersView;
    private TextView managersView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is the owner, so this model outlives the fragment and is the same instance
        // for other fragments of that activity asking for this class.
        viewModel = new ViewModelProvider(requireActivity()).get(ClientGroupProfileViewModel.class);
        // With no arguments or no group, team stays null and no load starts; the toolbar keeps its
        // own title.
        UserTeamVO teamVO = getArguments() == null ? null : Parcels.unwrap(getArguments().getParcelable("UserTeamVO"));
        if (teamVO != null) {
            team = teamVO.toUserTeam();
            viewModel.loadMembersAndManagers(team);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_client_group_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(ViewIds.toolbar);
        if (team != null) {
            toolbar.setTitle(team.getGroupName());
        }
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        membersView = view.findViewById(ViewIds.client_group_members);
        managersView = view.findViewById(ViewIds.client_group_managers);
        membersView.setOnClickListener(v -> openList(ClientGroupMemberListFragment.Factory.createFragment()));
        // Only the manager list is given this fragment's arguments; the member list is created
        // with none.
        managersView.setOnClickListener(v -> openList(ClientGroupMemberListFragment.Factory.createManagerFragment(getArguments())));
        // Drawn before observing, so counts loaded earlier show at once.
        showCounts();
        viewModel.getLoadState().observe(getViewLifecycleOwner(), result -> {
            if (result.getState() == AsyncResult.RequestState.COMPLETED) {
                hideProgress();
                showCounts();
            } else if (result.getState() == AsyncResult.RequestState.REQUESTING) {
                showProgress();
            }
        });
    }

    private void showCounts() {
        membersView.setText(getString(StringRes.members_count_title, viewModel.getMembers().size()));
        managersView.setText(getString(StringRes.managers_count_title, viewModel.getManagers().size()));
    }

    private void openList(Fragment fragment) {
        // add keeps this fragment under the list, and the back stack entry lets back remove the
        // list and show these counts again.
        getParentFragmentManager().beginTransaction()
                .add(ViewIds.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
