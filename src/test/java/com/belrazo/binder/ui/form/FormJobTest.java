package com.belrazo.binder.ui.form;

import static com.belrazo.mepsdk.JobSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.JobSteps;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import apimodel.ApiRequest;
import app.callback.ResultCallback;
import app.feed.CoreManager;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * A form sent in a conversation from the org's content library: the Actions tab's "Content
 * library", the form template's preview, Use, a member assigned, Send. The form is made with the
 * template's title and reaches the server as a form (type 50) in the conversation. The assignee
 * then fills it in from the Actions tab: its step is done and the form's response is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormJobTest {

    @Test
    public void formIsMadeFromTheContentLibrarySentAndFilledIn() throws Exception {
        JobSteps.signIn();
        UploadService server = (UploadService) SdkManager.getSdk();
        // The org's admin offers the content library (its sign-up setting gates the entry) and
        // keeps two form templates in it.
        ApiRequest org = new ApiRequest("UPDATE_GROUP");
        org.setObjectId(CoreManager.getInstance().getUserManager().getCurrentGroup().getObjectId());
        org.putParam("group_caps", "{\"enable_phone_number_sign_up\":true}");
        server.requestAs("admin", org);
        CoreManager.getInstance().getUserManager().getCurrentGroup().refresh();
        ApiRequest library = new ApiRequest("CREATE_BOARD");
        library.putParam("is_content_library", true);
        library.putParam("is_default", true);
        String libraryId = server.requestAs("admin", library).getData().getString("board_id");
        for (String title : new String[]{"Intake form", "Exit survey"}) {
            ApiRequest template = new ApiRequest("CREATE_TRANSACTION");
            template.setObjectId(libraryId);
            template.putParam("type", 50);
            template.putParam("is_template", true);
            template.putParam("title", title);
            template.putParam("status", 10);
            // Its step is the one to be assigned: filling the form in.
            template.putParam("steps", "[{\"actions\":\"[{\\\"id\\\":\\\"fill\\\",\\\"type\\\":\\\"ACTION_TYPE_FILL_FORM\\\"}]\"}]");
            server.requestAs("admin", template);
        }

        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList("bob@users.invalid"));
        final UserBinder[] made = new UserBinder[1];
        new UserBindersInteractorImpl().createBinder2(invitees, true, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }
        });
        String boardId = made[0].getBoardId();
        MepClient.openChat(boardId, 0L, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        });
        Activity chat = JobSteps.next();
        TabLayout tabs = chat.findViewById(ViewIds.tab_layout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        JobSteps.tappable(chat.findViewById(ViewIds.btn_add_actions)).performClick();
        idle();
        // Opening the library throws nothing on the main thread.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        List<Throwable> thrown = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        tap(chat, "Content library");
        Activity contentLibrary = JobSteps.next();
        idle();
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), thrown);
        assertNotNull(JobSteps.shown(contentLibrary, "Exit survey"));
        tap(contentLibrary, "Intake form");
        Activity preview = JobSteps.next();
        tap(preview, "Use");
        Activity newForm = JobSteps.next();
        idle();
        tap(newForm, "Next");
        RecyclerView roles = newForm.findViewById(ViewIds.action_assignees_role_list);
        JobSteps.tappable(roles.getChildAt(0).findViewById(ViewIds.layout_select)).performClick();
        idle();
        Intent pick = shadowOf(newForm).peekNextStartedActivity();
        Activity picker = JobSteps.next();
        tap(picker, "asha");
        shadowOf(newForm).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        tap(newForm, "Next");
        tap(newForm, "Send");
        assertTrue(newForm.isFinishing());

        List<String> forms = server.getUserIds(boardId, "", "transactions");
        assertEquals(1, forms.size());
        assertEquals(50, server.getCount(boardId, forms.get(0), "type"));
        assertEquals("Intake form", server.getAccessToken(boardId, forms.get(0), "title"));

        // The assignee opens the form from the Actions tab and fills it in on its page.
        tap(chat, "Intake form");
        Activity details = JobSteps.next();
        JobSteps.onFirstScreen(details, "Intake form");
        tap(details, "Fill form");
        Activity form = JobSteps.next();
        idle();
        // Robolectric's WebView runs no script: the test does what the form page does on a
        // device. The page submits the answers to the server with the user's token, then posts
        // closeWindow through the bridge the screen registered.
        String step = server.getUserIds(boardId, "", "steps").get(0);
        ApiRequest submit = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        submit.setObjectId(boardId);
        submit.setItemId(forms.get(0));
        submit.putParam("step_id", step);
        submit.putParam("btn_id", "fill");
        submit.putParam("status", 20);
        submit.putParam("custom_data", "{\"name\":\"Asha\"}");
        assertTrue(server.requestAs("asha", submit).isSuccess());
        WebView web = form.findViewById(ViewIds.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is the server's: its address names the server domain the shell set up.
        assertTrue(url, url.startsWith("https://" + form.getString(com.elmerex.rmekonnect.R.string.server_domain) + "/web/form/?")
                && url.endsWith("&buttonId=fill&requestType=FILL_FORM"));
        Object page = shadowOf(web).getJavascriptInterface("moxo");
        Method postMessage = page.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(page, "closeWindow");
        idle();

        assertTrue(form.isFinishing());
        assertEquals(20, server.getCount(boardId, step, "status"));
        assertEquals("{\"name\":\"Asha\"}", server.getAccessToken(boardId, step, "custom_data"));
        assertEquals(30, server.getCount(boardId, forms.get(0), "status"));
        // The response's row is as wide as its name.
        android.widget.TextView response = (android.widget.TextView) JobSteps.shown(details, "Form response");
        assertTrue(response.getWidth() >= response.getPaint().measureText("Form response"));
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
