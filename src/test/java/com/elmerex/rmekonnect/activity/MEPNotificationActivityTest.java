package com.elmerex.rmekonnect.activity;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.chat3.ChatJobTest;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.resources.MepClient;
import app.resources.ViewIds;

/**
 * The shell's notification tap job: tapping a chat push's notification opens that conversation at
 * the push's message (at its newest when the sequence is not a number); the SDK's main window
 * shows the user's conversations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    /** Starts the chat screen the tap asked for, as Android would, and lets it load. */
    private static ActivityController<OpenChat.ChatActivity> show(Intent chat) {
        ActivityController<OpenChat.ChatActivity> screen = Robolectric.buildActivity(OpenChat.ChatActivity.class, chat).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    /** The message's text is drawn inside the chat's message list, where a person sees it, readable on its bubble. */
    private static void assertOnScreen(Activity screen, String message) {
        View root = screen.getWindow().getDecorView();
        View text = ChatJobTest.find(root, message);
        Rect shown = new Rect();
        Rect list = new Rect();
        assertTrue(message + " not on screen: " + ChatJobTest.texts(root, new ArrayList<>()),
                text != null && text.getGlobalVisibleRect(shown) && root.findViewById(ViewIds.message_list).getGlobalVisibleRect(list)
                        && list.contains(shown) && shown.height() > 0);
        assertTrue("contrast " + ChatJobTest.contrastOnFill((TextView) text), ChatJobTest.contrastOnFill((TextView) text) >= 4.5);
    }

    /**
     * A chat push names a conversation and a message of it: its tap opens that conversation (not
     * another) at the message, an early one among thirty-five, with no other screen over it; a
     * sequence that is not a number opens it at its newest.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void chatTapOpensThatConversationAtItsMessage() throws Exception {
        JobSteps.signIn("t");
        createConversation("Budget");
        String trip = ChatJobTest.conversation("bob@users.invalid").getId();
        String third = null;
        for (int i = 1; i <= 35; i++) {
            String feed = ChatJobTest.postAs("bob@users.invalid", trip, "Message " + i).getData().getString("feed_id");
            third = i == 3 ? SdkManager.getSdk().getAccessToken(trip, feed, "feed_sequence") : third;
        }

        Intent chat = tap(trip, third);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(trip, ((UserBinderVO) Parcels.unwrap(chat.getParcelableExtra("UserBinderVO"))).getItemId());
        ActivityController<OpenChat.ChatActivity> screen = show(chat);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ChatJobTest.png(screen.get(), "chat_at_message");
        assertOnScreen(screen.get(), "Message 3");
        // The user leaves the chat; a later push is shown as a notification again.
        screen.pause().stop().destroy();

        chat = tap(trip, "x3");
        assertEquals(0L, chat.getLongExtra("feed_sequence", -1));
        screen = show(chat);
        ChatJobTest.png(screen.get(), "chat_at_newest");
        assertOnScreen(screen.get(), "Message 35");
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
