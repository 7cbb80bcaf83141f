package com.belrazo.mepsdk.clientgroup;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The invitation (welcome) message job from the start: from their profile, reached through the
 * main window's settings tab, the user writes the message their invitations carry and saves it;
 * the server keeps it among the user's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationMessageJobTest {

    @Test
    public void writtenMessageIsKept() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        // The org's admin hides the client dashboard, so the main window is the tabbed one.
        ApiRequest update = new ApiRequest("UPDATE_GROUP");
        update.setObjectId(server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id"));
        update.addParam("group_caps", "{\"hide_client_dashboard\":true}");
        assertTrue(server.requestAs("admin", update).isSuccess());
        Activity dashboard = signIn();

        MepClient.showMepWindow(dashboard);
        Activity main = next();
        ViewPager pager = main.findViewById(ViewIds.main_view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(ViewIds.profile_details).performClick();
        Activity profile = next();
        profile.findViewById(ViewIds.notification_item).performClick();
        Activity editor = next();
        ((EditText) editor.findViewById(ViewIds.invitation_message_input)).setText("Welcome to our team");
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) editor.findViewById(ViewIds.invitation_toolbar)).getMenu().findItem(ViewIds.menu_save).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String saved = null;
        for (String id : server.getUserIds(server.getUserId(), "", "tags")) {
            if ("invitation_message".equals(server.getAccessToken(server.getUserId(), id, "key"))) {
                saved = server.getAccessToken(server.getUserId(), id, "value");
            }
        }
        assertEquals("Welcome to our team", saved);
    }
}
