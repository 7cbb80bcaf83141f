/*
 * Shows a team's members in a single fragment container. Team type 20 gets the client group member
 * list and any other type gets the general member list. The team travels in the intent as a
 * Parceler-wrapped UserTeamVO. The first fragment goes on the back stack, so back presses pop
 * nested fragments and finish the activity when only that first one is left.
 */
package com.belrazo.mepsdk.contact;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.clientgroup.ClientGroupMemberListFragment;
import com.belrazo.mepsdk.clientgroup.ClientGroupProfileViewModel;
import com.belrazo.mepsdk.contactlist.MemberListFragment;

import org.parceler.Parcels;

public class TeamMemberListActivity extends BaseActivity {
    private static final String TAG = TeamMemberListActivity.class.getSimpleName();

    public static Intent newIntent(Context context, UserTeam userTeam) {
        Intent intent = new Intent(context, TeamMemberListActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        // The UserTeam is copied into a UserTeamVO and wrapped by Parceler so it can be stored in
        // the Bundle. Client profile opening is always false from this builder.
        UserTeamVO userTeamVO = new UserTeamVO();
        userTeamVO.copyFrom(userTeam);
        bundle.putParcelable("UserTeamVO", Parcels.wrap(userTeamVO));
        bundle.putBoolean("key_can_open_client_profile", false);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The first fragment is itself a back stack entry, so a count of one means only it
        // remains. Finishing here avoids popping to an empty container.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            finish();
            return;
        }
        fragmentManager.popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_fragment_container);
        setTitle("");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment memberListFragment = fragmentManager.findFragmentById(ViewIds.fragment_container);
        if (memberListFragment == null) {
            final Bundle arg = getIntent().getExtras();
            UserTeamVO userTeamVO = Parcels.unwrap(getIntent().getParcelableExtra("UserTeamVO"));
            // Team type 20 is shown with the client group screens
            if (userTeamVO != null && userTeamVO.toUserTeam().getType() == 20) {
                memberListFragment = new ClientGroupMemberListFragment();
                // ViewModelProvider(this) scopes the view model to this activity. Fragments that
                // request it with this activity as owner get the same instance, already disabled
                // and loading this team's members.
                ClientGroupProfileViewModel clientGroupProfileViewModel =
                        new ViewModelProvider(this).get(ClientGroupProfileViewModel.class);
                clientGroupProfileViewModel.setDisabled(true);
                clientGroupProfileViewModel.loadMembers(userTeamVO.toUserTeam());
            } else {
                memberListFragment = new MemberListFragment();
                // Both flags are written into the intent's extras bundle, which then becomes the
                // fragment's arguments.
                arg.putBoolean("arg_is_show_manager_view", false);
                arg.putBoolean("arg_can_open_user_profile", false);
                memberListFragment.setArguments(arg);
            }
            memberListFragment.setArguments(arg);
            fragmentManager.beginTransaction().add(ViewIds.fragment_container, memberListFragment, TAG).addToBackStack(null).commit();
        }
    }
}
