package com.belrazo.mepsdk.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.JobSteps;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * An integration's transactions, from the SDK dashboard's transaction card: listed, one opened and
 * its step acted on. The integration (another client of the server, with its own callback server)
 * makes them and, told of the action at its callback URL, completes the step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransactionJobTest {

    @Test
    public void transactionsAreListedOpenedAndAStepCompleted() throws Exception {
        Activity shell = JobSteps.signIn();
        // Tests before this one in the JVM leave their sessions' transaction processor behind; it is let go
        // as a sign-out would, and the next one serves this session's transactions.
        app.chat.TransactionProcessor.getInstance().onChanged();
        UploadService server = (UploadService) SdkManager.getSdk();
        ApiRequest board = new ApiRequest("CREATE_BOARD");
        board.putParam("is_transaction", true);
        board.putParam("user_ids", Collections.singletonList(server.getUserId()));
        String boardId = server.requestAs("bank", board).getData().getString("board_id");
        HttpServer integration = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        integration.createContext("/", exchange -> {
            JSONObject body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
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
        Activity dashboard = JobSteps.next();
        JobSteps.tappable(dashboard.findViewById(ViewIds.transactionLayout)).performClick();
        idle();
        Activity list = JobSteps.next();
        assertNotNull(JobSteps.shown(list, "Approve budget"));
        View row = JobSteps.shown(list, "Approve loan");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        JobSteps.tappable(row).performClick();
        idle();
        Activity details = JobSteps.next();
        JobSteps.onFirstScreen(details, "Approve loan");
        JobSteps.tap(details, "Approve");
        // The integration hears of the action over HTTP, on its own thread.
        for (int i = 0; i < 500 && JobSteps.shown(details, "Status completed") == null; i++) {
            idle();
        }
        integration.stop(0);

        // The approved one is completed; the other stays open.
        for (String transaction : server.getUserIds(boardId, "", "transactions")) {
            String title = server.getAccessToken(boardId, transaction, "title");
            assertEquals(title, "Approve loan".equals(title) ? 30 : 10, server.getCount(boardId, transaction, "status"));
        }
        assertNotNull(JobSteps.shown(details, "Status completed"));
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }
}
