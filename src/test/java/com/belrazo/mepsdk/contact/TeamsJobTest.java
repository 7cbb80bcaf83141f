package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.openSettingsTab;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.tap;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import apimodel.ApiRequest;
import app.feed.CoreManager;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The teams job from the start: the org's admin makes a team of the user and a colleague; the
 * contacts list from the main window's settings tab lists the team, and its profile shows both
 * members.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamsJobTest {

    @Test
    public void adminsTeamListedAndItsMembersShown() throws Exception {
        makeTeam();

        Activity main = openSettingsTab();
        tappable(main.findViewById(ViewIds.item_contacts)).performClick();
        Activity list = next();
        View row = shown(list, "Apollo team");
        while (row.findViewById(ViewIds.cover_image) == null) {
            row = (View) row.getParent();
        }
        assertCoverDrawn(list, row, "teams_list");
        tap(list, "Apollo team");
        Activity profile = next();
        assertEquals(TeamProfileDetailsActivity.class, profile.getClass());
        assertNotNull(shown(profile, "Bob Roe"));
        assertNotNull(shown(profile, "Asha Rao"));
        assertCoverDrawn(profile, profile.findViewById(ViewIds.cover_team), "teams_profile");
    }

    /** The team's cover draws in the view: its image is shown, sized, and holds a picture. */
    private static void assertCoverDrawn(Activity activity, View cover, String png) throws Exception {
        ImageView image = cover.findViewById(ViewIds.cover_image);
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ChatJobTest.png(activity, png);
        assertTrue(image.isShown() && image.getWidth() > 0 && image.getDrawable() != null);
    }

    /**
     * The team assigned to a flow template's role, from the main window's floating menu through the
     * flow library: the role's team badge opens the team's member list.
     */
    @Test
    public void teamAssignedToAFlowRoleShowsItsMembers() throws Exception {
        makeTeam();
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity shell = JobSteps.signIn();
        ApiRequest settings = new ApiRequest("UPDATE_GROUP");
        settings.setObjectId(CoreManager.getInstance().getUserManager().getCurrentGroup().getObjectId());
        settings.putParam("group_settings", "{\"enable_flow_template_library\":true}");
        settings.putParam("group_caps", "{\"hide_client_dashboard\":true}");
        server.requestAs("admin", settings);
        CoreManager.getInstance().getUserManager().getCurrentGroup().refresh();
        // A template (a system board) whose workflow has a role, "Client", that its step is
        // assigned to: a role that a team may take.
        ApiRequest template = new ApiRequest("CREATE_BOARD");
        template.putParam("name", "Client onboarding");
        template.putParam("is_flow_template", true);
        template.putParam("board_type", 200);
        template.putParam("type", 200);
        String templateId = server.requestAs("admin", template).getData().getString("board_id");
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setObjectId(templateId);
        workflow.putParam("name", "Client onboarding");
        workflow.putParam("is_template", true);
        workflow.putParam("roles", "[{\"name\":\"Client\",\"label\":\"Client\"}]");
        String workflowId = server.requestAs("admin", workflow).getData().getString("id");
        ApiRequest link = new ApiRequest("UPDATE_BOARD");
        link.setObjectId(templateId);
        link.putParam("workflow", workflowId);
        server.requestAs("admin", link);
        ApiRequest step = new ApiRequest("ADD_WORKFLOW_STEP");
        step.setObjectId(templateId);
        step.setItemId(workflowId);
        step.putParam("type", 60);
        step.putParam("name", "Send your ID");
        step.putParam("todo", "{\"name\":\"Send your ID\",\"assignee_user_id\":\"${Client}\"}");
        server.requestAs("admin", step);

        MepClient.showMepWindow(shell);
        Activity main = next();
        tappable(main.findViewById(ViewIds.home_fab)).performClick();
        ShadowLooper.idleMainLooper();
        tappable(main.findViewById(ViewIds.layout_new_flow_conversation)).performClick();
        ShadowLooper.idleMainLooper();
        Activity library = next();
        tap(library, "Client onboarding");
        Activity use = next();
        tap(use, "Use");
        Activity create = next();
        View role = ((ViewGroup) create.findViewById(ViewIds.rv_roles)).getChildAt(0);
        tappable(role.findViewById(ViewIds.layout_select)).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).peekNextStartedActivityForResult();
        Activity picker = next();
        tap(picker, "Apollo team");
        ShadowLooper.idleMainLooper();
        shadowOf(create).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertNotNull(shown(create, "Apollo team"));
        role = ((ViewGroup) create.findViewById(ViewIds.rv_roles)).getChildAt(0);
        tappable(role.findViewById(ViewIds.team_indicator)).performClick();
        Activity members = next();
        assertEquals(TeamMemberListActivity.class, members.getClass());
        ShadowLooper.idleMainLooper();
        assertNotNull(shown(members, "Bob Roe"));
        assertNotNull(shown(members, "Asha Rao"));
    }

    /**
     * A customer of an org that hides the client dashboard signs in as a bot user: the main window
     * is the project screen, named in its header, whose member covers open the project's member
     * list: its two members and the team invited to it.
     */
    @Test
    public void projectMemberListShowsTheMembers() throws Exception {
        String teamId = makeTeam();
        UploadService server = (UploadService) SdkManager.getSdk();
        JobSteps.hideClientDashboard();
        server.setUserType("asha", 120);
        ApiRequest project = new ApiRequest("CREATE_BOARD");
        project.putParam("name", "Kitchen remodel");
        project.putParam("type", 100);
        project.putParam("user_ids", Arrays.asList("user-asha"));
        String projectId = server.requestAs("bob", project).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setObjectId(projectId);
        invite.addParam("team_ids", Arrays.asList(teamId));
        assertTrue(server.requestAs("bob", invite).isSuccess());
        Activity shell = JobSteps.signIn("asha");

        MepClient.showMepWindow(shell);
        Activity main = next();
        assertEquals(ClientProjectActivity.class, main.getClass());
        // The project screen opens on the user's project (a board of type 100), no drawer over it.
        assertFalse(((DrawerLayout) main.findViewById(ViewIds.drawer)).isDrawerVisible(Gravity.START));
        // The header's member covers show: the collapsing bar draws no scrim over them.
        assertEquals(0, ((CollapsingToolbarLayout) main.findViewById(ViewIds.toolbar_layout)).getContentScrim().getAlpha());
        assertTrue(main.findViewById(ViewIds.internal_cover).isShown() && main.findViewById(ViewIds.internal_cover).getHeight() > 0);
        // The header names the project.
        TextView title = main.findViewById(ViewIds.top_view).findViewById(ViewIds.title);
        assertTrue(title.isShown() && title.getHeight() > 0);
        assertEquals("Kitchen remodel", title.getText().toString());
        tappable(main.findViewById(ViewIds.member_cover_layout)).performClick();
        Activity members = next();
        ShadowLooper.idleMainLooper();
        assertNotNull(shown(members, "Bob Roe"));
        assertNotNull(shown(members, "Asha Rao"));
        assertNotNull(shown(members, "Apollo team"));
    }

    /** The org's admin makes a team of the user (Asha Rao) and a colleague (Bob Roe). */
    private static String makeTeam() {
        UploadService server = (UploadService) SdkManager.getSdk();
        for (String[] user : new String[][]{{"asha", "Asha", "Rao"}, {"bob", "Bob", "Roe"}}) {
            ApiRequest profile = new ApiRequest("UPDATE_ME");
            profile.addParam("first_name", user[1]);
            profile.addParam("last_name", user[2]);
            server.requestAs(user[0], profile);
        }
        ApiRequest team = new ApiRequest("CREATE_GROUP");
        team.addParam("group_name", "Apollo team");
        String teamId = server.requestAs("admin", team).getData().getString("group_id");
        ApiRequest members = new ApiRequest("GROUP_ADD_MEMBER");
        members.setObjectId(teamId);
        members.addParam("user_ids", Arrays.asList("user-asha", "user-bob"));
        assertTrue(server.requestAs("admin", members).isSuccess());
        return teamId;
    }
}
