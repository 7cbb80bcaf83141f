/*
 * Under Robolectric, opens the user's profile, checks that the notification level starts on "all",
 * and taps "mentions only". It then reads the user's tags back from the in-process server, reached
 * by casting the SDK to UploadService. The stored default notification setting must be "10", and
 * the mentions radio button must still be checked.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioGroup;

import com.belrazo.binder.model.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
import upload.UploadService;

/**
 * The notification settings job from the start: on their profile, opened from the main window's
 * settings tab, the user picks "mentions only"; it shows picked and the server keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationSettingsJobTest {

    @Test
    public void mentionsOnlyIsKept() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity profile = JobSteps.openProfileDetails();
        RadioGroup levels = profile.findViewById(ViewIds.radio_group);
        assertEquals(ViewIds.radio_all, levels.getCheckedRadioButtonId());
        JobSteps.tappable(profile.findViewById(ViewIds.radio_mentions)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String tag = null;
        // Tags are listed by id and each is read by key. The value of the matching tag is kept,
        // the last one if several match; when none matches, tag stays null and the check fails.
        for (String id : server.getUserIds(server.getUserId(), "", "tags")) {
            if ("default_notification_settings".equals(server.getAccessToken(server.getUserId(), id, "key"))) {
                tag = server.getAccessToken(server.getUserId(), id, "value");
            }
        }
        assertEquals("10", tag);
        assertEquals(ViewIds.radio_mentions, levels.getCheckedRadioButtonId());
    }
}
