package com.belrazo.binder.ui.flowlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.domain.OpenChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import apimodel.ApiRequest;
import app.feed.CoreManager;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * A flow conversation made from the org's flow template library, from the main window's floating
 * menu: the template's workflow comes with it, its chat opens and the timeline lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowTemplateJobTest {

    @Test
    public void flowIsMadeFromATemplateAndListed() throws Exception {
        Activity shell = JobSteps.signIn();
        UploadService server = (UploadService) SdkManager.getSdk();
        // The org's admin turns the flow library on and keeps clients on the timeline, and makes
        // a flow template with its workflow.
        ApiRequest org = new ApiRequest("UPDATE_GROUP");
        org.setObjectId(CoreManager.getInstance().getUserManager().getCurrentGroup().getObjectId());
        org.putParam("group_settings", "{\"enable_flow_template_library\":true}");
        org.putParam("group_caps", "{\"hide_client_dashboard\":true}");
        server.requestAs("admin", org);
        CoreManager.getInstance().getUserManager().getCurrentGroup().refresh();
        ApiRequest template = new ApiRequest("CREATE_BOARD");
        template.putParam("name", "Client onboarding");
        template.putParam("is_flow_template", true);
        template.putParam("board_type", 200);
        String templateId = server.requestAs("admin", template).getData().getString("board_id");
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setObjectId(templateId);
        workflow.putParam("name", "Client onboarding");
        String workflowId = server.requestAs("admin", workflow).getData().getString("id");
        ApiRequest link = new ApiRequest("UPDATE_BOARD");
        link.setObjectId(templateId);
        link.putParam("workflow", workflowId);
        server.requestAs("admin", link);

        MepClient.showMepWindow(shell);
        idle();
        Activity main = JobSteps.next();
        main.findViewById(ViewIds.home_fab).performClick();
        idle();
        main.findViewById(ViewIds.layout_new_flow_conversation).performClick();
        idle();
        Activity library = JobSteps.next();
        idle();
        tap(library, "Client onboarding");
        Activity use = JobSteps.next();
        tap(use, "Use");
        Activity create = JobSteps.next();
        tap(create, "Next");
        // Not among the roles, the user is added as a viewer.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(create, "Next");
        tap(create, "Create");

        List<String> boards = server.getUserIds(server.getUserId(), "", "boards");
        assertEquals(1, boards.size());
        String flow = boards.get(0);
        assertEquals("Client onboarding", server.getAccessToken(flow, "", "name"));
        assertEquals(Collections.singletonList(workflowId), server.getUserIds(flow, "", "workflows"));
        assertEquals(OpenChat.ChatActivity.class, JobSteps.next().getClass());
        assertNotNull(JobSteps.shown(main, "Client onboarding"));
    }

    /** Clicks the clickable view that holds the shown text. */
    private static void tap(Activity activity, String text) throws InterruptedException {
        View view = null;
        for (TextView shown : JobSteps.texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            view = view == null && text.contentEquals(shown.getText()) ? shown : view;
        }
        assertNotNull("no " + text + " on screen", view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
