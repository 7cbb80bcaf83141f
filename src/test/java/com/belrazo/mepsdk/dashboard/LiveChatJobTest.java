package com.belrazo.mepsdk.dashboard;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.belrazo.mepsdk.JobSteps.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The live chat job from the start: a customer of an org with live chat opens the org's channel
 * from the main window's live chat section, and sends two messages there; the server routes the
 * chat to the channel's agent, who answers twice, and all four show.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class LiveChatJobTest {

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** The chat left open would still hear the server in later tests: the user leaves it. */
    @After
    public void leave() {
        for (ActivityController<? extends Activity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the activity the app asked for last, as Android would. */
    private Activity next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            started.add(0, controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void channelChatOpensAndShowsTwoMessages() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        // The org's admin turns live chat on and makes a channel; the user is a customer with it.
        String org = server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id");
        ApiRequest caps = new ApiRequest("UPDATE_GROUP");
        caps.setObjectId(org);
        caps.addParam("group_caps", "{\"enable_acd\":true}");
        assertTrue(server.requestAs("admin", caps).isSuccess());
        ApiRequest channel = new ApiRequest("CREATE_ROUTING_CHANNEL");
        channel.setObjectId(org);
        channel.addParam("name", "Support desk");
        // Dan is the channel's agent.
        channel.addParam("user_ids", Arrays.asList("user-dan"));
        ApiRequest dan = new ApiRequest("UPDATE_ME");
        dan.addParam("first_name", "Dan");
        server.requestAs("dan", dan);
        assertTrue(server.requestAs("admin", channel).isSuccess());
        server.setUserType("carol", 120);
        ApiRequest acd = new ApiRequest("UPDATE_ME");
        acd.addParam("is_acd_enabled", true);
        server.requestAs("carol", acd);
        Activity dashboard = signIn("carol");

        MepClient.showMepWindow(dashboard);
        Activity main = next();
        View row = shown(main, "Support desk");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        JobSteps.tappable(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity chat = next();

        View root = chat.getWindow().getDecorView();
        EditText input = root.findViewById(ViewIds.ed_content);
        for (String text : new String[] {"I need help", "With my order"}) {
            JobSteps.tappable(input);
            input.setText(text);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            JobSteps.tappable(root.findViewById(ViewIds.action_button)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The channel's chat, made for the customer, was routed to Dan, who answers twice.
        String board = server.getUserIds(server.getUserId(), "", "boards").get(0);
        assertTrue(server.getUserIds(board, "", "users").contains("user-dan"));
        for (String text : new String[] {"Hello, Dan here", "Which order is it?"}) {
            assertTrue(ChatJobTest.postAs("dan", board, text).isSuccess());
            shadowOf(Looper.getMainLooper()).idle();
        }
        // It holds the four messages, and they show.
        assertEquals(4, server.getUserIds(board, "", "comments").size());
        // The person scrolls to the latest message.
        ListView messages = root.findViewById(ViewIds.message_list);
        messages.setSelection(messages.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (String text : new String[] {"I need help", "With my order", "Hello, Dan here", "Which order is it?"}) {
            View shownText = shown(chat, text);
            assertTrue(text, shownText != null && shownText.getHeight() > 0);
        }
    }
}
