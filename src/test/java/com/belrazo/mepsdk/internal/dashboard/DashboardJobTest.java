package com.belrazo.mepsdk.internal.dashboard;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.resources.MepClient;

/** The SDK's main window (from the shell's showMepWindow) lists the conversations and opens a tapped one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardJobTest {

    @Test
    public void mainWindowListsConversationsAndOpensOne() throws Exception {
        Activity shell = JobSteps.signIn("asha");
        List<UserBinder> made = new ArrayList<>();
        for (String name : new String[] {"Apollo plans", "Budget review"}) {
            new UserBindersInteractorImpl().fetchBinder(name, new Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    made.add(binder);
                }
            });
        }
        MepClient.showMepWindow(shell);
        ShadowLooper.idleMainLooper();
        Activity main = ChatJobTest.next();
        assertEquals(DashboardActivity.class, main.getClass());
        List<String> texts = ChatJobTest.texts(main.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Apollo plans") && texts.contains("Budget review"));
        ChatJobTest.png(main, "dashboard");

        ChatJobTest.tap(main.getWindow().getDecorView(), "Apollo plans");
        Activity chat = ChatJobTest.next();
        assertEquals(OpenChat.ChatActivity.class, chat.getClass());
        UserBinderVO opened = Parcels.unwrap(chat.getIntent().getParcelableExtra("UserBinderVO"));
        assertEquals(made.get(0).getId(), opened.getItemId());
    }
}
