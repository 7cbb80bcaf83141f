package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.openSettingsTab;
import static com.belrazo.mepsdk.JobSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.model.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import apimodel.ApiRequest;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The teams job from the start: the org's admin makes a team of the user and a colleague; the
 * contacts list from the main window's settings tab lists the team, and its profile shows both
 * members.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamsJobTest {

    @Test
    public void adminsTeamListedAndItsMembersShown() throws Exception {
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

        Activity main = openSettingsTab();
        main.findViewById(ViewIds.item_contacts).performClick();
        Activity list = next();
        ((View) shown(list, "Apollo team").getParent()).performClick();
        Activity profile = next();
        assertEquals(TeamProfileDetailsActivity.class, profile.getClass());
        assertNotNull(shown(profile, "Bob Roe"));
        assertNotNull(shown(profile, "Asha Rao"));
    }
}
