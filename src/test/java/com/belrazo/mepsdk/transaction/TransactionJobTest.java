package com.belrazo.mepsdk.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * An integration's transactions, from the SDK dashboard's transaction card: listed, filtered through Share
 * and the filters dropped again from the filter row, one opened and approved, the other rejected, the list following each. The integration (another client of the server, with its own callback server)
 * makes them and, told of the action at its callback URL, completes the step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransactionJobTest {

    @Test
    public void transactionsAreListedThenOneApprovedOneRejected() throws Exception {
        Activity shell = JobSteps.signIn();
        // Tests before this one in the JVM leave their sessions' transaction processor behind; it is let go
        // as a sign-out would, and the next one serves this session's transactions.
        app.chat.TransactionProcessor.getInstance().onChanged();
        UploadService server = (UploadService) SdkManager.getSdk();
        HttpServer integration = startIntegration(server);
        // Each transaction is a board of its own.
        List<String> boards = new ArrayList<>();
        String[][] tags = {{"EUR", "12"}, {"USD", "50"}};
        for (String title : new String[] {"Approve loan", "Approve budget"}) {
            ApiRequest board = new ApiRequest("CREATE_BOARD");
            board.putParam("is_transaction", true);
            board.putParam("user_ids", Collections.singletonList(server.getUserId()));
            String boardId = server.requestAs("bank", board).getData().getString("board_id");
            boards.add(boardId);
            ApiRequest transaction = new ApiRequest("CREATE_TRANSACTION");
            transaction.setObjectId(boardId);
            transaction.putParam("type", 10);
            transaction.putParam("title", title);
            transaction.putParam("status", 10);
            transaction.putParam("callback_url", "http://localhost:" + integration.getAddress().getPort() + "/actions");
            transaction.putParam("custom_data", new JSONObject().put("listview",
                    new JSONArray().put(new JSONObject().put("id", "T1").put("label", title)).toString())
                    .put("filter", new JSONObject().put("currency", tags[boards.size() - 1][0]).put("amount", tags[boards.size() - 1][1])).toString());
            transaction.putParam("steps", new JSONArray().put(new JSONObject().put("order_number", "100")
                    .put("assignee_user_id", server.getUserId())
                    .put("actions", new JSONArray().put(new JSONObject().put("id", "approve").put("text", "Approve"))
                            .put(new JSONObject().put("id", "reject").put("text", "Reject")).toString())));
            server.requestAs("bank", transaction);
        }

        MepClient.showMepWindow(shell);
        idle();
        Activity dashboard = JobSteps.next();
        JobSteps.tappable(dashboard.findViewById(ViewIds.transactionLayout)).performClick();
        idle();
        Activity list = JobSteps.next();
        JobSteps.onFirstScreen(list, "Approve budget");
        assertEquals("2", ((TextView) list.findViewById(ViewIds.tvCount)).getText().toString());
        assertTrue(ChatJobTest.contrastOnFill(list.findViewById(ViewIds.tvCount)) >= 4.5);
        // Export and Share, from the overflow, each open over the list on a screen of their own; their fields
        // take the taps, Share's sub-category opens its picker over it, and back returns to the list.
        JobSteps.tappable(openFromOverflow(list, "Menu export").findViewById(ViewIds.search_input)).performClick();
        ChatJobTest.png(list, "transaction-export");
        backToList(list);
        View share = openFromOverflow(list, "Menu share");
        assertFalse(share.findViewById(ViewIds.o9).isShown());
        assertFalse(share.findViewById(ViewIds.n9).isShown());
        JobSteps.tappable(share.findViewById(ViewIds.Tk)).performClick();
        idle();
        topScreen(list, 3);
        ChatJobTest.png(list, "transaction-share-picker");
        list.onBackPressed();
        idle();
        topScreen(list, 2);
        ChatJobTest.png(list, "transaction-share");
        // Created: two days tapped in the calendar and OK make the range the row reads; Clear drops it again.
        JobSteps.tappable(share.findViewById(ViewIds.Xi)).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        tapDay(picker, 10);
        tapDay(picker, 12);
        JobSteps.tappable(picker.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        idle();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 10);
        String range = DateUtils.formatDateTime(list, day.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + " - ";
        day.set(Calendar.DAY_OF_MONTH, 12);
        range += DateUtils.formatDateTime(list, day.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        assertEquals(range, ((TextView) share.findViewById(ViewIds.AB)).getText().toString());
        JobSteps.tappable(share.findViewById(ViewIds.SE)).performClick();
        idle();
        // The amount inputs show once a currency is picked and Amount tapped, and their text makes the amount's summary.
        JobSteps.tappable(share.findViewById(ViewIds.Vi)).performClick();
        idle();
        topScreen(list, 3);
        JobSteps.tap(list, "EUR");
        list.onBackPressed();
        idle();
        JobSteps.tappable(share.findViewById(ViewIds.si)).performClick();
        idle();
        // A lone decimal point beside a set bound is no number yet, and the range check takes it without failing.
        ((TextView) JobSteps.tappable(share.findViewById(ViewIds.n9))).setText("20");
        ((TextView) JobSteps.tappable(share.findViewById(ViewIds.o9))).setText(".");
        ((TextView) JobSteps.tappable(share.findViewById(ViewIds.o9))).setText("5");
        ((TextView) JobSteps.tappable(share.findViewById(ViewIds.n9))).setText("20");
        idle();
        assertEquals("SG: 5 EUR, 20 EUR", ((TextView) share.findViewById(ViewIds.oA)).getText().toString());
        ChatJobTest.png(list, "transaction-share-amount");
        // Apply narrows the list; the filter row shows each filter with a remove control, and each removal refilters it.
        JobSteps.tappable(share.findViewById(ViewIds.t4)).performClick();
        idle();
        ChatJobTest.png(list, "transaction-filtered");
        removeFilter(list, "5 EUR - 20 EUR", "Approve loan", "Approve budget");
        removeFilter(list, "EUR", "Approve loan", "Approve budget");
        assertFalse(list.findViewById(ViewIds.filterList).isShown());
        JobSteps.onFirstScreen(list, "Approve budget");
        assertEquals("2", ((TextView) list.findViewById(ViewIds.tvCount)).getText().toString());
        act(list, "Approve loan", "Approve");
        // The approved one is completed and leaves the list, as the code's rule has it; the sync banner is gone.
        assertNull(JobSteps.shown(list, "Approve loan"));
        assertEquals("1", ((TextView) list.findViewById(ViewIds.tvCount)).getText().toString());
        assertFalse(list.findViewById(ViewIds.progress_container).isShown());
        act(list, "Approve budget", "Reject");
        JobSteps.onFirstScreen(list, "No transactions");
        assertEquals("0", ((TextView) list.findViewById(ViewIds.tvCount)).getText().toString());
        assertTrue(ChatJobTest.contrastOnFill(list.findViewById(ViewIds.tvCount)) >= 4.5);
        assertFalse(list.findViewById(ViewIds.progress_container).isShown());
        integration.stop(0);

        // Each step took its button; both transactions are completed.
        for (int i = 0; i < 2; i++) {
            String step = server.getUserIds(boards.get(i), "", "steps").get(0);
            assertEquals(i == 0 ? "approve" : "reject", server.getAccessToken(boards.get(i), step, "btn_id"));
            assertEquals(30, server.getCount(boards.get(i), server.getUserIds(boards.get(i), "", "transactions").get(0), "status"));
        }
    }

    @Test
    public void twoTransactionsOfOneBoardAreEachApproved() throws Exception {
        Activity shell = JobSteps.signIn();
        app.chat.TransactionProcessor.getInstance().onChanged();
        UploadService server = (UploadService) SdkManager.getSdk();
        ApiRequest board = new ApiRequest("CREATE_BOARD");
        board.putParam("is_transaction", true);
        board.putParam("user_ids", Collections.singletonList(server.getUserId()));
        String boardId = server.requestAs("bank", board).getData().getString("board_id");
        HttpServer integration = startIntegration(server);
        for (String title : new String[] {"Approve loan", "Approve budget"}) {
            ApiRequest transaction = new ApiRequest("CREATE_TRANSACTION");
            transaction.setObjectId(boardId);
            transaction.putParam("type", 10);
            transaction.putParam("title", title);
            transaction.putParam("status", 10);
            transaction.putParam("callback_url", "http://localhost:" + integration.getAddress().getPort() + "/actions");
            transaction.putParam("custom_data", new JSONObject().put("listview",
                    new JSONArray().put(new JSONObject().put("id", "T1").put("label", title)).toString()).toString());
            transaction.putParam("steps", new JSONArray().put(new JSONObject().put("order_number", "100")
                    .put("assignee_user_id", server.getUserId())
                    .put("actions", new JSONArray().put(new JSONObject().put("id", "approve").put("text", "Approve")).toString())));
            server.requestAs("bank", transaction);
        }

        MepClient.showMepWindow(shell);
        idle();
        JobSteps.tappable(JobSteps.next().findViewById(ViewIds.transactionLayout)).performClick();
        idle();
        Activity list = JobSteps.next();
        JobSteps.onFirstScreen(list, "Approve budget");
        // A batch half processed as the sync bar first shows (as on opening the list): its line is filled halfway.
        ((binder.approval.ProcessView) list).showProcessingInfo(2, 1, 0);
        idle();
        ViewGroup line = list.findViewById(ViewIds.progress_line);
        assertEquals(line.getWidth() / 2, line.getChildAt(0).getWidth());
        ((binder.approval.ProcessView) list).showProcessingInfo(0, 0, 0);
        // Each sends its own step, not the board's first transaction's.
        act(list, "Approve loan", "Approve");
        act(list, "Approve budget", "Approve");
        integration.stop(0);
    }

    /** An integration that completes the step it is told of, with the button it is told of, as the bank. */
    private static HttpServer startIntegration(UploadService server) throws IOException {
        HttpServer integration = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        integration.createContext("/", exchange -> {
            JSONObject body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            String boardId = body.optString("binder_id");
            for (String step : server.getUserIds(boardId, "", "steps")) {
                if (String.valueOf(server.getTimestamp(boardId, step, "sequence")).equals(body.optString("step_id"))) {
                    ApiRequest submit = new ApiRequest("SUBMIT_TRANSCATION_STEP");
                    submit.setObjectId(boardId);
                    submit.setItemId(server.getAccessToken(boardId, step, "parent"));
                    submit.putParam("step_id", step);
                    submit.putParam("btn_id", body.optString("button_id"));
                    submit.putParam("status", 20);
                    // The bank's change reaches the server between the app's own requests, not across them.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> server.requestAs("bank", submit));
                }
            }
            byte[] ok = "{\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        integration.start();
        return integration;
    }

    /** Opens the listed transaction, taps the step's button, waits for the integration to complete it, and goes back. */
    private static void act(Activity list, String title, String button) throws Exception {
        JobSteps.tap(list, title);
        Activity details = JobSteps.next();
        JobSteps.onFirstScreen(details, title);
        JobSteps.tap(details, button);
        // The integration hears of the action over HTTP, on its own thread.
        for (int i = 0; i < 500 && JobSteps.shown(details, "Status completed") == null; i++) {
            idle();
        }
        assertNotNull(JobSteps.shown(details, "Status completed"));
        details.onBackPressed();
        idle();
    }

    /** Checks that the list shows the one title and not the other, then taps the filter's remove control in the filter row. */
    private static void removeFilter(Activity list, String label, String shown, String hidden) throws InterruptedException {
        assertEquals(1, ((ViewGroup) list.findViewById(ViewIds.fragment_container)).getChildCount());
        JobSteps.onFirstScreen(list, shown);
        assertNull(JobSteps.shown(list, hidden));
        ViewGroup row = list.findViewById(ViewIds.filterList);
        View chip = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView title = row.getChildAt(i).findViewById(ViewIds.tv_title);
            chip = title != null && title.isShown() && title.getHeight() > 0 && label.contentEquals(title.getText()) ? row.getChildAt(i) : chip;
        }
        assertNotNull("no filter " + label + " shown", chip);
        assertTrue(label + " lies at " + chip.getLeft() + "-" + chip.getRight(), chip.getLeft() >= 0 && chip.getRight() <= row.getWidth());
        View remove = chip.findViewById(ViewIds.iv_transaction_action);
        JobSteps.tappable(remove).performClick();
        idle();
    }

    /** Taps the day of the month the calendar shows; its pager keeps the months beside it off screen. */
    private static void tapDay(AlertDialog picker, int day) throws InterruptedException {
        ArrayList<View> days = new ArrayList<>();
        View window = picker.getWindow().getDecorView();
        window.findViewsWithText(days, String.valueOf(day), View.FIND_VIEWS_WITH_TEXT);
        for (View view : days) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            if (view instanceof CheckedTextView && String.valueOf(day).contentEquals(((TextView) view).getText())
                    && at[0] >= 0 && at[0] + view.getWidth() <= window.getWidth()) {
                JobSteps.tappable(view).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no day " + day + " shown");
    }

    /** Picks the item from the list's overflow and returns the screen it adds over the list. */
    private static View openFromOverflow(Activity list, String item) throws Exception {
        ArrayList<View> more = new ArrayList<>();
        list.findViewById(ViewIds.toolbar).findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        JobSteps.tappable(more.get(0)).performClick();
        idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals(item)) {
                menu.performItemClick(JobSteps.tappable(menu.getChildAt(i - menu.getFirstVisiblePosition())), i, i);
            }
        }
        idle();
        return topScreen(list, 2);
    }

    /** Checks that the last of the container's screens fills it on a background of its own and takes the taps; returns it. */
    private static View topScreen(Activity list, int screens) {
        ViewGroup container = list.findViewById(ViewIds.fragment_container);
        assertEquals(screens, container.getChildCount());
        View screen = container.getChildAt(screens - 1);
        assertEquals(container.getWidth() + "x" + container.getHeight(), screen.getWidth() + "x" + screen.getHeight());
        assertEquals(PixelFormat.OPAQUE, screen.getBackground().getOpacity());
        assertTrue(screen.isClickable());
        return screen;
    }

    private static void backToList(Activity list) throws InterruptedException {
        list.onBackPressed();
        idle();
        assertEquals(1, ((ViewGroup) list.findViewById(ViewIds.fragment_container)).getChildCount());
        JobSteps.tappable(JobSteps.onFirstScreen(list, "Approve budget"));
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }
}
