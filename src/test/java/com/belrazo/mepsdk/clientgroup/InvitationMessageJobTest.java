package com.belrazo.mepsdk.clientgroup;

import static com.belrazo.mepsdk.JobSteps.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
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
        Activity profile = JobSteps.openProfileDetails();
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
