package com.belrazo.binder.ui.meet.participant;

import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import apimodel.ApiRequest;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The live meet's participant list: joined to a meet another member started, the meet screen's
 * participants control opens the list in the stack screen, listing both members as joined; members
 * who leave go from the list and from the meet screen's tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParticipantFragmentTest {

    @Test
    public void theMeetScreenListsItsParticipants() throws Exception {
        JobSteps.signIn("asha");
        ApiRequest start = new ApiRequest("START_MEET");
        start.putParam("topic", "Standup");
        UploadService store = (UploadService) SdkManager.getSdk();
        String key = store.requestAs("ravi", start).getData().getString("meet_key");
        FragmentActivity meet = meet(key);
        FragmentActivity stack = participants(meet);
        // On screen both are listed under Joined, with their roles and no buttons.
        ChatJobTest.png(stack, "meet-participants");
        assertEquals(List.of("Joined", "asha (me)", "asha@users.invalid", "ravi", "Host"), shownRows(stack));

        // mira joins; then ravi and mira leave from their clients, one after the other: each one's
        // row and tile goes as they leave.
        ApiRequest join = new ApiRequest("JOIN_MEET");
        join.putParam("meet_key", key);
        store.requestAs("mira", join);
        ApiRequest leave = new ApiRequest("LEAVE_MEET");
        leave.putParam("meet_key", key);
        store.requestAs("ravi", leave);
        List<String> left = shownRows(stack);
        ChatJobTest.png(stack, "meet-participant-left");
        assertEquals(List.of("Joined", "asha (me)", "asha@users.invalid", "mira", "mira@users.invalid"), left);
        // The toolbar's back arrow closes the list onto the meet screen.
        androidx.appcompat.widget.Toolbar bar = stack.findViewById(ViewIds.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton && ((android.widget.ImageButton) bar.getChildAt(i)).getDrawable() == bar.getNavigationIcon()) {
                JobSteps.tappable(bar.getChildAt(i)).performClick();
            }
        }
        assertTrue(stack.isFinishing());
        List<String> two = tiles(meet);
        ChatJobTest.png(meet, "meet-member-left");
        assertEquals(List.of("asha (me)", "Participant", "mira", "Participant"), two);
        store.requestAs("mira", leave);
        List<String> alone = tiles(meet);
        ChatJobTest.png(meet, "meet-members-left");
        assertEquals(List.of("asha (me)", "Participant"), alone);
        stack = participants(meet);
        List<String> one = shownRows(stack);
        ChatJobTest.png(stack, "meet-participants-left");
        assertEquals(List.of("Joined", "asha (me)", "asha@users.invalid"), one);
    }

    /** The texts of the meet screen's participant tiles, drawn and not empty, in order. */
    private static List<String> tiles(FragmentActivity meet) {
        ShadowLooper.idleMainLooper();
        List<String> shown = new ArrayList<>();
        for (TextView text : JobSteps.texts(meet.findViewById(android.R.id.list), new ArrayList<>())) {
            if (text.getHeight() > 0 && text.length() > 0) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void invitedMembersAreListedAndTheHostMayInvite() throws Exception {
        JobSteps.signIn("asha");
        // ravi and mira are the user's contacts, invited to the meet the user schedules.
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.attach(SdkManager.getSdk(), null);
        for (String who : new String[]{"ravi", "mira"}) {
            ((UploadService) SdkManager.getSdk()).requestAs(who, new ApiRequest("UPDATE_ME"));
            contacts.loadMembers("user-" + who, null);
        }
        FragmentActivity stack = participants(scheduled(false));
        // The host's Invite opens the contacts picker: the host picks ravi and mira and taps Done.
        JobSteps.tap(stack, "Meet invite");
        android.app.Activity picker = JobSteps.next();
        assertTrue(picker instanceof com.belrazo.mepsdk.invitation.InviteActivity);
        JobSteps.tap(picker, "ravi");
        JobSteps.tap(picker, "mira");
        ChatJobTest.png(picker, "meet-invite-picker");
        JobSteps.tappable(picker.findViewById(ViewIds.btn_submit)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());
        // Both are invited on the server and listed under Invited.
        UploadService store = (UploadService) SdkManager.getSdk();
        assertEquals(List.of("user-ravi", "user-mira"), store.getUserIds(LiveMeetManager.getInstance().getBinderObject().getObjectId(), null, "invitees"));
        List<String> invited = shownRows(stack);
        ChatJobTest.png(stack, "meet-invited");
        assertEquals(List.of("Joined", "asha (me)", "Host", "Invited", "mira", "mira@users.invalid", "ravi", "ravi@users.invalid"), invited);
        // ravi joins from his client: he is listed under Joined.
        ApiRequest join = new ApiRequest("JOIN_MEET");
        join.putParam("meet_key", LiveMeetManager.getInstance().getMeetId());
        store.requestAs("ravi", join);
        List<String> joined = shownRows(stack);
        ChatJobTest.png(stack, "meet-invitee-joined");
        assertEquals(List.of("Joined", "asha (me)", "Host", "ravi", "ravi@users.invalid", "Invited", "mira", "mira@users.invalid"), joined);
    }

    @Test
    public void theHostAdmitsOneWaitingAndRemovesAnother() throws Exception {
        JobSteps.signIn("asha");
        FragmentActivity stack = participants(scheduled(true));
        // ravi and mira, who aren't invited, ask to come in from their clients (the join's waiting room route).
        UploadService store = (UploadService) SdkManager.getSdk();
        ApiRequest join = new ApiRequest("JOIN_MEET");
        join.putParam("meet_key", LiveMeetManager.getInstance().getMeetId());
        for (String who : new String[]{"ravi", "mira"}) {
            ApiRequest wait = new ApiRequest("CREATE_WAITING_USER");
            wait.setObjectId(LiveMeetManager.getInstance().getBinderObject().getObjectId());
            wait.putParam("name", who);
            wait.putParam("email", who + "@users.invalid");
            store.requestAs(who, wait);
            assertEquals(403, store.requestAs(who, join).getErrorCode());
        }
        List<String> pending = shownRows(stack);
        ChatJobTest.png(stack, "meet-pending");
        assertEquals(List.of("Pending", "Show all", "mira", "mira@users.invalid", "Remove", "Admit", "ravi", "ravi@users.invalid", "Remove", "Admit", "Joined", "asha (me)", "Host"), pending);
        // Admit lets ravi in; Remove, confirmed, keeps mira out.
        JobSteps.tappable(rowButton(stack, "ravi", ViewIds.SECONDARY_ACTION)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(store.requestAs("ravi", join).isSuccess());
        JobSteps.tappable(rowButton(stack, "mira", ViewIds.PRIMARY_ACTION)).performClick();
        ShadowLooper.idleMainLooper();
        JobSteps.tappable(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(403, store.requestAs("mira", join).getErrorCode());
        List<String> admitted = shownRows(stack);
        ChatJobTest.png(stack, "meet-admitted");
        assertEquals(List.of("Joined", "asha (me)", "Host", "ravi", "ravi@users.invalid"), admitted);
    }

    /** The button of the participant list's row that shows the name. */
    private static View rowButton(FragmentActivity stack, String name, int button) {
        View row = JobSteps.shown(stack, name);
        while (row.findViewById(button) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(button);
    }

    @After
    public void leave() {
        // The meeting client is one per process: the next test starts with no meet in progress.
        LiveMeetManager.getInstance().leaveMeetSafely(null);
        ShadowLooper.idleMainLooper();
    }

    private static Object open(Intent intent, Class<?> expected) {
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> cls = (Class<? extends android.app.Activity>) expected;
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The user schedules a meet, which the shell then joins (MepClient.joinMeetById); its key. */
    private static String scheduled(boolean waitingRoom) {
        ApiRequest schedule = new ApiRequest("SCHEDULE_MEET");
        schedule.putParam("topic", "Standup");
        schedule.putParam("scheduled_start_time", System.currentTimeMillis() + 600_000L);
        schedule.putParam("enable_waiting_room", waitingRoom);
        return SdkManager.getSdk().startRequest(schedule, null).getData().getString("meet_session_key");
    }

    /** Joins the meet of the key as the shell does and opens its participants from the meet screen's control. */
    private static FragmentActivity participants(String key) {
        return participants(meet(key));
    }

    /** Joins the meet of the key as the shell does; its screen. */
    private static FragmentActivity meet(String key) {
        Application app = RuntimeEnvironment.getApplication();
        // The test host creates no manifest provider: WorkManager starts as androidx.startup would.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.elmerex.rmekonnect.androidx-startup");
        shadowOf(app).clearNextStartedActivities();
        MepClient.joinMeetById(key, null);
        ShadowLooper.idleMainLooper();
        FragmentActivity meet = (FragmentActivity) open(shadowOf(app).getNextStartedActivity(), LiveMeetActivity.class);
        ShadowLooper.idleMainLooper();
        return meet;
    }

    /** The meet screen's participants control opens the list in the stack screen. */
    private static FragmentActivity participants(FragmentActivity meet) {
        Application app = RuntimeEnvironment.getApplication();
        JobSteps.tappable(meet.findViewById(ViewIds.btn_participants)).performClick();
        FragmentActivity stack = (FragmentActivity) open(shadowOf(app).getNextStartedActivity(), MXStackActivity.class);
        ShadowLooper.idleMainLooper();
        return stack;
    }

    /** The texts the participant list shows, drawn and not empty, in order. */
    private static List<String> shownRows(FragmentActivity stack) {
        ShadowLooper.idleMainLooper();
        Fragment list = null;
        for (Fragment fragment : stack.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ParticipantFragment) {
                list = fragment;
            }
        }
        assertNotNull(list);
        List<String> shown = new ArrayList<>();
        for (TextView text : JobSteps.texts(findRecycler(list.getView()), new ArrayList<>())) {
            if (text.getHeight() > 0 && text.length() > 0) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
