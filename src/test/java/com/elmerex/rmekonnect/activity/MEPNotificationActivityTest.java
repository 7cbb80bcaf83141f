package com.elmerex.rmekonnect.activity;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragmentTest;
import com.elmerex.rmekonnect.services.FCMService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.resources.MepClient;

/**
 * The shell's notification tap job: tapping a chat push's notification opens that conversation at
 * the push's feed (at its latest feed when the sequence is not a number); the SDK's main window
 * shows the user's conversations.
 */
@RunWith(RobolectricTestRunner.class)
public class MEPNotificationActivityTest {

    private static String createConversation(String name) {
        final String[] id = new String[1];
        new UserBindersInteractorImpl().createBinderInternal(name, false, false, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                id[0] = binder.getId();
            }
        });
        return id[0];
    }

    /** Taps the notification of a chat push and answers the chat screen it starts. */
    private static Intent tap(String boardId, String feedSequence) {
        Bundle data = new Bundle();
        data.putString("belrazo", "");
        data.putString("action_loc_key", "BMA");
        data.putString("board_id", boardId);
        data.putString("feed_sequence", feedSequence);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        manager.cancelAll();
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
        Intent push = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MEPNotificationActivity.class, push).setup();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void chatTapOpensThatConversation() throws Exception {
        JobSteps.signIn("t");
        String budget = createConversation("Budget");
        String trip = createConversation("Trip");

        Intent chat = tap(trip, "3");
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(trip, ((UserBinderVO) Parcels.unwrap(chat.getParcelableExtra("UserBinderVO"))).getItemId());
        assertEquals(3L, chat.getLongExtra("feed_sequence", -1));

        chat = tap(budget, "x3");
        assertEquals(budget, ((UserBinderVO) Parcels.unwrap(chat.getParcelableExtra("UserBinderVO"))).getItemId());
        assertEquals(0L, chat.getLongExtra("feed_sequence", -1));
    }

    @Test
    public void mepWindowShowsTheConversations() throws Exception {
        JobSteps.signIn("t");
        createConversation("Budget");
        createConversation("Trip");
        MepClient.showMepWindow(RuntimeEnvironment.getApplication());
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity window = Robolectric.buildActivity(DashboardActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> texts = DashboardFragmentTest.texts(window.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Budget") && texts.contains("Trip"));
    }
}
