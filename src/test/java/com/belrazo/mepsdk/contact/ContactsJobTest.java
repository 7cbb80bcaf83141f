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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowDialog;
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
        addClientContacts(server, new String[][]{{"ann", "Ann", "Lee"}, {"bob", "Bob", "Roe"}});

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

    /** Makes each (token, first, last) a client of the org (user type 120) and a contact of the signed-in user. */
    private static void addClientContacts(UploadService server, String[][] clients) {
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.attach(server, null);
        for (String[] client : clients) {
            ApiRequest profile = new ApiRequest("UPDATE_ME");
            profile.addParam("first_name", client[1]);
            profile.addParam("last_name", client[2]);
            profile.addParam("user_type", 120);
            server.requestAs(client[0], profile);
            contacts.loadMembers("user-" + client[0], null);
        }
    }

    /**
     * The user invites two clients from the contacts list's Create: an address already registered
     * in the org is refused with the form's message; a new one is made a client on the server, with
     * the project board (type 100) the app makes with them. Reopened, the contacts list shows both
     * and the contact made before, under Filter all and under the Clients filter, and opens each
     * invited client's profile.
     */
    @Test
    public void clientsInvitedByAddressListedInContacts() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity main = JobSteps.openSettingsTab();
        addClientContacts(server, new String[][]{{"ann", "Ann", "Lee"}});
        tappable(main.findViewById(ViewIds.item_contacts)).performClick();
        Activity list = next();
        String[][] invited = {{"Cara Diaz", "cara@example.com"}, {"Dev Patel", "dev@example.com"}};
        for (String[] client : invited) {
            JobSteps.tap(list, "Create");
            Activity invite = next();
            assertEquals(SendInvitationActivity.class, invite.getClass());
            ((TextView) tappable(invite.findViewById(ViewIds.full_name_input))).setText(client[0]);
            if (client == invited[0]) {
                ((TextView) tappable(invite.findViewById(ViewIds.email_input))).setText("admin@users.invalid");
                ShadowLooper.idleMainLooper();
                JobSteps.tap(invite, "Invite");
                ChatJobTest.png(invite, "invite_registered");
                assertNotNull(shown(invite, "Email is registered by another user"));
            }
            ((TextView) tappable(invite.findViewById(ViewIds.email_input))).setText(client[1]);
            ShadowLooper.idleMainLooper();
            JobSteps.tap(invite, "Invite");
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            // The project made with the client opens.
            Activity project = next();
            ChatJobTest.png(project, "invite_project");
            assertNotNull(shown(project, client[0]));
            String id = "user-" + client[1];
            assertEquals(client[0], server.getAccessToken(id, null, "name"));
            assertEquals(120, server.getTimestamp(id, null, "user_type"));
            List<String> boards = server.getUserIds(id, null, "boards");
            assertEquals(1, boards.size());
            assertEquals(100, server.getTimestamp(boards.get(0), null, "type"));
            assertTrue(server.getUserIds(boards.get(0), null, "users").contains(server.getUserId()));
            project.finish();
            invite.finish();
        }

        // Contacts, opened again, lists both clients and the contact made before; each opens.
        list.finish();
        tappable(main.findViewById(ViewIds.item_contacts)).performClick();
        list = next();
        ChatJobTest.png(list, "contacts_all");
        assertNotNull(shown(list, "Filter all"));
        for (String name : new String[]{"Ann Lee", "Cara Diaz", "Dev Patel"}) {
            assertNotNull(name, shown(list, name));
        }
        for (String[] client : invited) {
            tappable((View) shown(list, client[0]).getParent()).performClick();
            Activity profile = next();
            assertEquals(ProfileDetailsActivity.class, profile.getClass());
            assertNotNull(shown(profile, client[0]));
            profile.finish();
        }

        // The Clients filter, picked on the filter screen, lists the same three.
        tappable(list.findViewById(ViewIds.filter_button)).performClick();
        Activity filter = next();
        ChatJobTest.png(filter, "contacts_filter");
        JobSteps.tap(filter, "Filter clients");
        AlertDialog which = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = which.getListView();
        choices.performItemClick(tappable(choices.getChildAt(0)), 0, choices.getItemIdAtPosition(0));
        assertEquals("All clients", ((TextView) choices.getChildAt(0)).getText().toString());
        tappable(which.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();
        JobSteps.tap(filter, "Done");
        shadowOf(list).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        ShadowLooper.idleMainLooper();
        ChatJobTest.png(list, "contacts_clients");
        assertNotNull(shown(list, "Filter clients"));
        for (String name : new String[]{"Ann Lee", "Cara Diaz", "Dev Patel"}) {
            assertNotNull(name, shown(list, name));
        }
    }
}
