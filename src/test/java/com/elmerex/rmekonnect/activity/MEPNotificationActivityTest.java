package com.elmerex.rmekonnect.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.elmerex.rmekonnect.services.FCMServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shell's notification tap job: tapping a chat push opens that conversation at the push's
 * feed; a feed sequence that is not a number opens it at its latest feed.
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

    /** Taps a chat push and answers the chat screen it starts. */
    private static Intent tap(String boardId, String feedSequence) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MEPNotificationActivity.class)
                .putExtra("belrazo", "").putExtra("action_loc_key", "BMA")
                .putExtra("board_id", boardId).putExtra("feed_sequence", feedSequence);
        Robolectric.buildActivity(MEPNotificationActivity.class, push).setup();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void chatTapOpensThatConversation() throws Exception {
        FCMServiceTest.signIn("t");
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
}
