package app.resources;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.domain.OpenChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** The unread count: another member's message raises it, opening the conversation clears it. */
@RunWith(RobolectricTestRunner.class)
public class UnreadCountJobTest {

    @Test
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
        Activity opened = ChatJobTest.next();
        assertNotNull(opened);
        assertEquals(OpenChat.ChatActivity.class, opened.getClass());
        assertEquals(0, MepClient.getUnreadMessageCount());
    }
}
