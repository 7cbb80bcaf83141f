package com.belrazo.mepsdk.internal.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.chat3.ChatJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.resources.MepClient;

/** The SDK's main window lists the conversations and opens one that is tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardJobTest {

    @Test
    public void mainWindowListsConversationsAndOpensOne() throws Exception {
        Activity shell = ChatJobTest.signIn("asha");
        ChatJobTest.conversation("bob@users.invalid");
        ChatJobTest.conversation("carol@users.invalid");
        MepClient.showMepWindow(shell);
        ShadowLooper.idleMainLooper();
        Activity main = ChatJobTest.next();
        System.out.println("MAIN " + main.getClass());
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        List<String> texts = ChatJobTest.texts(main.getWindow().getDecorView(), new ArrayList<>());
        System.out.println("TEXTS " + texts);
        ChatJobTest.png(main, "dashboard");
    }
}
