package app.resources;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.domain.OpenChat;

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


/**
 * The unread count: another member's message raises it, opening the conversation clears it, and a
 * message read as it arrives in the open conversation leaves none after the user leaves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnreadCountJobTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void anotherMembersMessageRaisesTheCountAndOpeningClearsIt() throws Exception {
        JobSteps.signIn("asha");
        UserBinder chat = ChatJobTest.conversation("bob@users.invalid");
        assertEquals(0, MepClient.getUnreadMessageCount());

        // Bob's client sends a message to the conversation.
        ChatJobTest.postAs("bob@users.invalid", chat.getId(), "Are you there?");
        ShadowLooper.idleMainLooper();
        assertEquals(1, MepClient.getUnreadMessageCount());

        MepClient.openChat(chat.getId(), 0, null);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<OpenChat.ChatActivity> opened = Robolectric.buildActivity(OpenChat.ChatActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(0, MepClient.getUnreadMessageCount());

        // Bob writes again while Asha has the conversation open: she reads it there, then leaves.
        ChatJobTest.postAs("bob@users.invalid", chat.getId(), "Lunch at noon?");
        ShadowLooper.idleMainLooper();
        ChatJobTest.png(opened.get(), "chat_live_message");
        assertTrue(ChatJobTest.texts(opened.get().getWindow().getDecorView(), new ArrayList<>()).contains("Lunch at noon?"));
        assertEquals(0, MepClient.getUnreadMessageCount());
        opened.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(0, MepClient.getUnreadMessageCount());
    }
}
