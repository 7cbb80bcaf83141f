/*
 * Runs the availability flow under Robolectric. The profile's meet request row opens the
 * availability screen, and the time zone row launches a picker for a result. The picker is built
 * by hand from the launched intent so that its row tap and result can be fed back. After Save the
 * screen must finish, and the server's busy_time entry must be JSON naming the picked zone with at
 * least one weekday.
 */
package com.belrazo.mepsdk.profile.meetrequest;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.SdkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
import upload.UploadService;

/**
 * The availability job from the start: from their profile, reached through the main window's
 * settings tab, the user opens their meeting availability (office hours), picks another time zone
 * and saves; the server keeps the hours with that zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AvailabilityJobTest {

    @Test
    public void pickedTimeZoneIsSaved() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity profile = JobSteps.openProfileDetails();
        tappable(profile.findViewById(ViewIds.meet_request_item)).performClick();
        Activity availability = next();
        assertEquals(MeetRequestAvailabilityActivity.class, availability.getClass());

        tappable(availability.findViewById(ViewIds.layout_timezone)).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(availability).getNextStartedActivityForResult();
        // The picker's class is read from the launched intent's component and loaded by name, then
        // taken through create, start and resume with that intent.
        Activity zones = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(pick.intent.getComponent().getClassName()).asSubclass(Activity.class), pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tappable((View) shown(zones, "Pacific - Midway").getParent()).performClick();
        assertTrue(zones.isFinishing());
        // Results are not routed between hand-built activities, so the picker's result code and
        // data are delivered to the availability screen against the original request intent.
        shadowOf(availability).receiveResult(pick.intent, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(availability, "Pacific - Midway") != null);
        // The week reads as a list: no day switch, which only the week editor binds.
        assertFalse(availability.findViewById(ViewIds.switch_view).isShown());

        tappable(((Toolbar) availability.findViewById(ViewIds.toolbar)).getMenu().findItem(ViewIds.menu_save).getActionView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(availability.isFinishing());
        JSONObject saved = new JSONObject(server.getAccessToken(server.getUserId(), null, "busy_time"));
        // The label "Pacific - Midway" picked on screen is stored as the zone id "Pacific/Midway".
        assertEquals("Pacific/Midway", saved.getString("timezone"));
        assertTrue(saved.getJSONArray("weekdays").length() > 0);
    }
}
