package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.elmerex.rmekonnect.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The live meet screen's ongoing notification, shown by MeetWorker through WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class MeetWorkerTest {

    @Test
    public void meetServiceWorkShowsTheMeetNotification() throws Exception {
        Context app = MainApplication.getInstance();
        // Android creates the manifest's providers at process start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.elmerex.rmekonnect.androidx-startup");
        // WorkManager outlives a test: earlier tests' meet work stays in its list, so follow only the new request.
        WorkManager workManager = WorkManager.getInstance(app);
        List<WorkInfo> before = workManager.getWorkInfosByTag(MeetWorker.class.getName()).get();
        LiveMeetManager.getInstance().startMeetService2(app);
        WorkInfo work = null;
        for (int i = 0; i < 250 && (work == null || !work.getState().isFinished()); i++) {
            ShadowLooper.idleMainLooper();
            for (WorkInfo info : workManager.getWorkInfosByTag(MeetWorker.class.getName()).get()) {
                if (before.stream().noneMatch(old -> old.getId().equals(info.getId()))) {
                    work = info;
                }
            }
            Thread.sleep(20);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1001));
    }
}
