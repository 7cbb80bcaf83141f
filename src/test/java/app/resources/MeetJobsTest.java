/*
 * Exercises the meeting jobs end to end through the shell's MepClient calls and the screens they
 * open. Other members ("ravi", "mira") act through UploadService.requestAs under their own tokens,
 * while the signed-in user "asha" acts through the UI or MepClient. After each step the main
 * looper is pumped, and next() builds whichever activity was started for real so its views can be
 * tapped and measured. Outcomes of MepClient calls collect in the shared completed count and
 * errors list through result(). Set-up signs in and prepares the process-wide pieces, and
 * tear-down leaves any meeting and resets Glide, since both outlive a single test.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.PageViewFragment;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.elmerex.rmekonnect.R;
import com.elmerex.rmekonnect.activity.MEPNotificationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.binder.ui.notification.MXRemoteNotificationActivity;
import app.call3.CallActivity;
import app.binder.support.InteractorFactory;
import app.callback.ResultCallback;
import app.callstate.CallStatus;
import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.mepsdk.alerts.Navigator;
import upload.UploadService;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;

/** The meeting jobs as the shell reaches them through MepClient. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetJobsTest {
    private Application app;
    /**
     * Error codes are kept in arrival order so a test can compare the whole sequence, e.g. [113,
     * 105].
     */
    private final List<Integer> errors = new ArrayList<>();
    /**
     * This counts successful outcomes from result() callbacks and from the start callback in the
     * instant-meet case.
     */
    private int completed;

    @Before
    public void signIn() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers (WorkManager's start-up) at process start.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // The device plays the ringtones the call screens load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // "asha" is the signed-in user throughout; every other token stands for another member.
        JobSteps.signIn("asha");
        // Any activity queued during sign-in is cleared, so next() only sees what a test itself
        // starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void leave() {
        // The meeting client is one per process; the next test's process starts with none.
        LiveMeetManager.getInstance().leaveMeetSafely(null);
        ShadowLooper.idleMainLooper();
        // So is the image loader: a load still running when a test ends would redraw its views in the next.
        com.bumptech.glide.Glide.tearDown();
    }

    /** Another member (signed in elsewhere with that token) starts an instant meet; its key. */
    private String startedBy(String token, String topic, String... invitees) {
        // START_MEET is sent under the other member's token, with the invitees as user_ids. With
        // no invitees, List.of() sends an empty list. The meet_key from the response is the key
        // the user joins by.
        ApiRequest start = new ApiRequest("START_MEET");
        start.putParam("topic", topic);
        start.putParam("user_ids", List.of(invitees));
        // requestAs lives on UploadService, so the SDK instance is cast to reach it.
        ApiResponse response = ((UploadService) SdkManager.getSdk()).requestAs(token, start);
        return response.getData().getString("meet_key");
    }

    /**
     * Each call gets a fresh callback, but all of them write into this instance's shared completed
     * count and errors list.
     */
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

    /**
     * The looper is idled first so pending startActivity calls are recorded. The oldest started
     * intent is taken, its class is loaded by name, and the activity is built through setup() so
     * its views are laid out. The check fails if nothing was started.
     */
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
        // No invitees are passed; joining by key still works.
        String key = startedBy("ravi", "Standup");
        MepClient.joinMeetById(key, result());
        Activity meet = next();
        assertTrue(meet instanceof LiveMeetActivity);
        assertFalse(meet.isFinishing());
        assertEquals(1, completed);
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
        // The two participants are ravi, who started the meet, and the user.
        assertEquals(2, LiveMeetManager.getInstance().getSessionParticipants().size());

        // A second meet while this one runs is refused.
        MepClient.joinMeetById(startedBy("mira", "Review"), result());
        // Joining a second meet while one is in progress fails with code 113, and completed stays
        // at 1.
        assertEquals(List.of(113), errors);

        // The screen's leave control offers leave (no end: another member hosts).
        PopupMenu exits = exitOptions(meet);
        // Only one exit is offered because ravi hosts this meet.
        assertEquals(1, exits.getMenu().size());
        choose(exits, "Leave");
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue(meet.isFinishing());

        // An empty id is an error, not silence.
        MepClient.joinMeetById("", result());
        ShadowLooper.idleMainLooper();
        // The empty id's error, code 105, is added after the earlier 113 once the looper has
        // idled.
        assertEquals(List.of(113, 105), errors);
    }

    @Test
    public void joinAnswersACallbackByAnyOfItsNames() {
        // A callback takes each outcome under one of its names, here onResult and onFailed.
        ResultCallback<Void> named = new ResultCallback<Void>() {
            @Override
            public void onResult(Void r) {
                completed++;
            }

            @Override
            public void onFailed(int code, String message) {
                errors.add(code);
            }
        };
        MepClient.joinMeetById(startedBy("ravi", "Standup"), named);
        next();
        // The success came through onResult.
        assertEquals(1, completed);
        MepClient.joinMeetById(startedBy("mira", "Review"), named);
        // The refusal came through onFailed.
        assertEquals(List.of(113), errors);
    }

    /** The meet screen's leave control shows its menu of ways out. */
    private static PopupMenu exitOptions(Activity meet) {
        // Clicking the leave control shows a popup, and ShadowPopupMenu returns the most recently
        // shown one.
        JobSteps.tappable(meet.findViewById(ViewIds.leave_button)).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Titles are CharSequences, so they are matched with contentEquals. The popup's click listener
     * is invoked directly through its shadow, and the looper is idled so the chosen action
     * completes. The check fails if no item has that title.
     */
    private static void choose(PopupMenu menu, String title) {
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    @Test
    public void meetChatSendsAndShows() throws Exception {
        MepClient.joinMeetById(startedBy("ravi", "Standup"), result());
        Activity meet = next();
        ShadowLooper.idleMainLooper();
        // ravi posts into the meet's binder, so its board id is taken from the live meet.
        String board = LiveMeetManager.getInstance().getUserBinder().getBoardId();
        // The meet screen's chat control opens the meeting's chat panel.
        JobSteps.tappable(meet.findViewById(ViewIds.btn_chat)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(meet.findViewById(ViewIds.chat_container).isShown());
        TextView input = meet.findViewById(ViewIds.chat_input);
        // Two messages each way: the user's typed and sent, ravi's from his client. Each shows as
        // it comes, whole on one line, under its sender's name, the user's own on the right.
        String[][] messages = {{"asha", "Hello team"}, {"ravi", "Hi Asha, welcome"}, {"asha", "Agenda: budget"}, {"ravi", "Budget first then"}};
        // The user's messages are typed and sent with the send button, and ravi's are posted
        // server-side under his token. Each is checked right after it arrives.
        for (String[] message : messages) {
            if (message[0].equals("asha")) {
                input.setText(message[1]);
                JobSteps.tappable(meet.findViewById(ViewIds.chat_send)).performClick();
            } else {
                assertTrue(ChatJobTest.postAs("ravi", board, message[1]).isSuccess());
            }
            ShadowLooper.idleMainLooper();
            // JobSteps.shown finds the view showing this exact text.
            TextView text = (TextView) JobSteps.shown(meet, message[1]);
            assertNotNull(message[1], text);
            assertEquals(message[1], 1, text.getLineCount());
            View row = text;
            // findViewById searches a view and its descendants, so this climbs from the message
            // text to the first ancestor whose subtree holds a chat_time header. That ancestor is
            // the message's row.
            while (row.findViewById(ViewIds.chat_time) == null) {
                row = (View) row.getParent();
            }
            String header = ((TextView) row.findViewById(ViewIds.chat_time)).getText().toString();
            int[] at = new int[2];
            text.getLocationInWindow(at);
            boolean mine = message[0].equals("asha");
            // Headers of ravi's messages start with "ravi, "; the user's own must not.
            assertEquals(header, mine, !header.startsWith("ravi, "));
            // A message counts as on the right when its horizontal centre passes half the window
            // width. For example, x 200 with width 100 gives a centre of 250, which is past 180 in
            // a 360-pixel-wide window, so the message is the user's.
            assertEquals(message[1], mine, at[0] + text.getWidth() / 2 > meet.getWindow().getDecorView().getWidth() / 2);
        }
        // Sending clears the input field.
        assertEquals("", input.getText().toString());
        ChatJobTest.png(meet, "meet-chat");
    }

    @Test
    public void sharedPageShows() throws Exception {
        // The host puts a slide in the meet; this user joins, and the host shares its page.
        UploadService store = (UploadService) SdkManager.getSdk();
        ApiRequest start = new ApiRequest("START_MEET");
        start.putParam("topic", "Review");
        ResponseData meet = store.requestAs("ravi", start).getData();
        String board = meet.getString("board_id");
        // GET_UPLOAD_FEED_ID reserves a file id on the board, and the upload below must name that
        // id.
        ApiRequest reserve = new ApiRequest("GET_UPLOAD_FEED_ID");
        reserve.setObjectId(board);
        String fileId = store.requestAs("ravi", reserve).getData().getString("upload_file_id");
        File slide = File.createTempFile("slide", ".png");
        try (FileOutputStream out = new FileOutputStream(slide)) {
            // A 64×48 bitmap is encoded as a real PNG file; native graphics mode is what makes the
            // encoding work. PNG is lossless, so the quality argument has no effect.
            Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ApiRequest upload = new ApiRequest("UPLOAD_ORIGINAL_FILE");
        upload.setObjectId(board);
        upload.putParam("upload_file_id", fileId);
        upload.putParam("path", slide.getPath());
        store.requestAs("ravi", upload);
        MepClient.joinMeetById(meet.getString("meet_key"), result());
        FragmentActivity screen = (FragmentActivity) next();
        ShadowLooper.idleMainLooper();

        ApiRequest share = new ApiRequest("SWITCH_PAGE");
        share.setObjectId(board);
        // The page to share is named by the access token the store returns for the uploaded file's
        // "first_page".
        share.putParam("page_id", store.getAccessToken(board, fileId, "first_page"));
        store.requestAs("ravi", share);
        ShadowLooper.idleMainLooper();

        // The meet screen shows the shared page: its page view holds the share's pager, paging the slide.
        Fragment meetScreen = screen.getSupportFragmentManager().findFragmentById(ViewIds.meetContainer);
        Fragment page = meetScreen.getChildFragmentManager().findFragmentById(ViewIds.meet_share_container);
        assertTrue(page instanceof PageViewFragment);
        assertTrue(page.getView().isShown());
        Fragment pages = page.getChildFragmentManager().findFragmentById(ViewIds.fragment_container);
        // There is exactly one page, from the one uploaded slide.
        assertEquals(1, ((ViewPager) pages.getView().findViewById(ViewIds.binderPager)).getAdapter().getCount());

        ApiRequest stop = new ApiRequest("STOP_PAGE_SHARING");
        stop.setObjectId(board);
        store.requestAs("ravi", stop);
        ShadowLooper.idleMainLooper();
        // Stopping the share removes the page view from the share container.
        assertNull(meetScreen.getChildFragmentManager().findFragmentById(ViewIds.meet_share_container));
    }

    @Test
    public void notificationTapRingsAndAccepts() throws Exception {
        // The user's own id is invited so that the meet rings them.
        String key = startedBy("ravi", "Design review", SdkManager.getSdk().getUserId());
        // The push of a started meet, as FCMService hands it to the notification's tap.
        Intent tap = new Intent(app, MEPNotificationActivity.class).putExtra("action_loc_key", "MIA")
                .putExtra("request", "{\"object\":{\"session\":{\"session_key\":\"" + key + "\"}}}");
        // The notification activity is built only so it handles the push; the ring screen it
        // starts is then picked up by next().
        Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup();
        Activity ring = next();
        assertTrue(ring instanceof MeetRingActivity);
        // For a plain meet, the ring screen shows the meet's topic in the caller-name field.
        assertEquals("Design review", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());

        acceptStaysInMeet(ring, key);
        assertTrue(ring.isFinishing());
    }

    @Test
    public void declineEndsTheRing() throws Exception {
        String key = startedBy("ravi", "Design review", SdkManager.getSdk().getUserId());
        // This opens the ring screen directly by key, without a push.
        MepClient.showMeetRinger(key, result());
        Activity ring = next();
        assertTrue(ring instanceof MeetRingActivity);
        ChatJobTest.png(ring, "meet-ring");
        // The ring screen's buttons read their words: Decline declines.
        JobSteps.tap(ring, "Decline");
        assertTrue(ring.isFinishing());
        // Declining joins no meet.
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    /** Another member calls this user: a call-flagged meet that invites them rings them; its key. */
    private String callFrom(String token) {
        UploadService store = (UploadService) SdkManager.getSdk();
        ApiRequest start = new ApiRequest("START_MEET");
        start.putParam("topic", "Call");
        start.putParam("tags", List.of(Map.of("key", "API_MXCallFlag", "value", "true")));
        ResponseData call = store.requestAs(token, start).getData();
        ApiRequest invite = new ApiRequest("MEET_INVITE_IN_MEET");
        invite.setObjectId(call.getString("board_id"));
        invite.putParam("user_ids", List.of(SdkManager.getSdk().getUserId()));
        store.requestAs(token, invite);
        return call.getString("meet_key");
    }

    @Test
    public void callsRingDeclineOneJoinTheOther() throws Exception {
        // Two calls from different members ring the user at the same time.
        String first = callFrom("ravi");
        String second = callFrom("mira");
        MepClient.showMeetRinger(first, result());
        Activity ring = next();
        // For a call, the caller-name field shows the caller rather than the topic "Call".
        assertEquals("ravi", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());
        JobSteps.tappable(ring.findViewById(R.id.btn_decline)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ring.isFinishing());
        // The declined call's log shows it declined.
        assertEquals(CallStatus.DECLINED, callLogs().get(first));

        MepClient.showMeetRinger(second, result());
        ring = next();
        // Accepting the second call also checks that the live meet is that call's key.
        Activity call = acceptStaysInMeet(ring, second);
        // While the user is in the accepted call, its log shows it connected.
        assertEquals(CallStatus.CONNECTED, callLogs().get(second));
        ChatJobTest.png(call, "meet-call");
        // The caller hangs up: the call's screen closes, and its log shows it ended.
        ApiRequest end = new ApiRequest("END_MEET");
        end.putParam("meet_key", second);
        ((UploadService) SdkManager.getSdk()).requestAs("mira", end);
        ShadowLooper.idleMainLooper();
        assertTrue(call.isFinishing());
        assertEquals(CallStatus.ENDED, callLogs().get(second));
    }

    /** The status of each of the user's call logs, by its meet's key. */
    private static Map<String, CallStatus> callLogs() {
        Map<String, CallStatus> logs = new java.util.HashMap<>();
        InteractorFactory.getInstance().getUserInteractor().subscribeCallLogs(new Callback<List<CallLog>>() {
            @Override
            public void onSuccess(List<CallLog> result) {
                for (CallLog log : result) {
                    logs.put(log.getSessionKey(), CallStatus.fromValue(log.getStatus()));
                }
            }
        });
        return logs;
    }

    @Test
    public void scheduledMeetTapStartsIt() {
        ApiRequest schedule = new ApiRequest("SCHEDULE_MEET");
        schedule.putParam("topic", "Planning");
        // The meet is scheduled 600,000 ms (ten minutes) ahead.
        schedule.putParam("scheduled_start_time", System.currentTimeMillis() + 600_000L);
        // Scheduled through the user's own session, the meet is owned by the user, which is why
        // its tap makes them host.
        String key = SdkManager.getSdk().startRequest(schedule, null).getData().getString("meet_session_key");
        Intent tap = new Intent(app, MEPNotificationActivity.class).putExtra("request",
                "{\"object\":{\"session\":{\"session_key\":\"" + key + "\",\"scheduled_start_time\":1}}}");
        Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(LiveMeetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
        assertTrue(LiveMeetManager.getInstance().isHost());
    }

    @Test
    public void ownerStartsScheduledMeetAndHostsIt() throws Exception {
        ApiRequest schedule = new ApiRequest("SCHEDULE_MEET");
        schedule.putParam("topic", "Planning");
        schedule.putParam("scheduled_start_time", System.currentTimeMillis() + 600_000L);
        // The end is 4,200,000 ms from now, 3,600,000 ms (an hour) after the start.
        schedule.putParam("scheduled_end_time", System.currentTimeMillis() + 4_200_000L);
        SdkManager.getSdk().startRequest(schedule, null);
        // The main window's Calendar tab lists it; the owner's row offers Start.
        JobSteps.hideClientDashboard();
        // Signing in again hands the session to showMepWindow, which opens the main window that
        // JobSteps.next() builds.
        MepClient.showMepWindow(JobSteps.signIn("asha"));
        Activity main = JobSteps.next();
        JobSteps.tap(main, "Calendar");
        // The loop polls up to 100 rounds of 10 ms (about a second) until the Calendar tab shows
        // the Planning row.
        for (int i = 0; i < 100 && JobSteps.shown(main, "Planning") == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ChatJobTest.png(main, "meet-calendar");
        View row = JobSteps.shown(main, "Planning");
        // The walk climbs from the topic text to its meet_item row, which holds that row's action
        // button.
        while (row.getId() != ViewIds.meet_item) {
            row = (View) row.getParent();
        }
        assertEquals("Start", ((TextView) JobSteps.tappable(row.findViewById(ViewIds.meet_action))).getText().toString());
        // Its details' Start meet starts it: the owner hosts it, with End for all.
        JobSteps.tap(main, "Planning");
        // Peeking keeps the intent queued for JobSteps.next(), and the same intent is needed later
        // to route the details' result back.
        Intent opened = shadowOf(app).peekNextStartedActivity();
        Activity details = JobSteps.next();
        ChatJobTest.png(details, "meet-details");
        // The details close with the meet to start, which the calendar starts (Android hands it the result).
        JobSteps.tap(details, "Start meet");
        assertTrue(details.isFinishing());
        // Robolectric does not deliver activity results on its own, so the details' result code
        // and intent are handed to the main window as the answer to that start.
        shadowOf(main).receiveResult(opened, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        Activity meet = next();
        assertTrue(meet instanceof LiveMeetActivity);
        ShadowLooper.idleMainLooper();
        assertTrue(LiveMeetManager.getInstance().isHost());
        ChatJobTest.png(meet, "meet-host");
        choose(exitOptions(meet), "End for all");
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    @Test
    public void instantMeetMuteAndEnd() throws Exception {
        // A meet started through the user's own manager makes the user its host; onStartSuccess
        // adds to completed.
        LiveMeetManager.getInstance().startMeetSimple("Huddle", null, new LiveMeetManager.StartCallback() {
            @Override
            public void onStartSuccess(String meetId) {
                completed++;
            }
        });
        Navigator.openLiveMeet();
        Activity meet = next();
        assertTrue(meet instanceof LiveMeetActivity);
        assertTrue(LiveMeetManager.getInstance().isHost());
        String key = LiveMeetManager.getInstance().getMeetId();
        // Two members join after the meet started: each gets one tile on the meet screen.
        ApiRequest join = new ApiRequest("JOIN_MEET");
        join.putParam("meet_key", key);
        for (String member : new String[]{"ravi", "mira"}) {
            ((UploadService) SdkManager.getSdk()).requestAs(member, join);
            ShadowLooper.idleMainLooper();
        }
        List<MeetParticipant2> participants = LiveMeetManager.getInstance().getSessionParticipants();
        // The three participants are the user and the two members who joined.
        assertEquals(3, participants.size());
        // Each name must appear on exactly one text with a non-zero height, which excludes texts
        // that are present but not laid out. The user's own tile reads "asha (me)".
        for (String name : new String[]{"asha (me)", "ravi", "mira"}) {
            List<View> tiles = new ArrayList<>();
            for (TextView text : JobSteps.texts(meet.getWindow().getDecorView(), new ArrayList<>())) {
                if (name.contentEquals(text.getText()) && text.getHeight() > 0) {
                    tiles.add(text);
                }
            }
            assertEquals(name, 1, tiles.size());
        }
        ChatJobTest.png(meet, "meet-tiles");
        // The screen's controls keep their words whole.
        for (int control : new int[]{ViewIds.btn_participants, ViewIds.mute_button, ViewIds.btn_chat, ViewIds.leave_button}) {
            TextView text = (TextView) JobSteps.tappable(meet.findViewById(control));
            assertEquals(text.getText().toString(), 1, text.getLineCount());
        }

        // After muteAll, is_voip_muted on the meet's board is set for every participant except the
        // host.
        LiveMeetManager.getInstance().muteAll(null);
        for (MeetParticipant2 participant : participants) {
            assertEquals(!participant.isHost(), SdkManager.getSdk().validate(LiveMeetManager.getInstance().getUserBinder().getBoardId(),
                    participant.getRosterId(), "is_voip_muted"));
        }
        // The user lets the meet use the microphone (it joins audio), then mutes with the screen's control.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The grant is delivered to the screen as a permission result; 0 is
        // PackageManager.PERMISSION_GRANTED.
        meet.onRequestPermissionsResult(8225, new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{0});
        ShadowLooper.idleMainLooper();
        TextView mute = meet.findViewById(ViewIds.mute_button);
        // Audio starts unmuted once the microphone is granted.
        assertFalse(LiveMeetManager.getInstance().getMyRoster().isAudioMuted());
        JobSteps.tappable(mute).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LiveMeetManager.getInstance().getMyRoster().isAudioMuted());
        // The mute control's label flips to offer the opposite action.
        assertEquals("Unmute", mute.getText().toString());

        // The host ends the meet for all through the leave control.
        choose(exitOptions(meet), "End for all");
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue(meet.isFinishing());
        // The ended call is in the user's call logs.
        List<String> logs = new ArrayList<>();
        InteractorFactory.getInstance().getUserInteractor().subscribeCallLogs(new Callback<List<CallLog>>() {
            @Override
            public void onSuccess(List<CallLog> result) {
                for (CallLog log : result) {
                    logs.add(log.getSessionKey() + " " + CallStatus.fromValue(log.getStatus()));
                }
            }
        });
        // Exactly one log exists, the meet just ended, with status ENDED.
        assertEquals(List.of(key + " ENDED"), logs);
    }

    @Test
    public void waitingRoomLetsInWhomTheHostApproves() {
        ApiRequest start = new ApiRequest("START_MEET");
        start.putParam("topic", "Office hours");
        // With the waiting room enabled, joining first lands in WaitingRoomActivity rather than
        // the meet.
        start.putParam("enable_waiting_room", true);
        UploadService store = (UploadService) SdkManager.getSdk();
        ResponseData meet = store.requestAs("ravi", start).getData();
        MepClient.joinMeetById(meet.getString("meet_key"), result());
        assertTrue(next() instanceof WaitingRoomActivity);

        ApiRequest approve = new ApiRequest("UPDATE_WAITING_USER");
        approve.setObjectId(meet.getString("board_id"));
        // The host's update covers every user id on the board's waiting_users list, so the user is
        // included.
        approve.putParam("waiting_users", store.getUserIds(meet.getString("board_id"), null, "waiting_users"));
        approve.putParam("waiting_user_status", 20);
        store.requestAs("ravi", approve);
        // The waiting room asks again every two seconds.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // After the host's update, the waiting room's next check moves the user into the live
        // meet.
        assertTrue(next() instanceof LiveMeetActivity);
        assertEquals(meet.getString("meet_key"), LiveMeetManager.getInstance().getMeetId());
    }

    @Test
    public void callPushShowsTheCallFromItsLog() {
        // Another member calls this user: a call-flagged meet that invites them rings them.
        UploadService store = (UploadService) SdkManager.getSdk();
        ApiRequest start = new ApiRequest("START_MEET");
        start.putParam("topic", "Call");
        start.putParam("tags", List.of(Map.of("key", "API_MXCallFlag", "value", "true")));
        String board = store.requestAs("ravi", start).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("MEET_INVITE_IN_MEET");
        invite.setObjectId(board);
        invite.putParam("user_ids", List.of(SdkManager.getSdk().getUserId()));
        store.requestAs("ravi", invite);

        // The call push's tap finds the ringing call among the user's call logs.
        Robolectric.buildActivity(MXRemoteNotificationActivity.class, new Intent(app, MXRemoteNotificationActivity.class)
                .putExtra("action_loc_key", "ACA")
                .putExtra("request", "{\"object\":{\"user\":{\"call_logs\":[{\"call_id\":\"" + board + "\"}]}}}")).setup();
        Activity call = next();
        assertTrue(call instanceof CallActivity);
        // The call screen names the caller.
        assertEquals("ravi", ((TextView) call.findViewById(ViewIds.peerName)).getText().toString());

        // The caller hangs up unanswered: the call's log shows it missed.
        ApiRequest end = new ApiRequest("END_MEET");
        // Only the board id is known here, so the meet key is read as the board's
        // "meet_session_key" token.
        end.putParam("meet_key", store.getAccessToken(board, null, "meet_session_key"));
        store.requestAs("ravi", end);
        List<CallStatus> statuses = new ArrayList<>();
        InteractorFactory.getInstance().getUserInteractor().subscribeCallLogs(new Callback<List<CallLog>>() {
            @Override
            public void onSuccess(List<CallLog> result) {
                for (CallLog log : result) {
                    statuses.add(CallStatus.fromValue(log.getStatus()));
                }
            }
        });
        // The user never answered, so the single log records NO_ANSWER.
        assertEquals(List.of(CallStatus.NO_ANSWER), statuses);
    }

    /** Join on the ring screen opens the live meet of that key, which stays open; that screen. */
    private Activity acceptStaysInMeet(Activity ring, String key) throws InterruptedException {
        // The ring screen's Join button is found by its words.
        JobSteps.tap(ring, "Join");
        Activity meet = next();
        assertTrue(meet instanceof LiveMeetActivity);
        ShadowLooper.idleMainLooper();
        assertFalse(meet.isFinishing());
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
        return meet;
    }
}
