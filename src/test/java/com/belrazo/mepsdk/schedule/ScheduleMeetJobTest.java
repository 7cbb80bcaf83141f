package com.belrazo.mepsdk.schedule;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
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
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.calendar.CalendarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.resources.ViewIds;

/** Scheduling meets through the scheduler screen, and the calendar listing them. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleMeetJobTest {

    private void schedule(Activity from, String topic, long time) {
        Application app = from.getApplication();
        Navigator.navigateToMeetSchedulerAtTime(from, time);
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), intent.getComponent().getClassName());
        Activity scheduler = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        ((EditText) scheduler.findViewById(ViewIds.et_meet_name)).setText(topic);
        scheduler.findViewById(ViewIds.btn_done).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleTwoAndListThem() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        Activity home = signIn();
        shadowOf(app).clearNextStartedActivities();
        long hour = 3600_000L;
        long tomorrow = (System.currentTimeMillis() / hour + 24) * hour;
        schedule(home, "Budget", tomorrow);
        schedule(home, "Retro", tomorrow + 2 * hour);
        // The user's meet list has both.
        List<String> topics = new ArrayList<>();
        new UserMeetsInteractor().getAllBinders(new Callback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> meets) {
                for (UserBinder meet : meets) {
                    topics.add(meet.getDisplayName());
                }
            }
        });
        topics.sort(null);
        assertEquals(List.of("Budget", "Retro"), topics);

        // The calendar lists both.
        UiUtils.startFragmentActivity(home, MXStackActivity.class, CalendarFragment.class, null);
        ShadowLooper.idleMainLooper();
        Activity calendar = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The calendar loads on a background dispatcher and shows on the main thread.
        String texts = "";
        for (int i = 0; i < 100 && !texts.contains("Retro"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            texts = texts(calendar.getWindow().getDecorView());
        }
        assertTrue(texts, texts.contains("Budget") && texts.contains("Retro"));
    }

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
