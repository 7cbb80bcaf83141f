/*
 * Drives the action flows a user starts from a conversation's Actions tab, through the real
 * screens under Robolectric, and checks what the server stored through BinderService lookups. The
 * @Before method signs in as alice, has the org admin turn on the needed group tags, makes a
 * conversation with Bob invited and opens its Actions tab; every test then goes addFromPanel, then
 * assign or assignAndSend, then reads ids, names and counts back from the server. Activities are
 * never started by the framework: next builds each one from the intent last queued and records
 * that intent in lastStarted, which assign must read right after next to hand the picker's result
 * back.
 */
package com.belrazo.mepsdk.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import apimodel.ApiRequest;
import app.callback.ResultCallback;
import app.feed.CoreManager;
import app.resources.MepClient;
import app.resources.ViewIds;
import rpc.BinderService;
import integrationserver.JumioIntegrationServer;
import upload.UploadService;

/**
 * Actions made from a conversation, as a user does it: sign in through the shell, open the
 * conversation with MepClient.openChat, go to its Actions tab and add the action from its panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionJobsTest {
    /**
     * Bob's address is the invitee email here, the assignee id once prefixed with "user-", the
     * text picked in the member picker, and the sign-in token in
     * fileRequestIsMadeThenAnsweredWithAFile.
     */
    private static final String BOB = "bob@users.invalid";
    /**
     * The SDK's service as the tests see it; casting it to UploadService lets a call run as
     * another user, as with the admin at 630.
     */
    private BinderService server;
    /**
     * The id of the conversation made in setUp; every server lookup in the tests is scoped by it.
     */
    private String boardId;
    /**
     * The conversation screen, left on its last tab, the Actions tab, for the tests to start from.
     */
    private Activity chat;

    /**
     * Runs before each test, so every test gets a fresh conversation whose only invitee is Bob.
     */
    @Before
    public void openConversationActions() throws Exception {
        // With activity checks on, starting an activity that nothing resolves fails, which is why
        // the tests register a document picker and a browser before the app needs them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The same auth payload JobSteps.signIn builds, with alice as the access token that names
        // the user.
        BridgeAuthInfo auth = new Gson().fromJson("{\"access_token\":\"alice\",\"name\":\"Alice\",\"greet\":\"Hello\",\"notificationToken\":\"n\",\"classification\":\"KPLOP\"}", BridgeAuthInfo.class);
        RMEKDashboardActivity dashboard = Robolectric.buildActivity(RMEKDashboardActivity.class,
                new Intent(MainApplication.getInstance(), RMEKDashboardActivity.class).putExtra("bridge_auth_data", auth)).setup().get();
        // Waits up to 50 idle rounds, about 2.5 s of sleeps, for the dashboard fragment the
        // sign-in posts back; if it never comes the loop just ends and later steps fail.
        for (int i = 0; i < 50 && dashboard.getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG) == null; i++) {
            idle();
        }
        server = SdkManager.getSdk();
        // The org lets its users make to-dos and verify IDs; its admin says so, as another client would.
        ApiRequest tags = new ApiRequest("UPDATE_GROUP");
        // The update targets the signed-in user's current group but is sent as admin, as another
        // client would send it.
        tags.setObjectId(CoreManager.getInstance().getUserManager().getCurrentGroup().getObjectId());
        // Show_Todo and Enable_Jumio are the tags the panel needs for its To-do and ID
        // verification entries used below.
        tags.addParam("group_tags", "{\"Show_Todo\":\"1\",\"Enable_Jumio\":\"1\"}");
        tags.addParam("group_caps", "{\"enable_phone_number_sign_up\":true}");
        ((UploadService) server).requestAs("admin", tags);
        // Refreshing the local group copy makes the app see the new tags before the Actions panel
        // is built.
        CoreManager.getInstance().getUserManager().getCurrentGroup().refresh();

        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Arrays.asList(BOB));
        final UserBinder[] made = new UserBinder[1];
        // The flag is passed as true; only the onSuccess result is kept.
        new UserBindersInteractorImpl().createBinder2(invitees, true, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }
        });
        // Reading made[0] here needs onSuccess to have run before createBinder2 returned; had it
        // not, made[0] would be null and this line would throw.
        boardId = made[0].getBoardId();
        final boolean[] opened = new boolean[1];
        // An error from openChat fails the test at once through the AssertionError; success only
        // sets the flag checked below.
        MepClient.openChat(boardId, 0L, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                opened[0] = true;
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        });
        assertTrue(opened[0]);
        // The dashboard queued no start of its own, so next falls back to the application's queue,
        // where openChat's start lands.
        chat = next(dashboard);
        TabLayout tabs = chat.findViewById(ViewIds.tab_layout);
        // The last tab is the Actions tab; the add button and list the tests use live there.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
    }

    @Test
    public void todosAreMadeForEachMemberOneWithDueDateThenCompleted() throws Exception {
        Activity newAction = addFromPanel("To-do");
        ((TextView) newAction.findViewById(ViewIds.et_action_title)).setText("Buy milk");
        JobSteps.tappable(newAction.findViewById(ViewIds.et_action_due_date)).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        // Picks today's number among the enabled day cells of the date picker; false means no such
        // cell was shown or enabled.
        assertTrue(clickDay(picker.getWindow().getDecorView(), today.get(Calendar.DAY_OF_MONTH)));
        click(picker.getWindow().getDecorView(), "OK");
        idle();
        assertTrue(((TextView) newAction.findViewById(ViewIds.et_action_due_date)).length() > 0);
        assignAndSend(newAction, BOB);

        List<String> todos = server.getUserIds(boardId, "", "todos");
        assertEquals(1, todos.size());
        String todo = todos.get(0);
        assertEquals("Buy milk", server.getAccessToken(boardId, todo, "name"));
        // The assignee is stored as "user-" plus the picked member, Bob's address here.
        assertEquals("user-" + BOB, server.getAccessToken(boardId, todo, "assignee"));
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(server.getTimestamp(boardId, todo, "due_date"));
        // Only the day of the year is compared, as the picker sets the date and the time can
        // differ.
        assertEquals(today.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));

        idle();
        RecyclerView list = chat.findViewById(ViewIds.recyclerview_actions);
        assertTrue(list.getHeight() > 0);
        click(list, "Buy milk");
        idle();
        Activity details = next(chat);
        JobSteps.onFirstScreen(details, "Buy milk");
        // Due today, it reads so with its time.
        assertNotNull(find(details.getWindow().getDecorView(), "Today at " + DateFormatter.formatFullTimestamp(server.getTimestamp(boardId, todo, "due_date"))));
        JobSteps.tappable(details.findViewById(ViewIds.action_button)).performClick();
        idle();
        assertTrue(server.validate(boardId, todo, "is_completed"));
        // The details stay completed once the undo notice is gone.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        idle();
        assertNotNull(find(details.getWindow().getDecorView(), "Completed"));
        assertNull(find(details.getWindow().getDecorView(), "Processing..."));

        Activity second = addFromPanel("To-do");
        ((TextView) second.findViewById(ViewIds.et_action_title)).setText("Call Bob");
        assignAndSend(second, "alice");
        assertEquals(2, server.getUserIds(boardId, "", "todos").size());
        idle();
        assertNotNull(find(list, "Call Bob"));
        // With actions listed, the add button keeps its row's width and the sort button reads as one.
        View add = JobSteps.tappable(chat.findViewById(ViewIds.btn_add_actions));
        // Compares the add button's width with its parent's, the row that holds it.
        assertEquals(((View) add.getParent()).getWidth(), add.getWidth());
        assertEquals("Sort", ((TextView) JobSteps.tappable(chat.findViewById(ViewIds.actions_sort_by))).getText().toString());
        // In the conversation, each to-do's card reads on its fill.
        TabLayout tabs = chat.findViewById(ViewIds.tab_layout);
        // Tab 0 is the conversation's feed, where each to-do is shown as a card.
        JobSteps.tappable(tabs.getTabAt(0).view).performClick();
        idle();
        for (String text : new String[]{"Buy milk", "Call Bob"}) {
            TextView name = (TextView) find(chat.getWindow().getDecorView(), text);
            // Each card's title text must reach a contrast of at least 4.5 against the fill it is
            // drawn on, as ChatJobTest.contrastOnFill measures it.
            assertTrue(text + " contrast " + ChatJobTest.contrastOnFill(name), ChatJobTest.contrastOnFill(name) >= 4.5);
        }
    }

    @Test
    public void approvalsAreMadeForEachMemberListedAndApproved() throws Exception {
        // Bob's approval is made first, so the checks below take index 0 as Bob's and index 1 as
        // alice's; this relies on getUserIds listing ids in creation order.
        for (String member : new String[]{BOB, "alice"}) {
            Activity newAction = addFromPanel("Approval");
            ((TextView) newAction.findViewById(ViewIds.et_action_title)).setText("Sign off, " + member);
            assignAndSend(newAction, member);
        }

        List<String> transactions = server.getUserIds(boardId, "", "transactions");
        assertEquals(2, transactions.size());
        assertEquals("Sign off, " + BOB, server.getAccessToken(boardId, transactions.get(0), "title"));
        // The type count of alice's approval; the acknowledgement, file request and ID
        // verification tests check theirs the same way.
        assertEquals(10, server.getCount(boardId, transactions.get(1), "type"));
        idle();
        assertNotNull(find(chat.findViewById(ViewIds.recyclerview_actions), "Sign off, " + BOB));
        assertNotNull(find(chat.findViewById(ViewIds.recyclerview_actions), "Sign off, alice"));
        click(chat.findViewById(ViewIds.recyclerview_actions), "Sign off, alice");
        idle();
        Activity details = next(chat);
        JobSteps.onFirstScreen(details, "Sign off, alice");
        // The details open for alice, the signed-in assignee, which is why her Approve is shown.
        click(details.getWindow().getDecorView(), "Approve");
        idle();
        // Alice approves hers: her step and transaction are done; Bob's waits.
        List<String> steps = server.getUserIds(boardId, "", "steps");
        assertEquals(20, server.getCount(boardId, steps.get(1), "status"));
        assertEquals(30, server.getCount(boardId, transactions.get(1), "status"));
        assertEquals(10, server.getCount(boardId, transactions.get(0), "status"));
        assertNotNull(find(details.getWindow().getDecorView(), "Approved"));
        assertNull(find(details.getWindow().getDecorView(), "Approve"));
    }

    @Test
    public void acknowledgementsAreMadeForEachMemberListedAndAcknowledged() throws Exception {
        for (String member : new String[]{BOB, "alice"}) {
            Activity newAction = addFromPanel("Acknowledgement");
            ((TextView) newAction.findViewById(ViewIds.et_action_title)).setText("Read, " + member);
            assignAndSend(newAction, member);
        }

        List<String> transactions = server.getUserIds(boardId, "", "transactions");
        assertEquals(2, transactions.size());
        assertEquals(20, server.getCount(boardId, transactions.get(1), "type"));
        idle();
        RecyclerView list = chat.findViewById(ViewIds.recyclerview_actions);
        assertNotNull(find(list, "Read, " + BOB));
        click(list, "Read, alice");
        idle();
        Activity details = next(chat);
        JobSteps.onFirstScreen(details, "Read, alice");
        // The assignee acknowledges and confirms: the step is done, the acknowledgement completed.
        click(details.getWindow().getDecorView(), "Acknowledge");
        idle();
        // Acknowledging opens a confirm dialog; its positive button sends the acknowledgement.
        JobSteps.tappable(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        idle();
        List<String> steps = server.getUserIds(boardId, "", "steps");
        assertEquals(20, server.getCount(boardId, steps.get(1), "status"));
        assertEquals(30, server.getCount(boardId, transactions.get(1), "status"));
        // Bob's step, index 0, keeps status 0 after alice's acknowledgement.
        assertEquals(0, server.getCount(boardId, steps.get(0), "status"));
        assertNotNull(find(details.getWindow().getDecorView(), "Completed"));
        assertNull(find(details.getWindow().getDecorView(), "Acknowledge"));
    }

    @Test
    public void fileRequestIsMadeThenAnsweredWithAFile() throws Exception {
        Activity newAction = addFromPanel("File request");
        ((TextView) newAction.findViewById(ViewIds.et_action_title)).setText("Send your ID");
        // Two roles: the first is given to alice, who uploads, the second to Bob, who reviews, so
        // step 0 is hers and step 1 his.
        assignAndSend(newAction, "alice", BOB);
        List<String> transactions = server.getUserIds(boardId, "", "transactions");
        assertEquals(1, transactions.size());
        assertEquals(30, server.getCount(boardId, transactions.get(0), "type"));
        idle();

        // Alice, who is asked, opens the request, adds a file from the device and submits.
        click(chat.findViewById(ViewIds.recyclerview_actions), "Send your ID");
        idle();
        Activity details = next(chat);
        JobSteps.onFirstScreen(details, "Send your ID");
        click(details.getWindow().getDecorView(), "Upload");
        idle();
        Activity upload = next(details);
        // A document picker matching ACTION_OPEN_DOCUMENT for openable content of any type is
        // registered, so the upload screen's file entry has an activity to start.
        android.content.IntentFilter documents = new android.content.IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        documents.addCategory(Intent.CATEGORY_OPENABLE);
        documents.addCategory(Intent.CATEGORY_DEFAULT);
        documents.addDataType("*/*");
        android.content.ComponentName picker = new android.content.ComponentName("documents.invalid", "documents.invalid.Pick");
        shadowOf(upload.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(upload.getPackageManager()).addIntentFilterForActivity(picker, documents);
        // Each pass writes a file into the app's files dir and returns its Uri as the picker's
        // result, so the upload screen gets id.txt first, then address.txt.
        for (String name : new String[]{"id.txt", "address.txt"}) {
            click(upload.getWindow().getDecorView(), "File");
            idle();
            click(upload.getWindow().getDecorView(), "Label 40");
            idle();
            java.io.File picked = new java.io.File(upload.getFilesDir(), name);
            java.nio.file.Files.write(picked.toPath(), "Alice's ID".getBytes());
            // getNextStartedActivityForResult pops the pending request, and the result is
            // delivered against that same intent.
            shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(android.net.Uri.fromFile(picked)));
            idle();
        }
        // Each file's row shows its file, without the buttons its code keeps for failed uploads.
        for (String name : new String[]{"id.txt", "address.txt"}) {
            View row = find(upload.getWindow().getDecorView(), name);
            // Climbs from the name's text to the view directly under the RecyclerView, the file's
            // whole row.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            for (TextView shown : JobSteps.texts(row, new java.util.ArrayList<>())) {
                assertFalse(shown.getText() + " shown in " + name + "'s row", shown instanceof android.widget.Button);
            }
        }
        click(upload.getWindow().getDecorView(), "Submit");
        idle();
        assertTrue(upload.isFinishing());

        // Her step is done and the file is the request's; Bob's review waits.
        List<String> steps = server.getUserIds(boardId, "", "steps");
        assertEquals(20, server.getCount(boardId, steps.get(0), "status"));
        assertEquals(0, server.getCount(boardId, steps.get(1), "status"));
        // One reference per uploaded file, in pick order, each holding one file whose name is
        // checked below.
        List<String> references = server.getUserIds(boardId, transactions.get(0), "transaction_references");
        assertEquals(2, references.size());
        for (int i = 0; i < 2; i++) {
            String file = server.getUserIds(boardId, references.get(i), "reference_files").get(0);
            assertEquals(i == 0 ? "id.txt" : "address.txt", server.getAccessToken(boardId, file, "name"));
        }
        assertNotNull(find(details.getWindow().getDecorView(), "id.txt"));
        assertNotNull(find(details.getWindow().getDecorView(), "address.txt"));
        assertNotNull(find(details.getWindow().getDecorView(), "Completed"));
        assertNotNull(find(chat.findViewById(ViewIds.recyclerview_actions), "No your turn actions"));
        assertNotNull(find(chat.findViewById(ViewIds.recyclerview_actions), "Send your ID"));

        // Bob, the reviewer, signs in, opens the request and confirms the file: the request is done.
        com.belrazo.mepsdk.JobSteps.signIn(BOB);
        MepClient.openChat(boardId, 0L, null);
        idle();
        // The details screen queued nothing, so next takes the chat that openChat queued on the
        // application.
        Activity bobsChat = next(details);
        TabLayout tabs = bobsChat.findViewById(ViewIds.tab_layout);
        // As in setUp, the last tab is Actions.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        click(bobsChat.findViewById(ViewIds.recyclerview_actions), "Send your ID");
        idle();
        Activity review = next(bobsChat);
        click(review.getWindow().getDecorView(), "Confirm");
        idle();
        assertEquals(20, server.getCount(boardId, steps.get(1), "status"));
        assertEquals(30, server.getCount(boardId, transactions.get(0), "status"));
        assertNull(find(review.getWindow().getDecorView(), "Confirm"));
    }

    @Test
    public void idVerificationIsMadeAndRun() throws Exception {
        // The integration server's url is published as a system property for the app to find; the
        // finally block clears it and stops the server so later tests don't see either.
        JumioIntegrationServer jumio = new JumioIntegrationServer(0);
        System.setProperty("integration.server", jumio.url());
        try {
            Activity newAction = addFromPanel("ID verification");
            ((TextView) newAction.findViewById(ViewIds.et_action_title)).setText("Verify your ID");
            assign(newAction, "alice");
            ((TextView) newAction.findViewById(ViewIds.tv_data_center)).setText(newAction.getString(app.resources.StringRes.data_center_us));
            ((TextView) newAction.findViewById(ViewIds.tv_client_id)).setText("client");
            ((TextView) newAction.findViewById(ViewIds.tv_client_secret)).setText("secret");
            click(newAction.getWindow().getDecorView(), "Next");
            idle();
            click(newAction.getWindow().getDecorView(), "Send");
            idle();
            assertTrue(newAction.isFinishing());
            List<String> transactions = server.getUserIds(boardId, "", "transactions");
            assertEquals(78, server.getCount(boardId, transactions.get(0), "type"));

            idle();
            click(chat.findViewById(ViewIds.recyclerview_actions), "Verify your ID");
            idle();
            Activity details = next(chat);
            JobSteps.onFirstScreen(details, "Verify your ID");
            click(details.getWindow().getDecorView(), "Start verification");
            idle();
            // The device has a browser, which the verification link opens in.
            android.content.ComponentName browser = new android.content.ComponentName("browser.invalid", "browser.invalid.Browser");
            android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addCategory(Intent.CATEGORY_BROWSABLE);
            web.addDataScheme("http");
            shadowOf(details.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(details.getPackageManager()).addIntentFilterForActivity(browser, web);
            JobSteps.tappable(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
            idle();
            // getNextStartedActivity pops started intents one by one, so earlier starts are
            // skipped until the first ACTION_VIEW, the verification link.
            Intent link = shadowOf(details).getNextStartedActivity();
            while (!Intent.ACTION_VIEW.equals(link.getAction())) {
                link = shadowOf(details).getNextStartedActivity();
            }
            // The browser opens the link: the verification there ends verified.
            new java.net.URL(link.getDataString()).openStream().close();
            // Only one verification exists, so the first value is the one the link ran.
            assertEquals("VERIFIED", jumio.verifications().values().iterator().next().get("status").getAsString());
            // The service reports the verified check to the server: its step is done, and the
            // screen, told through its subscription, shows it so.
            idle();
            assertEquals(20, server.getCount(boardId, server.getUserIds(boardId, "", "steps").get(0), "status"));
            assertEquals(30, server.getCount(boardId, transactions.get(0), "status"));
            assertNotNull(find(details.getWindow().getDecorView(), "Completed"));
        } finally {
            System.clearProperty("integration.server");
            jumio.stop();
        }
    }

    @Test
    public void meetingRequestOpensItsScheduler() throws Exception {
        Activity newAction = addFromPanel("Meeting request");
        ((TextView) newAction.findViewById(ViewIds.et_action_title)).setText("Talk with Bob");
        assign(newAction, BOB);
        // After its assignees, the request's scheduler opens with its duration and window to set.
        assertNotNull(find(newAction.getWindow().getDecorView(), "Duration minutes: 30"));
        // Both controls are only asserted tappable; nothing is clicked.
        JobSteps.tappable(newAction.findViewById(ViewIds.layout_duration));
        JobSteps.tappable(newAction.findViewById(ViewIds.layout_schedule_window));
    }

    /** The Actions tab's add button, then the panel's entry with the label. */
    private Activity addFromPanel(String label) throws Exception {
        // The add button opens the panel inside the conversation screen; the entry starts the new
        // action's activity.
        JobSteps.tappable(chat.findViewById(ViewIds.btn_add_actions)).performClick();
        idle();
        RecyclerView entries = chat.findViewById(ViewIds.file_import_container).findViewById(ViewIds.file_import_list);
        // Scrolls one position at a time until the label is shown or every item has been passed,
        // since the list only holds views for rows laid out.
        for (int i = 0; i < entries.getAdapter().getItemCount() && find(entries, label) == null; i++) {
            entries.scrollToPosition(i);
            idle();
        }
        click(entries, label);
        idle();
        return next(chat);
    }

    /** Next, each role's assignee picked from the conversation's members, Next, then Send on the preview. */
    private void assignAndSend(Activity newAction, String... members) throws Exception {
        assign(newAction, members);
        click(newAction.getWindow().getDecorView(), "Send");
        idle();
        assertTrue(newAction.isFinishing());
    }

    /** Next, each role's assignee picked from the conversation's members, then Next. */
    private void assign(Activity newAction, String... members) throws Exception {
        // Roles are filled in row order: the i-th laid-out row gets members[i], so fewer members
        // leave later roles empty and more than the shown rows would fail at getChildAt.
        click(newAction.getWindow().getDecorView(), "Next");
        idle();
        RecyclerView roles = newAction.findViewById(ViewIds.action_assignees_role_list);
        for (int i = 0; i < members.length; i++) {
            JobSteps.tappable(roles.getChildAt(i).findViewById(ViewIds.layout_select)).performClick();
            idle();
            Activity picker = next(newAction);
            // Must be read straight after next, which set it, before any other next call replaces
            // it.
            Intent pick = lastStarted;
            click(picker.getWindow().getDecorView(), members[i]);
            idle();
            assertTrue(picker.isFinishing());
            // The picker's finishing result is fed back by hand, as a framework start would,
            // against the intent that started it.
            shadowOf(newAction).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            idle();
        }
        click(newAction.getWindow().getDecorView(), "Next");
        idle();
    }

    /**
     * Five rounds of a 10 ms sleep and a main looper drain, giving background work time to post
     * its answers and the looper time to run them.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Set by next and read by assign; shared across all tests since it is static.
     */
    private static Intent lastStarted;

    /** Builds the activity that the given one (or, from no activity, the application) started last. */
    private static Activity next(Activity from) throws Exception {
        // An activity's own started queue is checked first; the application's catches starts made
        // through the application context.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("nothing started from " + from, intent);
        lastStarted = intent;
        // The activity is built by class name from the intent and taken through create, start and
        // resume with that intent.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        idle();
        return activity;
    }

    /**
     * Depth-first, in child order; matches only a shown TextView whose whole text equals the given
     * one, and returns the first.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the clickable view that holds the shown text. */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " on screen", view);
        // Climbs to the nearest clickable ancestor, since a row, not its text, often takes the
        // click.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        // tappable asserts the view is shown, sized, enabled and uncovered before the click.
        JobSteps.tappable(view).performClick();
    }

    /** Clicks the month's day that can be picked. */
    private static boolean clickDay(View view, int day) {
        // Matches an enabled, shown day cell whose text is the day number; the first match,
        // depth-first, is clicked.
        if (view instanceof CheckedTextView && view.isEnabled() && view.isShown() && String.valueOf(day).contentEquals(((TextView) view).getText())) {
            return JobSteps.tappable(view).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Stops at the first subtree that clicked a day, so at most one cell is clicked.
                if (clickDay(((ViewGroup) view).getChildAt(i), day)) {
                    return true;
                }
            }
        }
        return false;
    }
}
