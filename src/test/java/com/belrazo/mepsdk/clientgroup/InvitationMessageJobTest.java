package com.belrazo.mepsdk.clientgroup;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
import upload.UploadService;

/**
 * The invitation (welcome) message job from the start: from their profile, reached through the
 * main window's settings tab, the user writes the message their invitations carry and taps Save;
 * the server keeps it among the user's tags. Reopened, the editor shows it, Save waits for a
 * change, and a second text replaces it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class InvitationMessageJobTest {

    @Test
    public void writtenMessageIsKept() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity profile = JobSteps.openProfileDetails();
        String before = "";
        for (String text : new String[]{"Welcome to our team", "Glad you are here"}) {
            tappable(profile.findViewById(ViewIds.notification_item)).performClick();
            Activity editor = next();
            EditText input = editor.findViewById(ViewIds.invitation_message_input);
            assertEquals(before, input.getText().toString());
            View save = ((Toolbar) editor.findViewById(ViewIds.invitation_toolbar)).getMenu().findItem(ViewIds.menu_save).getActionView();
            assertFalse(save.isEnabled());
            input.setText(text);
            shadowOf(Looper.getMainLooper()).idle();
            tappable(save).performClick();
            // The save goes to the server on a background task, which tells the profile's tags.
            for (int i = 0; i < 50 && !text.equals(saved(server)); i++) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(editor.isFinishing());
            assertEquals(text, saved(server));
            before = text;
        }
    }

    private static String saved(UploadService server) {
        String saved = null;
        for (String id : server.getUserIds(server.getUserId(), "", "tags")) {
            if ("invitation_message".equals(server.getAccessToken(server.getUserId(), id, "key"))) {
                saved = server.getAccessToken(server.getUserId(), id, "value");
            }
        }
        return saved;
    }
}
