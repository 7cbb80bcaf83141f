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
        LiveMeetManager.getInstance().startMeetService2(app);
        List<WorkInfo> work = null;
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            work = WorkManager.getInstance(app).getWorkInfosByTag(MeetWorker.class.getName()).get();
            if (work.size() == 1 && work.get(0).getState().isFinished()) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1001));
    }
}
