package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.elmerex.rmekonnect.R;
import com.elmerex.rmekonnect.activity.MEPNotificationActivity;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import app.callback.ResultCallback;
import upload.UploadService;

/** The meeting jobs as the shell reaches them through MepClient. */
@RunWith(RobolectricTestRunner.class)
public class MeetJobsTest {
    private Application app;
    private final List<Integer> errors = new ArrayList<>();
    private int completed;

    @Before
    public void signIn() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        BridgeAuthInfo auth = new Gson().fromJson("{\"access_token\":\"asha\",\"name\":\"Asha\",\"notificationToken\":\"n\"}", BridgeAuthInfo.class);
        ActivityController<RMEKDashboardActivity> dashboard = Robolectric.buildActivity(RMEKDashboardActivity.class,
                new Intent(app, RMEKDashboardActivity.class).putExtra("bridge_auth_data", auth)).setup();
        for (int i = 0; i < 50 && dashboard.get().getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(app).clearNextStartedActivities();
    }

    /** Another member (signed in elsewhere with that token) starts an instant meet; its key. */
    private String startedBy(String token, String topic, String... invitees) {
        ApiRequest start = new ApiRequest("START_MEET");
        start.putParam("topic", topic);
        start.putParam("user_ids", List.of(invitees));
        ApiResponse response = ((UploadService) SdkManager.getSdk()).requestAs(token, start);
        return response.getData().getString("meet_key");
    }

    private ResultCallback<Void> result() {
        return new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void r) {
                completed++;
            }

            @Override
            public void onError(int code, String message) {
                errors.add(code);
            }
        };
    }

    private Activity next() {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("an activity is started", intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void joinByIdAndLeave() {
        String key = startedBy("ravi", "Standup");
        MepClient.joinMeetById(key, result());
        Intent meet = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
        assertEquals(1, completed);
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
        assertEquals(2, LiveMeetManager.getInstance().getSessionParticipants().size());

        // A second meet while this one runs is refused.
        MepClient.joinMeetById(startedBy("mira", "Review"), result());
        assertEquals(List.of(113), errors);

        LiveMeetManager.getInstance().leaveMeetSafely(null);
        ShadowLooper.idleMainLooper();
        assertFalse(LiveMeetManager.isMeetInProgress());

        // An empty id is an error, not silence.
        MepClient.joinMeetById("", result());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(113, 105), errors);
    }

    @Test
    public void notificationTapRingsAndAccepts() {
        String key = startedBy("ravi", "Design review", SdkManager.getSdk().getUserId());
        // The push of a started meet, as FCMService hands it to the notification's tap.
        Intent tap = new Intent(app, MEPNotificationActivity.class).putExtra("action_loc_key", "MIA")
                .putExtra("request", "{\"object\":{\"session\":{\"session_key\":\"" + key + "\"}}}");
        Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup();
        Activity ring = next();
        assertTrue(ring instanceof MeetRingActivity);
        assertEquals("Design review", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());

        ring.findViewById(R.id.btn_accept).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LiveMeetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
        assertTrue(ring.isFinishing());
    }

    @Test
    public void scheduledMeetTapStartsIt() {
        ApiRequest schedule = new ApiRequest("SCHEDULE_MEET");
        schedule.putParam("topic", "Planning");
        schedule.putParam("scheduled_start_time", System.currentTimeMillis() + 600_000L);
        String key = SdkManager.getSdk().startRequest(schedule, null).getData().getString("meet_session_key");
        Intent tap = new Intent(app, MEPNotificationActivity.class).putExtra("request",
                "{\"object\":{\"session\":{\"session_key\":\"" + key + "\",\"scheduled_start_time\":1}}}");
        Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(LiveMeetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
        assertTrue(LiveMeetManager.getInstance().isHost());
    }
}
