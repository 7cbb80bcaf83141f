/*
 * Exercises meet scheduling under Robolectric. The schedule helper opens the scheduler through the
 * navigator, builds the MXStackActivity from the started intent, types a topic, optionally adds
 * invitees through the picker, and taps Done. The first test schedules two meets, then checks them
 * through the meets interactor, through server requests made as each user, and on the calendar
 * screen. The second test picks no reminder and checks that the choice survives a recreate. Both
 * tests clear pending started intents after sign-in, because each hand-built screen is taken from
 * the next started intent.
 */
package com.belrazo.mepsdk.schedule;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.calendar.CalendarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import apimodel.ApiRequest;
import app.resources.ViewIds;
import com.belrazo.binder.model.SdkManager;
import upload.UploadService;

/** Scheduling meets through the scheduler screen, and the calendar listing them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleMeetJobTest {

    /**
     * Invitees are names tapped in the picker, so each must be a user the picker lists; with none
     * given, the picker is skipped.
     */
    private void schedule(Activity from, String topic, long time, String... invitees) throws InterruptedException {
        Application app = from.getApplication();
        Navigator.navigateToMeetSchedulerAtTime(from, time);
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started intent without launching it, so the scheduler is built
        // by hand from that intent and brought to the resumed state.
        Activity scheduler = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        ((EditText) JobSteps.tappable(scheduler.findViewById(ViewIds.et_meet_name))).setText(topic);
        if (invitees.length > 0) {
            // The attendees' add button opens the invite picker; its picks come back to the scheduler.
            JobSteps.tappable(scheduler.findViewById(ViewIds.header_button)).performClick();
            ShadowLooper.idleMainLooper();
            // peek leaves the intent queued; it is kept as the request that the picker's result is
            // matched to in receiveResult.
            Intent pick = shadowOf(app).peekNextStartedActivity();
            Activity picker = JobSteps.next();
            for (String invitee : invitees) {
                JobSteps.tap(picker, invitee);
            }
            JobSteps.tappable(picker.findViewById(ViewIds.btn_submit)).performClick();
            ShadowLooper.idleMainLooper();
            shadowOf(scheduler).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
        JobSteps.tappable(scheduler.findViewById(ViewIds.btn_done)).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleTwoAndListThem() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an activity not declared in the manifest throws
        // instead of being recorded silently.
        shadowOf(app).checkActivities(true);
        Activity home = signIn();
        shadowOf(app).clearNextStartedActivities();
        long hour = 3600_000L;
        // Rounds now down to the whole hour and adds 24 hours. At 5,400,000 ms (1.5 h) the hour
        // count is 1, plus 24 gives 25, so tomorrow is 90,000,000 ms, a whole hour a day ahead.
        long tomorrow = (System.currentTimeMillis() / hour + 24) * hour;
        schedule(home, "Budget", tomorrow);
        // Two members (signed in elsewhere, so in the user's org) the user invites.
        UploadService server = (UploadService) SdkManager.getSdk();
        server.requestAs("ravi", new ApiRequest("READ_ORG_BY_DOMAIN"));
        server.requestAs("mira", new ApiRequest("READ_ORG_BY_DOMAIN"));
        schedule(home, "Retro", tomorrow + 2 * hour, "ravi", "mira");
        // The user's meet list has both.
        List<String> topics = new ArrayList<>();
        // A one-element array lets the anonymous callback set a value that the test reads later,
        // since captured locals must be effectively final.
        String[] retro = new String[1];
        new UserMeetsInteractor().getAllBinders(new Callback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> meets) {
                for (UserBinder meet : meets) {
                    topics.add(meet.getDisplayName());
                    retro[0] = "Retro".equals(meet.getDisplayName()) ? meet.getBoardId() : retro[0];
                }
            }
        });
        // Sorting makes the check independent of the order in which the interactor returns meets.
        // The check relies on onSuccess having run before getAllBinders returns.
        topics.sort(null);
        assertEquals(List.of("Budget", "Retro"), topics);
        // The server keeps Retro with its two invitees, and each invitee has it among their meets.
        ApiRequest members = new ApiRequest("RETRIEVE_LIST");
        members.setObjectId(retro[0]);
        members.putParam("property", "users");
        // Three users: the organiser asha plus the two invitees.
        assertEquals(3, server.requestAs("asha", members).getData().getList("users").size());
        for (String invitee : new String[]{"ravi", "mira"}) {
            String meets = String.valueOf(server.requestAs(invitee, new ApiRequest("USER_LOAD_DURATION_MEETINGS")).getData().getList("meets"));
            assertTrue(invitee + ": " + meets, meets.contains(retro[0]));
        }

        // The calendar lists both.
        UiUtils.startFragmentActivity(home, MXStackActivity.class, CalendarFragment.class, null);
        ShadowLooper.idleMainLooper();
        Activity calendar = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The calendar loads on a background dispatcher and shows on the main thread.
        String texts = "";
        // Polls up to 100 times with 20 ms sleeps, about two seconds, and stops once Retro
        // appears; the final assert reports the last text seen.
        for (int i = 0; i < 100 && !texts.contains("Retro"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            texts = texts(calendar.getWindow().getDecorView());
        }
        assertTrue(texts, texts.contains("Budget") && texts.contains("Retro"));
    }

    @Test
    public void reminderStaysOverRecreate() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = signIn();
        shadowOf(app).clearNextStartedActivities();
        Navigator.navigateToMeetSchedulerAtTime(home, System.currentTimeMillis() + 24 * 3600_000L);
        ShadowLooper.idleMainLooper();
        // The controller is kept, not just the activity, so recreate can be called later.
        ActivityController<MXStackActivity> scheduler = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        TextView remind = scheduler.get().findViewById(ViewIds.tv_remind_me);
        String fresh = remind.getText().toString();
        // The user picks no reminder; then the screen is recreated, as on rotation.
        JobSteps.tappable(scheduler.get().findViewById(ViewIds.layout_remind_me)).performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(app).peekNextStartedActivity();
        Activity picker = JobSteps.next();
        JobSteps.tappable(picker.findViewById(ViewIds.noneOption)).performClick();
        // Going back finishes the picker with its result set, and that result is then handed to
        // the scheduler by hand.
        picker.onBackPressed();
        shadowOf(scheduler.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String none = remind.getText().toString();
        assertNotEquals(fresh, none);
        // After recreate the activity and its views are new, so the label is looked up again;
        // remind still points at the old view.
        scheduler.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(none, ((TextView) scheduler.get().findViewById(ViewIds.tv_remind_me)).getText().toString());
    }

    /**
     * Concatenates every TextView's text, each followed by a newline, depth first through view
     * groups. An EditText counts too, and any other leaf adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
