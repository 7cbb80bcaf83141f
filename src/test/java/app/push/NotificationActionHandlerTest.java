/*
 * Drives the push-tap job under Robolectric: each tap builds the push-tap activity from an intent
 * that carries an action key and extras, then pumps the main looper until the activity finishes
 * itself. The handler's outcome is read from the app's local broadcast bus. Receivers registered
 * for BINDER_OPENED and UNHANDLED_ACTION add each intent they get to a list, so list sizes show
 * exactly which outcome a tap produced. The wake-up case sends the alarm's broadcast, catches the
 * service it starts, and runs that service by hand to inspect its foreground notification.
 */
package app.push;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.notification.MXRemoteNotificationActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.BroadcastActions;

/**
 * The SDK's push-tap job: the push-tap activity hands the notification to the action handler,
 * which opens the conversation a chat push names and reports a push it doesn't handle; the push
 * service that the wake-up alarm starts runs in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionHandlerTest {

    @Test
    public void aChatPushOpensItsConversationAndAnUnknownOneIsReported() throws Exception {
        // The binder is created under this signed-in session.
        JobSteps.signIn("t");
        // A one-element array lets the anonymous callback hand its result out. The cast below
        // relies on onSuccess having run before createBinderInternal returns; otherwise created[0]
        // would still be null.
        Object[] created = new Object[1];
        new UserBindersInteractorImpl().createBinderInternal("Budget", false, false, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                created[0] = binder;
            }
        });
        UserBinder conversation = (UserBinder) created[0];
        // The board id is the field a chat push uses to name its conversation.
        String boardId = conversation.getBoardId();

        Context app = RuntimeEnvironment.getApplication();
        List<Intent> opened = new ArrayList<>();
        List<Intent> unhandled = new ArrayList<>();
        // LocalBroadcastManager posts deliveries to the main looper, so these receivers only see
        // the handler's broadcasts once tap() idles that looper.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(collect(opened), new IntentFilter(BroadcastActions.BINDER_OPENED));
        broadcasts.registerReceiver(collect(unhandled), new IntentFilter(BroadcastActions.UNHANDLED_ACTION));

        tap(new Intent(app, MXRemoteNotificationActivity.class)
                .putExtra("action_loc_key", "BJA").putExtra("board_id", boardId));
        assertEquals(1, opened.size());
        // The opened intent carries the binder view object wrapped by Parceler; unwrapping it and
        // matching its item id to the created binder proves the right conversation opened.
        UserBinderVO vo = Parcels.unwrap(opened.get(0).getParcelableExtra("UserBinderVO"));
        assertEquals(conversation.getId(), vo.getItemId());

        // This push has a different action key and no board id. It is reported exactly once, and
        // the opened count stays at 1 from the earlier tap.
        tap(new Intent(app, MXRemoteNotificationActivity.class).putExtra("action_loc_key", "GIA"));
        assertEquals(1, unhandled.size());
        assertEquals(1, opened.size());
    }

    @Test
    public void aTodoPushWithoutRequestDataIsIgnored() throws Exception {
        JobSteps.signIn("t");
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> opened = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(collect(opened), new IntentFilter(BroadcastActions.BINDER_OPENED));

        // A board id is present but no "request" extra is given, and with that data missing
        // nothing may be opened.
        tap(new Intent(app, MXRemoteNotificationActivity.class)
                .putExtra("action_loc_key", "TRMA").putExtra("board_id", "b1"));
        assertEquals(0, opened.size());
    }

    @Test
    public void theWakeupAlarmStartsThePushServiceUnderANotificationWithItsIcon() {
        Application app = RuntimeEnvironment.getApplication();
        // The package restriction addresses the broadcast to this app's own receiver.
        app.sendBroadcast(new Intent("belrazo.intent.action.ACTION_WAKEUP_DEVICE").setPackage(app.getPackageName()));
        // Idling runs the receiver, which queues the service start that the shadow records.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        // Robolectric does not run a started service by itself. Building it from the captured
        // intent and calling onCreate then onStartCommand (flags 0, start id 1) is what makes it
        // go to the foreground.
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        // Android requires a small icon on a posted notification, so the icon is checked as well
        // as the notification.
        assertNotNull(shown.getSmallIcon());
    }

    /**
     * setup() runs the activity through create, start and resume. Twenty rounds of a 10 ms sleep
     * plus a looper drain (about 200 ms in all) give work posted back to the main thread time to
     * land before the activity must have finished itself.
     */
    private static void tap(Intent intent) throws InterruptedException {
        MXRemoteNotificationActivity activity = Robolectric.buildActivity(MXRemoteNotificationActivity.class, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Each delivery appends its intent, so a list's size counts how many times that action was
     * broadcast.
     */
    private static BroadcastReceiver collect(List<Intent> into) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        };
    }
}
