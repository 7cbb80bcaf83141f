package com.elmerex.rmekonnect.services;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


/**
 * The shell's push job: a push for the signed-in user posts a notification whose text is the
 * push's action string filled with its arguments; a push for another user posts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    private static RemoteMessage push(String userId, String locKey, String arg1, String arg2) {
        Bundle data = new Bundle();
        data.putString("belrazo", "");
        data.putString("user_id", userId);
        data.putString("action_loc_key", locKey);
        data.putString("arg1", arg1);
        data.putString("arg2", arg2);
        return new RemoteMessage(data);
    }

    @Test
    public void pushPostsItsTextForTheSignedInUserOnly() throws Exception {
        signIn("t");
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onMessageReceived(push("user-t", "GIA", "Ravi", "Projects"));
        // Each notification's id is the time it is posted at; pushes arrive apart.
        Thread.sleep(5);
        service.onMessageReceived(push("user-t", "BJA", "Mina", "Budget"));
        Thread.sleep(5);
        service.onMessageReceived(push("user-other", "BJA", "Omar", "Budget"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        texts.sort(null);
        assertEquals("[Mina: Mina joined Budget, Ravi: Ravi invited you to Projects]", texts.toString());
    }
}
