/*
 * Opens a team's profile in a single fragment container. Team type 20 gets the client group
 * profile; any other type gets the team detail screen. Three intent builders share one shape: each
 * puts a Parceler-wrapped UserTeamVO and the key_can_open_client_profile flag in the extras. One
 * also marks the profile as opened from a meeting, and another adds a wrapped BinderObjectVO. The
 * whole extras bundle becomes the fragment's arguments, and back handling finishes the activity
 * once only the first fragment remains.
 */
package com.belrazo.mepsdk.contact;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.clientgroup.ClientGroupProfileFragment;
import com.belrazo.mepsdk.contactlist.TeamDetailFragment;

import org.parceler.Parcels;

public class TeamProfileDetailsActivity extends BaseActivity {
    private static final String TAG = TeamDetailFragment.class.getSimpleName();

    /**
     * Always sets key_open_client_profile_from_meet to true, which the other two builders never
     * set.
     */
    public static Intent newClientProfileIntent(Context context, UserTeam userTeam, boolean canOpenClientProfile) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO userTeamVO = new UserTeamVO();
        userTeamVO.copyFrom(userTeam);
        bundle.putParcelable("UserTeamVO", Parcels.wrap(userTeamVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
        bundle.putBoolean("key_open_client_profile_from_meet", true);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The binder entity is copied into a BinderObjectVO and wrapped next to the team.
     * canOpenTeamMemberList is stored under key_can_open_client_profile.
     */
    public static Intent newBinderIntent(Context context, UserTeam userTeam, BinderEntity binderEntity, boolean canOpenTeamMemberList) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO userTeamVO = new UserTeamVO();
        userTeamVO.copyFrom(userTeam);
        bundle.putParcelable("UserTeamVO", Parcels.wrap(userTeamVO));
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binderEntity);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenTeamMemberList);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Same as newBinderIntent without the binder object, and it uses the same flag key.
     */
    public static Intent newTeamIntent(Context context, UserTeam userTeam, boolean canOpenTeamMemberList) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO userTeamVO = new UserTeamVO();
        userTeamVO.copyFrom(userTeam);
        bundle.putParcelable("UserTeamVO", Parcels.wrap(userTeamVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenTeamMemberList);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A count of one or zero finishes the activity rather than popping the initial fragment.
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
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment is created and added only when none was restored into the container. It is
        // tagged with the TeamDetailFragment name whichever class is used.
        Fragment memberListFragment = fragmentManager.findFragmentById(ViewIds.fragment_container);
        if (memberListFragment == null) {
            // When userTeamVO is null, the team detail screen is chosen.
            UserTeamVO userTeamVO = Parcels.unwrap(getIntent().getParcelableExtra("UserTeamVO"));
            // Team type 20 is shown with the client group screens
            if (userTeamVO != null && userTeamVO.toUserTeam().getType() == 20) {
                memberListFragment = new ClientGroupProfileFragment();
            } else {
                memberListFragment = new TeamDetailFragment();
            }
            // Every extra passes unchanged into the fragment's arguments, including the flags and
            // wrapped objects from whichever builder was used.
            memberListFragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction().add(ViewIds.fragment_container, memberListFragment, TAG).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
