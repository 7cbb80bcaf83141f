/*
 * Runs a video-meeting integration server locally and points the SDK at it through a system
 * property. It sets the user's org to use that integration, schedules a meeting from the scheduler
 * screen, and checks the meeting filed on both servers. It then opens the meeting from the
 * Calendar tab: Join must launch the join link, and Start must launch a link that, once fetched,
 * marks the meeting started. Background work is drained with repeated short sleeps and main-looper
 * idles, because results are posted back from other threads.
 */
package com.belrazo.mepsdk.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.Map;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import integrationserver.ZoomIntegrationServer;
import rpc.BinderService;
import upload.UploadService;

/** Scheduling a meeting of the org's video-meeting integration, served on this machine, and starting it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomMeetingJobTest {
    /**
     * Created inside the test and stopped in stop, which runs after it.
     */
    private ZoomIntegrationServer server;

    @After
    public void stop() {
        server.stop();
        // Cleared so that later tests in the same JVM do not reach a server that has already been
        // stopped.
        System.clearProperty("integration.server");
    }

    /**
     * Each round sleeps 10 ms so that background threads can post their results, then runs what
     * was posted. For example, settle(20) allows about 200 ms of background time.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void scheduleIntegrationMeetingAndStartItFromTheCalendar() throws Exception {
        server = new ZoomIntegrationServer(0);
        System.setProperty("integration.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        // The user's org (its admin's call) runs its meetings on the integration, and shows its
        // members the main window rather than the client dashboard.
        UploadService store = (UploadService) SdkManager.getSdk();
        ApiRequest me = new ApiRequest("GET_ORG_ID");
        ApiRequest org = new ApiRequest("UPDATE_GROUP");
        // The org id is read as asha, and the UPDATE_GROUP request targets that org object. Its
        // group_tags select the integration as the session service.
        org.setObjectId(store.requestAs("asha", me).getData().getString("org_id"));
        org.putParam("group_tags", "{\"Session_Service_Type\":\"SERVICE_ZOOM\"}");
        store.requestAs("asha", org);
        JobSteps.hideClientDashboard();
        Activity home = JobSteps.signIn("asha");
        // Drops the activities started during sign-in, so the next started activity read below is
        // the one the scheduler asked for.
        shadowOf(app).clearNextStartedActivities();

        // Today: the scheduler starts it at the next half hour, so it may be started now.
        Navigator.navigateToMeetSchedulerAtTime(home, System.currentTimeMillis());
        settle(20);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the scheduler screen is built here from
        // the recorded intent.
        Activity scheduler = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        settle(10);
        ((EditText) JobSteps.tappable(scheduler.findViewById(ViewIds.et_meet_name))).setText("Vendor sync");
        JobSteps.tappable(scheduler.findViewById(ViewIds.btn_done)).performClick();
        settle(20);

        Map<String, JsonObject> meetings = server.meetings();
        // Exactly one meeting must reach the integration, keyed by its room id, with the name
        // typed on the scheduler screen as its topic.
        assertEquals(1, meetings.size());
        String roomId = meetings.keySet().iterator().next();
        assertEquals("Vendor sync", meetings.get(roomId).get("topic").getAsString());
        // The meet filed on the server carries the integration's meeting.
        BinderService sdk = SdkManager.getSdk();
        // The user's first meet on the SDK's server, which must carry the integration's room id
        // and a start link and join link to the same address.
        String meet = sdk.getUserIds(sdk.getUserId(), null, "meets").get(0);
        assertEquals(roomId, sdk.getAccessToken(meet, null, "vendor_meet_id"));
        assertEquals(server.url() + "/j/" + roomId, sdk.getAccessToken(meet, null, "vendor_start_meet_url"));
        assertEquals(server.url() + "/j/" + roomId, sdk.getAccessToken(meet, null, "vendor_join_meet_url"));

        // A made-up browser is registered for browsable http VIEW intents, so the join and start
        // links have an activity to resolve to.
        ComponentName browser = new ComponentName("browser.invalid", "browser.invalid.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The main window's Calendar tab lists it; its row's Join opens the integration's join
        // link in the device's browser. The row opens its details, whose Start opens the start
        // link there, which starts the meeting.
        MepClient.showMepWindow(home);
        Activity main = JobSteps.next();
        JobSteps.tap(main, "Calendar");
        // Polls up to 100 times, about 20 ms each, until the calendar shows the meeting. That
        // gives it roughly two seconds to load.
        for (int i = 0; i < 100 && JobSteps.shown(main, "Vendor sync") == null; i++) {
            settle(2);
        }
        ChatJobTest.png(main, "zoom-calendar");
        View row = JobSteps.shown(main, "Vendor sync");
        // Climbs from the matched text to its enclosing meet_item row, whose own meet_action
        // button is the Join.
        while (row.getId() != ViewIds.meet_item) {
            row = (View) row.getParent();
        }
        JobSteps.tappable(row.findViewById(ViewIds.meet_action)).performClick();
        settle(10);
        Intent join = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals(server.url() + "/j/" + roomId, join.getDataString());
        JobSteps.tap(main, "Vendor sync");
        Activity details = JobSteps.next();
        settle(10);
        ChatJobTest.png(details, "zoom-details");
        JobSteps.tappable(details.findViewById(ViewIds.btn_primary)).performClick();
        settle(10);
        Intent link = shadowOf(app).getNextStartedActivity();
        // Skips any other activities started by the tap until a VIEW intent, or none at all, is
        // found.
        while (link != null && !Intent.ACTION_VIEW.equals(link.getAction())) {
            link = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the start link opens", link);
        // Fetching the start link is what the browser would do. The server answers it by setting
        // the meeting's status to started.
        new URL(link.getDataString()).openStream().close();
        assertEquals("started", server.meetings().get(roomId).get("status").getAsString());
    }
}
