package com.belrazo.binder.ui.flowlibrary;

import static com.belrazo.mepsdk.JobSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.domain.OpenChat;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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
 * menu: the library tells of the template's steps and owner; its roles are given to users and a
 * viewer is added; the template's workflow comes with it, its chat opens and the timeline lists it;
 * its steps run one after the other as each role's user does their approval and to-do, and the
 * workflow is completed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTemplateJobTest {
    private static final String[] STEPS = {"Approve the client", "Send your ID"};
    private static final String[] MEMBERS = {"bob", "carol"};

    @Test
    public void flowIsMadeFromATemplateListedAndRunsItsSteps() throws Exception {
        Activity shell = JobSteps.signIn();
        UploadService server = (UploadService) SdkManager.getSdk();
        // Bob, Carol and Dave are the user's contacts.
        com.belrazo.binder.model.interactor.UserContactsInteractorImpl contacts = new com.belrazo.binder.model.interactor.UserContactsInteractorImpl();
        contacts.attach(server, null);
        for (String member : new String[]{MEMBERS[0], MEMBERS[1], "dave"}) {
            server.requestAs(member, new ApiRequest("READ_ORG_BY_DOMAIN"));
            contacts.loadMembers("user-" + member, null);
        }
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
        workflow.putParam("roles", "[{\"name\":\"Client\",\"label\":\"Client\"},{\"name\":\"Contractor\",\"label\":\"Contractor\"}]");
        String workflowId = server.requestAs("admin", workflow).getData().getString("id");
        ApiRequest link = new ApiRequest("UPDATE_BOARD");
        link.setObjectId(templateId);
        link.putParam("workflow", workflowId);
        server.requestAs("admin", link);
        // Its workflow has an approval step (40) for the Client, then a to-do step (60) for the
        // Contractor, as the flow editor adds them.
        for (String name : STEPS) {
            ApiRequest step = new ApiRequest("ADD_WORKFLOW_STEP");
            step.setObjectId(templateId);
            step.setItemId(workflowId);
            boolean todo = name.equals(STEPS[1]);
            step.putParam("type", todo ? 60 : 40);
            step.putParam("name", name);
            JSONObject assignee = new JSONObject().put("assignee_user_id", todo ? "${Contractor}" : "${Client}");
            JSONArray approve = new JSONArray().put(new JSONObject().put("id", "Button2").put("text", "Approve").put("type", "ACTION_TYPE_APPROVE"));
            step.putParam(todo ? "todo" : "transaction", (todo ? assignee.put("name", name)
                    : new JSONObject().put("title", name).put("steps", new JSONArray().put(assignee.put("actions", approve.toString())))).toString());
            server.requestAs("admin", step);
        }

        MepClient.showMepWindow(shell);
        idle();
        Activity main = JobSteps.next();
        JobSteps.tappable(main.findViewById(ViewIds.home_fab)).performClick();
        idle();
        JobSteps.tappable(main.findViewById(ViewIds.layout_new_flow_conversation)).performClick();
        idle();
        Activity library = JobSteps.next();
        idle();
        // The library tells of the template's two steps and its owner.
        assertNotNull(JobSteps.shown(library, "2 Flow steps"));
        assertNotNull(JobSteps.shown(library, "Template owner: admin"));
        tap(library, "Client onboarding");
        Activity use = JobSteps.next();
        tap(use, "Use");
        Activity create = JobSteps.next();
        // Bob takes the Client's role, Carol the Contractor's.
        RecyclerView roles = create.findViewById(ViewIds.rv_roles);
        for (int i = 0; i < 2; i++) {
            JobSteps.tappable(roles.getChildAt(i).findViewById(ViewIds.layout_select)).performClick();
            idle();
            Intent pick = shadowOf(create).peekNextStartedActivity();
            Activity picker = JobSteps.next();
            tap(picker, MEMBERS[i]);
            shadowOf(create).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            idle();
        }
        // Dave is added as a viewer.
        JobSteps.tappable(create.findViewById(ViewIds.btn_add_viewers)).performClick();
        idle();
        Intent invite = shadowOf(create).peekNextStartedActivity();
        Activity viewers = JobSteps.next();
        tap(viewers, "dave");
        JobSteps.tappable(viewers.findViewById(ViewIds.btn_submit)).performClick();
        idle();
        shadowOf(create).receiveResult(invite, shadowOf(viewers).getResultCode(), shadowOf(viewers).getResultIntent());
        idle();
        tap(create, "Next");
        // Not among the roles or viewers, the user is added as a viewer.
        JobSteps.tappable(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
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

        // The roles' users and the viewer are on the flow's board with its maker; the first step runs.
        String maker = server.getUserId();
        assertEquals(java.util.Arrays.asList(maker, "user-bob", "user-carol", "user-dave"), server.getUserIds(flow, "", "users"));
        List<String> steps = server.getUserIds(flow, workflowId, "steps");
        assertNotNull(JobSteps.shown(main, "0/" + STEPS.length));
        // Each role's user signs in and does their step from the flow's Actions: Bob approves, then
        // Carol's to-do runs and she does it; the workflow is completed.
        Activity chat = null;
        for (int i = 0; i < STEPS.length; i++) {
            assertEquals(10, server.getCount(flow, steps.get(i), "status"));
            assertEquals(i, server.getCount(flow, workflowId, "processed_steps"));
            JobSteps.signIn(MEMBERS[i]);
            MepClient.openChat(flow, 0L, null);
            idle();
            chat = JobSteps.next();
            TabLayout tabs = chat.findViewById(ViewIds.tab_layout);
            tabs.getTabAt(tabs.getTabCount() - 1).select();
            idle();
            assertNotNull(JobSteps.shown(chat, STEPS[i]));
            tap(chat, STEPS[i]);
            Activity details = JobSteps.next();
            JobSteps.onFirstScreen(details, STEPS[i]);
            if (i == 0) {
                tap(details, "Approve");
                assertEquals(30, server.getCount(flow, server.getAccessToken(flow, steps.get(i), "base_object"), "status"));
            } else {
                JobSteps.tappable(details.findViewById(ViewIds.action_button)).performClick();
                idle();
            }
            assertEquals(20, server.getCount(flow, steps.get(i), "status"));
            // The Actions list binds the flow's steps again, each assignee a member.
            idle();
        }
        assertEquals(20, server.getCount(flow, workflowId, "status"));
        // The chat tells of the steps' to-dos, below what it showed when opened.
        ((TabLayout) chat.findViewById(ViewIds.tab_layout)).getTabAt(0).select();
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
