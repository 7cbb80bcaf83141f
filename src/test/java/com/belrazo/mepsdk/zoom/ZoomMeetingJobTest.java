package com.belrazo.mepsdk.zoom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.alerts.Navigator;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import apimodel.ApiRequest;
import app.resources.ViewIds;
import integrationserver.ZoomIntegrationServer;
import rpc.BinderService;
import upload.UploadService;

/** Scheduling a meeting of the org's video-meeting integration, served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ZoomMeetingJobTest {
    private ZoomIntegrationServer server;

    @After
    public void stop() {
        server.stop();
        System.clearProperty("integration.server");
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void scheduleIntegrationMeeting() throws Exception {
        server = new ZoomIntegrationServer(0);
        System.setProperty("integration.server", server.url());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        // The user's org (its admin's call) runs its meetings on the integration.
        UploadService store = (UploadService) SdkManager.getSdk();
        ApiRequest me = new ApiRequest("GET_ORG_ID");
        ApiRequest org = new ApiRequest("UPDATE_GROUP");
        org.setObjectId(store.requestAs("asha", me).getData().getString("org_id"));
        org.putParam("group_tags", "{\"Session_Service_Type\":\"SERVICE_ZOOM\"}");
        store.requestAs("asha", org);

        BridgeAuthInfo auth = new Gson().fromJson("{\"access_token\":\"asha\",\"name\":\"Asha\",\"notificationToken\":\"n\"}", BridgeAuthInfo.class);
        ActivityController<RMEKDashboardActivity> home = Robolectric.buildActivity(RMEKDashboardActivity.class,
                new Intent(app, RMEKDashboardActivity.class).putExtra("bridge_auth_data", auth)).setup();
        for (int i = 0; i < 50 && home.get().getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG) == null; i++) {
            settle(2);
        }
        shadowOf(app).clearNextStartedActivities();

        Navigator.navigateToMeetSchedulerAtTime(home.get(), System.currentTimeMillis() + 86_400_000L);
        settle(20);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), intent.getComponent().getClassName());
        Activity scheduler = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        settle(10);
        ((EditText) scheduler.findViewById(ViewIds.et_meet_name)).setText("Vendor sync");
        scheduler.findViewById(ViewIds.btn_done).performClick();
        settle(20);

        Map<String, JsonObject> meetings = server.meetings();
        assertEquals(1, meetings.size());
        String roomId = meetings.keySet().iterator().next();
        assertEquals("Vendor sync", meetings.get(roomId).get("topic").getAsString());
        // The meet filed on the server carries the integration's meeting.
        BinderService sdk = SdkManager.getSdk();
        String meet = sdk.getUserIds(sdk.getUserId(), null, "meets").get(0);
        assertEquals(roomId, sdk.getAccessToken(meet, null, "vendor_meet_id"));
        assertEquals(server.url() + "/j/" + roomId, sdk.getAccessToken(meet, null, "vendor_start_meet_url"));
    }
}
