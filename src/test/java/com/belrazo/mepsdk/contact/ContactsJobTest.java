package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.signIn;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The contacts job from the start: the user adds two of the org's clients as contacts, opens the
 * contacts list from the main window's settings tab, sees both, and opens one's profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsJobTest {

    @Test
    public void twoContactsListedAndOneOpened() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        // The org's admin hides the client dashboard, so the main window is the tabbed one.
        ApiRequest update = new ApiRequest("UPDATE_GROUP");
        update.setObjectId(server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id"));
        update.addParam("group_caps", "{\"hide_client_dashboard\":true}");
        assertTrue(server.requestAs("admin", update).isSuccess());
        Activity dashboard = signIn();
        // Two clients of the org, listed only once they are the user's contacts.
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.attach(server, null);
        for (String[] client : new String[][]{{"ann", "Ann", "Lee"}, {"bob", "Bob", "Roe"}}) {
            ApiRequest profile = new ApiRequest("UPDATE_ME");
            profile.addParam("first_name", client[1]);
            profile.addParam("last_name", client[2]);
            profile.addParam("user_type", 90);
            server.requestAs(client[0], profile);
            contacts.loadMembers("user-" + client[0], null);
        }

        MepClient.showMepWindow(dashboard);
        Activity main = next();
        ViewPager pager = main.findViewById(ViewIds.main_view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        tappable(main.findViewById(ViewIds.item_contacts)).performClick();
        Activity list = next();
        assertEquals(ContactsActivity.class, list.getClass());
        assertTrue(shown(list, "Ann Lee") != null && shown(list, "Bob Roe") != null);
        // No Invite button: only the picker handles it.
        assertNull(shown(list, "+Invite"));

        tappable((View) shown(list, "Bob Roe").getParent()).performClick();
        Activity profile = next();
        assertEquals(ProfileDetailsActivity.class, profile.getClass());
        assertTrue(shown(profile, "Bob Roe") != null);
    }

    /**
     * The user invites a client from the contacts list's Create: an address already registered in
     * the org is refused with the form's message; a new one is made a client on the server, with
     * the project board (type 100) the app makes with them.
     */
    @Test
    public void clientInvitedByNewAddressAndRegisteredOneRefused() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity main = JobSteps.openSettingsTab();
        tappable(main.findViewById(ViewIds.item_contacts)).performClick();
        Activity list = next();
        JobSteps.tap(list, "Create");
        Activity invite = next();
        assertEquals(SendInvitationActivity.class, invite.getClass());
        ((TextView) tappable(invite.findViewById(ViewIds.full_name_input))).setText("Cara Diaz");
        ((TextView) tappable(invite.findViewById(ViewIds.email_input))).setText("admin@users.invalid");
        ShadowLooper.idleMainLooper();
        JobSteps.tap(invite, "Invite");
        ChatJobTest.png(invite, "invite_registered");
        assertNotNull(shown(invite, "Email is registered by another user"));

        ((TextView) tappable(invite.findViewById(ViewIds.email_input))).setText("cara@example.com");
        ShadowLooper.idleMainLooper();
        JobSteps.tap(invite, "Invite");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The project made with the client opens.
        Activity project = next();
        ChatJobTest.png(project, "invite_project");
        assertNotNull(shown(project, "Cara Diaz"));
        String client = "user-cara@example.com";
        assertEquals("Cara Diaz", server.getAccessToken(client, null, "name"));
        assertEquals(120, server.getTimestamp(client, null, "user_type"));
        List<String> boards = server.getUserIds(client, null, "boards");
        assertEquals(1, boards.size());
        assertEquals(100, server.getTimestamp(boards.get(0), null, "type"));
        assertTrue(server.getUserIds(boards.get(0), null, "users").contains(server.getUserId()));
    }
}
