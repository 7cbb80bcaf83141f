package com.belrazo.binder.ui.flowlibrary;

import static com.belrazo.mepsdk.JobSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.domain.OpenChat;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import apimodel.ApiRequest;
import app.feed.CoreManager;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * A flow conversation made from the org's flow template library, from the main window's floating
 * menu: the template's workflow comes with it, its chat opens and the timeline lists it; its steps
 * run one after the other as their approval and to-do are done, and the workflow is completed.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowTemplateJobTest {
    private static final String[] STEPS = {"Approve the client", "Send your ID"};

    @Test
    public void flowIsMadeFromATemplateListedAndRunsItsSteps() throws Exception {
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
        // Its workflow has an approval step (40), then a to-do step (60), for the user, as the flow editor adds them.
        for (String name : STEPS) {
            ApiRequest step = new ApiRequest("ADD_WORKFLOW_STEP");
            step.setObjectId(templateId);
            step.setItemId(workflowId);
            boolean todo = name.equals(STEPS[1]);
            step.putParam("type", todo ? 60 : 40);
            step.putParam("name", name);
            JSONObject assignee = new JSONObject().put("assignee_user_id", server.getUserId());
            JSONArray approve = new JSONArray().put(new JSONObject().put("id", "Button2").put("text", "Approve").put("type", "ACTION_TYPE_APPROVE"));
            step.putParam(todo ? "todo" : "transaction", (todo ? assignee.put("name", name)
                    : new JSONObject().put("title", name).put("steps", new JSONArray().put(assignee.put("actions", approve.toString())))).toString());
            server.requestAs("admin", step);
        }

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
        Activity chat = JobSteps.next();
        assertEquals(OpenChat.ChatActivity.class, chat.getClass());
        assertNotNull(JobSteps.shown(main, "Client onboarding"));

        // The first step runs: its approval is the user's action; approved, the next step runs:
        // its to-do is the user's; done, the workflow is completed.
        List<String> steps = server.getUserIds(flow, workflowId, "steps");
        TabLayout tabs = chat.findViewById(ViewIds.tab_layout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        for (int i = 0; i < STEPS.length; i++) {
            assertEquals(10, server.getCount(flow, steps.get(i), "status"));
            assertEquals(i, server.getCount(flow, workflowId, "processed_steps"));
            assertNotNull(JobSteps.shown(chat, STEPS[i]));
            assertNotNull(JobSteps.shown(main, i + "/" + STEPS.length));
            tap(chat, STEPS[i]);
            Activity details = JobSteps.next();
            if (i == 0) {
                tap(details, "Approve");
                assertEquals(30, server.getCount(flow, server.getAccessToken(flow, steps.get(i), "base_object"), "status"));
            } else {
                details.findViewById(ViewIds.action_button).performClick();
                idle();
            }
            assertEquals(20, server.getCount(flow, steps.get(i), "status"));
        }
        assertEquals(20, server.getCount(flow, workflowId, "status"));
        assertNull(JobSteps.shown(main, "/" + STEPS.length));
        // The chat tells of the steps' to-dos, below what it showed when opened.
        tabs.getTabAt(0).select();
        ListView messages = chat.findViewById(ViewIds.message_list);
        messages.setSelection(messages.getCount() - 1);
        idle();
        assertNotNull(JobSteps.shown(chat, STEPS[1]));
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
