/*
 * Drives the SDK's main window end to end under Robolectric on a 360 by 640 dp screen. A signed-in
 * user gets two conversations through the binder interactor, and the shell opens the main window.
 * The test then checks that both names are listed and that the greeting and the Join label keep
 * enough contrast on their fill. Tapping one name must open the chat screen for that same
 * conversation, matched by the binder ids gathered in the callback.
 */
package com.belrazo.mepsdk.internal.dashboard;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.domain.OpenChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.resources.MepClient;
import app.resources.ViewIds;

/** The SDK's main window (from the shell's showMepWindow) lists the conversations and opens a tapped one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardJobTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void mainWindowListsConversationsAndOpensOne() throws Exception {
        Activity shell = JobSteps.signIn("asha");
        List<UserBinder> made = new ArrayList<>();
        // Each name is fetched in order, so made.get(0) below is "Apollo plans" provided both
        // callbacks ran before the loop ends.
        for (String name : new String[] {"Apollo plans", "Budget review"}) {
            new UserBindersInteractorImpl().fetchBinder(name, new Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    made.add(binder);
                }
            });
        }
        MepClient.showMepWindow(shell);
        // Runs queued main-thread work so the window's start has happened before the next activity
        // is taken.
        ShadowLooper.idleMainLooper();
        Activity main = ChatJobTest.next();
        assertEquals(DashboardActivity.class, main.getClass());
        List<String> texts = ChatJobTest.texts(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Apollo plans") && texts.contains("Budget review"));
        ChatJobTest.png(main, "dashboard");
        // The greeting reads on the header's fill, which ends above the sections (their Join reads on white).
        View decor = main.getWindow().getDecorView();
        assertTrue(ChatJobTest.contrastOnFill((TextView) ChatJobTest.find(decor, "asha")) >= 4.5);
        View header = main.findViewById(ViewIds.headerBackground);
        View join = ChatJobTest.find(decor, "Join");
        int[] headerAt = new int[2];
        int[] joinAt = new int[2];
        header.getLocationInWindow(headerAt);
        join.getLocationInWindow(joinAt);
        // Location index 1 is the y coordinate in the window. The header's bottom edge (top plus
        // height) must sit at or above Join's top, so Join is measured against its own background
        // and not the header fill.
        assertTrue(headerAt[1] + header.getHeight() <= joinAt[1] && ChatJobTest.contrastOnFill((TextView) join) >= 4.5);

        JobSteps.tap(main, "Apollo plans");
        Activity chat = ChatJobTest.next();
        assertEquals(OpenChat.ChatActivity.class, chat.getClass());
        // The chat gets the conversation as a Parceler-wrapped extra; unwrapping it and matching
        // the id shows the tapped row opened that binder, not just any chat.
        UserBinderVO opened = Parcels.unwrap(chat.getIntent().getParcelableExtra("UserBinderVO"));
        assertEquals(made.get(0).getId(), opened.getItemId());
    }
}
