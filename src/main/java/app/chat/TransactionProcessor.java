/*
 * Runs the actions a user picks on transaction steps and tracks their progress. One shared
 * instance from getInstance either hands an action to the transaction callback stored on
 * AccountManager, or POSTs a JSON body with OkHttp to the transaction's callback URL. URL-based
 * actions become PendingAction entries in one shared set. List events from the TransactionManager
 * and HTTP failures or timeouts on TimeoutHandler drive notifyProcessResult, which counts total,
 * done and failed actions and reports them to every ProcessListener. Static helpers also build
 * request bodies and send HTTP requests through the SDK.
 */
package app.chat;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import account2.AccountManager;
import app.feed.CoreManager;
import app.feed.ListListener;
import app.feed.TransactionManager;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import androidx.collection.ArrayMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TransactionManager.TransactionListener to receive onChanged, which tears the whole
 * instance down.
 */
public final class TransactionProcessor implements TransactionManager.TransactionListener {
    private static final String TAG = "j";

    /**
     * Holds the actions sent to callback URLs, in insertion order. Entries are deduplicated
     * through PendingAction.equals before adding. They are dropped when their transaction is
     * deleted or once all are done. process and processBulk clear them whenever no batch is
     * processing.
     */
    private final Set<PendingAction> pendingActions = new LinkedHashSet<>();
    private final LinkedHashSet<ProcessListener> listeners = new LinkedHashSet<>();
    /**
     * Carries two kinds of message: MESSAGE_NOTIFY_RESULT asks for a recount and report, and a
     * PendingAction id, posted after the step timeout, marks that action failed.
     */
    private final TimeoutHandler timeoutHandler = new TimeoutHandler();
    private final TransactionManager transactionManager;

    /**
     * Recomputed in notifyProcessResult as total greater than done plus failed. It is set true
     * when a batch is sent. While it is false, the next process or processBulk call starts from an
     * empty set.
     */
    private boolean processing = false;
    private static volatile TransactionProcessor instance;
    /**
     * Added to the TransactionManager just before a batch is sent, and removed once every action
     * is done or on onChanged, so list events refresh the progress counts.
     */
    private final ListListener<UserBinderTransaction> transactionListener = new ListListener<UserBinderTransaction>() {
        @Override
        public void onDeleted(Collection<UserBinderTransaction> collection) {
            if (pendingActions.isEmpty()) {
                return;
            }

            boolean triggerUpdate = false;
            Iterator<PendingAction> iterator = pendingActions.iterator();
            while (iterator.hasNext()) {
                PendingAction pendingAction = iterator.next();
                for (UserBinderTransaction para : collection) {
                    if (para.equals(pendingAction.transaction)) {
                        iterator.remove();
                        triggerUpdate = true;
                        break;
                    }
                }
            }

            // Removal shrinks the total, so the recount can end the batch. For example, total 3
            // and done 2 with the third deleted becomes total 2, done 2, which clears the set.
            if (triggerUpdate && processing) {
                Log.d(TAG, "Processing, delete event received.");
                notifyProcessResult();
            }
        }

        @Override
        public void onCreated(Collection<UserBinderTransaction> collection) {
        }

        @Override
        public void onUpdated(Collection<UserBinderTransaction> collection) {
            if (pendingActions.isEmpty()) {
                return;
            }

            if (!processing) {
                return;
            }

            boolean triggerUpdate = false;
            for (PendingAction pendingAction : pendingActions) {
                for (UserBinderTransaction para : collection) {
                    if (para.equals(pendingAction.transaction)) {
                        // Once the transaction or its step no longer needs processing, cancel the timeout right away.
                        if (isSkippable(pendingAction.transaction, pendingAction.step)) {
                            timeoutHandler.removeMessages(pendingAction.id);
                        }
                        triggerUpdate = true;
                        break;
                    }
                }
            }

            if (triggerUpdate) {
                Log.d(TAG, "Processing, update event received.");
                notifyProcessResult();
            }
        }
    };

    /**
     * Binds to the TransactionManager returned by CoreManager's getFileManager and registers for
     * onChanged. The list listener is added separately, only when a batch starts.
     */
    private TransactionProcessor() {
        transactionManager = CoreManager.getInstance().getFileManager();
        transactionManager.addListener(this);
    }

    /**
     * Builds the JSON POSTed to a callback URL: binder id, transaction and step sequences as
     * strings, the action id as button_id, its payload, and the assignee without name or phone. It
     * returns null if any put fails, and callers treat that as a failed action.
     */
    private static String buildRequestBody(@NonNull final BinderTransaction transaction, @NonNull final BinderTransaction.Step step, @NonNull final BinderTransaction.StepAction action) {
        try {
            JSONObject body = new JSONObject();
            body.put("binder_id", transaction.getCustomFolderNameOrDefault());
            body.put("transaction_id", String.valueOf(transaction.getSequence()));
            body.put("step_id", String.valueOf(step.getSequence()));
            body.put("button_id", action.id);
            body.put("payload", action.payload);
            JSONObject assignee = buildUserInfo(step, false);
            Log.d(TAG, "generateRequestBody: assignee={}", assignee);
            if (assignee != null) {
                body.put("assignee", assignee);
            }
            return body.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to composite Json body for " + describeAction(transaction, step, action), e);
            return null;
        }
    }

    /**
     * Recounts and reports progress. For example, total 3, done 1, failed 1 keeps processing true.
     * Done 2, failed 1 sets it false but keeps the set. Only done equal to total clears the set
     * and unregisters the list listener. Listeners still receive the counts taken before clearing.
     */
    private void notifyProcessResult() {
        if (pendingActions.isEmpty()) {
            return;
        }

        int[] status = countStatuses();
        processing = status[0] > (status[1] + status[2]);
        if (status[0] == status[1]) {
            pendingActions.clear();
            transactionManager.removeTransactionListener(transactionListener);
        }

        Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}", status[0], status[1], status[2]);
        for (ProcessListener processListener : listeners) {
            processListener.onProcessProgress(status[0], status[1], status[2]);
        }
    }

    /**
     * Generate user info JsonObject.
     */
    private static JSONObject buildUserInfo(
            @NonNull final BinderTransaction.Step step,
            boolean newAction) {
        // Returns null when the step has no assignee or a put fails. Otherwise it returns only the
        // non-empty id, email and unique id, plus actor name and phone number when newAction is
        // true. The object can be empty if the assignee has none of these.
        Log.d(TAG, "generateUserInfo: isNewAction={}", newAction);
        JSONObject user = null;
        BoardUser contact = step.getAssignee();
        if (contact != null) {
            try {
                user = new JSONObject();
                if (!TextUtils.isEmpty(contact.getUserId())) {
                    user.put("user_id", contact.getUserId());
                }
                if (!TextUtils.isEmpty(contact.getEmail())) {
                    user.put("email", contact.getEmail());
                }
                if (!TextUtils.isEmpty(contact.getUniqueId())) {
                    user.put("unique_id", contact.getUniqueId());
                }
                if (newAction) {
                    String actorName = ActorNames.getNameForContact(contact);
                    if (!TextUtils.isEmpty(actorName)) {
                        user.put("name", actorName);
                    }
                    if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
                        user.put("phone_number", contact.getPhoneNumber());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return user;
    }

    /**
     * Bridges an SDK response to a String callback. On success it passes the response data's
     * 'content' string, or null when there is no data. On failure it passes the error code and
     * message. With a null callback the outcome is only logged.
     */
    private static void onHttpResponse(Callback<String> callback, ApiResponse apiResponse, String reqId) {
        Log.d(TAG, "sendHttpRequest: resp received");
        if (apiResponse.isSuccess()) {
            String msg = null;
            ResponseData data = apiResponse.getData();
            if (data != null) {
                msg = data.getString("content");
            }

            Log.d(TAG, "sendHttpRequest: response={}", msg);
            if (callback != null) {
                callback.onSuccess(msg);
            }
        } else {
            if (callback != null) {
                Log.e(TAG, "sendHttpRequest: error!");
                callback.onError3(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            }
        }
    }

    /**
     * Wraps a POST to url in an envelope: method, url, a JSON Content-Type header, and the payload
     * parsed as JSON under body.json. It sends that to the integration requests endpoint on the
     * host given by AccountManager's getEmail. If the payload is not valid JSON, the error is
     * logged and the envelope goes out with method, url and headers but no body.
     */
    public static void forwardHttpRequest(String url, String payload, String token, Callback<String> callback) {
        Log.d(TAG, "forwardHttpRequest: url={}", url);
        JSONObject req = new JSONObject();
        try {
            req.put("method", "POST");
            req.put("url", url);
            // Add extra headers
            JSONArray headers = new JSONArray();
            JSONObject header = new JSONObject();
            header.put("name", "Content-Type");
            header.put("value", "application/json");
            headers.put(header);
            req.put("headers", headers);
            // Create body
            JSONObject body = new JSONObject();
            JSONObject payloadJson = new JSONObject(payload);
            body.put("json", payloadJson);
            req.put("body", body);
        } catch (JSONException ex) {
            Log.e(TAG, "forwardHttpRequest: error={}", ex);
            ex.printStackTrace();
        }

        Map<String, String> headers = new HashMap<>();
        // The token travels only in this header map, which sendHttpRequest adds as extra_headers.
        headers.put("Authorization", String.format("Integration access_token=%s", token));
        sendHttpRequest(String.format("https://%s/integration/requests", AccountManager.getInstance().getEmail()), req.toString(), headers, new Callback<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "forwardHttpRequest: success");
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(TAG, "forwardHttpRequest: errorCode={}, message={}", errorCode, errorMsg);
                // Fall back to sending the request directly, without the extra headers.
                sendHttpRequest(url, payload, null, callback);
            }
        });
    }

    /**
     * Sends a POST through the SDK as a SEND_HTTP_REQUEST API request, with a fresh random request
     * id and the profile's binder description as object id. extra_headers is added only for a
     * non-null, non-empty map. The response arrives asynchronously in onHttpResponse.
     */
    public static void sendHttpRequest(String url, String payload, Map<String, String> headers, Callback<String> callback) {
        Log.d(TAG, "sendHttpRequest: url={}", url);

        ApiRequest request = new ApiRequest("SEND_HTTP_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
        request.addParam("method", "POST");
        request.addParam("url", url);
        request.addParam("payload", payload);
        boolean hasHeaders = headers != null && !headers.isEmpty();
        if (hasHeaders) {
            request.addParam("extra_headers", headers);
        }

        // The extra headers may carry an access token, so the request is not logged then.
        Log.d(TAG, "sendHttpRequest: req={}", hasHeaders ? "<redacted>" : request);
        SdkManager.getSdk().sendRequest(request,
            (apiResponse, reqId) -> onHttpResponse(callback, apiResponse, reqId)
        );
    }

    /**
     * Reports one failed action as total 1, done 0, failed 1 to a single listener. A null
     * listener, as process passes for view type 200, is ignored.
     */
    private void notifyListenerFailed(ProcessListener listeners) {
        if (listeners != null) {
            listeners.onProcessProgress(1, 0, 1);
        }
    }

    /**
     * Sends one pending action to its transaction's callback URL; an empty URL returns without
     * scheduling a timeout. The failed flag is reset first, so a retried action counts as in
     * flight again. HTTP outcomes arrive on OkHttp callback threads and go through markFailed,
     * which posts to the handler.
     */
    private void handleAppCallback(final PendingAction pendingAction) {
        String url = pendingAction.transaction.getCallbackUrl();
        Log.d(TAG, "handleTransactionCallbackForApp: url={}", url);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        pendingAction.failed = false;
        final String payload = buildRequestBody(pendingAction.transaction, pendingAction.step, pendingAction.action);
        if (payload == null) {
            markFailed(pendingAction);
            return;
        }

        long timeout = pendingAction.transaction.getStepTimeout();
        // The step timeout, in milliseconds, bounds the whole HTTP call and also the handler
        // timeout scheduled below.
        OkHttpClient client = new OkHttpClient.Builder().callTimeout(timeout, TimeUnit.MILLISECONDS).build();
        RequestBody body = RequestBody.create(MediaType.get("application/json"), payload);
        Request r = new Request.Builder().url(url).post(body).build();
        client.newCall(r).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.i(TAG, "send request for " + pendingAction.toString() + " caught exception, {}", e);
                // Once the transaction has started or the step's status is nonzero, a late network
                // error is ignored.
                if (isSkippable(pendingAction.transaction, pendingAction.step)) {
                    return;
                }
                markFailed(pendingAction);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                Log.d(TAG, "send request for {}, receive response({})", pendingAction.toString(), response);
                if (isSkippable(pendingAction.transaction, pendingAction.step)) {
                    response.close();
                    return;
                }

                if (response.code() != 200) {
                    // Any status code other than 200 is a failure.
                    response.close();
                    markFailed(pendingAction);
                } else {
                    // A 200 response still fails when it has an 'error' object and no 'message'.
                    try {
                        // string() reads and closes the body. A body that is not JSON ends in the
                        // catch and counts as failed.
                        JSONObject respJson = new JSONObject(response.body().string());
                        JSONObject error = respJson.optJSONObject("error");
                        if (error != null) {
                            if (TextUtils.isEmpty(respJson.optString("message", ""))) {
                                markFailed(pendingAction);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "send request for "+pendingAction.toString()+", parse response caught exception.", e);
                        markFailed(pendingAction);
                    }
                }
            }
        });

        // Clear when request sent.
        pendingAction.transaction.setStepData(pendingAction.step, null);
        // The timeout is posted only while the action is still open. If a callback already marked
        // it failed, or the step is resolved, nothing is posted. The message's what is the action
        // id, which TimeoutHandler matches.
        if (!isSkippable(pendingAction.transaction, pendingAction.step) && !pendingAction.isFailed()) {
            timeoutHandler.sendEmptyMessageDelayed(pendingAction.id, timeout);
        }
    }

    /**
     * Passes the action to AccountManager's transaction callback. The data holds the binder id,
     * transaction sequence, step sequence as a string, action id, payload, callback URL and step
     * timeout. It returns false only when no callback is set.
     */
    private boolean handleSdkCallback(String binderId, final @NonNull BinderTransaction transaction, final @NonNull BinderTransaction.Step step, final @NonNull BinderTransaction.StepAction action) {
        listeners.Callback<TransactionData> cb = AccountManager.getInstance().getTransactions();
        if (cb == null) {
            Log.w(TAG, "handleTransactionCallbackForSdk(): no transaction callback!");
            return false;
        }

        cb.onCallback(null, new TransactionData(binderId, transaction.getSequence(), String.valueOf(step.getSequence()), action.id, action.payload, transaction.getCallbackUrl(), transaction.getStepTimeout()));
        return true;
    }

    /**
     * Gives the short form used in log lines and in PendingAction.toString.
     */
    private static String describeAction(BinderTransaction transaction, BinderTransaction.Step step, BinderTransaction.StepAction action) {
        return "ProcessingAction{" +
                "binder=" + transaction.getCustomFolderNameOrDefault() +
                ", id=" + transaction.getSequence() +
                ", step=" + step.getSequence() +
                ", action=" + action.id +
                '}';
    }

    /**
     * Creates the instance on first call, and again after onChanged has reset it.
     */
    public static TransactionProcessor getInstance() {
        if (instance == null) {
            instance = new TransactionProcessor();
        }

        return instance;
    }

    /**
     * Receives the counts for the batch: total actions, how many are done, and how many have
     * failed.
     */
    public interface ProcessListener {
        void onProcessProgress(int total, int done, int failed);
    }

    /**
     * Ties the user's copy of a transaction, step and action to an id that doubles as its timeout
     * message code.
     */
    public static class PendingAction {
        /**
         * Shared id counter. Every construction takes the next id, including instances built only
         * for comparison.
         */
        private static int nextId = 1000;

        private final UserBinderTransaction transaction;
        private final BinderTransaction.Step step;
        private final BinderTransaction.StepAction action;
        private final int id;
        /**
         * Set by markFailed or a timeout and reset when the action is resent. It is read only
         * through isFailed.
         */
        private boolean failed = false;

        PendingAction(@NonNull UserBinderTransaction transaction, @NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;
            this.id = nextId++;
        }

        /**
         * Done when the transaction has started or the step is finished. countStatuses checks this
         * before isFailed, so a done action is never counted as failed.
         */
        public boolean isDone() {
            return transaction.isStarted() || step.isFinished();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PendingAction that = (PendingAction) o;
            return Objects.equals(transaction, that.transaction) &&
                    step.getSequence() == that.step.getSequence() &&
                    Objects.equals(this.action.id, that.action.id);
        }

        /**
         * A started transaction or a step with nonzero status is never reported failed, whatever
         * the flag holds.
         */
        public boolean isFailed() {
            if (transaction.isStarted()) {
                return false;
            }
            if (step.getStatus() != 0) {
                return false;
            }

            return failed;
        }

        @Override
        public int hashCode() {
            return Objects.hash(transaction, step, action);
        }

        @NonNull
        @Override
        public String toString() {
            return describeAction(transaction, step, action);
        }

        /**
         * Message code for a recount. Action ids start at 1000, so they do not take this value of
         * 1.
         */
        private static int MESSAGE_NOTIFY_RESULT = 1;
    }

    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that created it.
     * Recounts and timeouts happen there even when markFailed is called from an OkHttp thread.
     */
    private class TimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Handles the coalesced recount posted by markFailed.
            if (msg.what == PendingAction.MESSAGE_NOTIFY_RESULT) {
                notifyProcessResult();
                return;
            }

            boolean triggerUpdate = false;
            // A timeout message marks at most one action as failed: the action whose id the
            // message carries, if it is neither done nor already failed.
            for (PendingAction pendingAction : pendingActions) {
                if (pendingAction.id == msg.what && !pendingAction.isDone() && !pendingAction.isFailed()) {
                    Log.d(TAG, "Processing timeout: {}", pendingAction);
                    triggerUpdate = true;
                    pendingAction.failed = true;
                    notifyProcessResult();
                    break;
                }
            }

            // A message that matches no open action, such as one whose step was resolved before
            // its timeout fired, falls through to default Handler handling.
            if (!triggerUpdate) {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Tells whether a step still has an open action, matching binder id, transaction sequence and
     * step sequence, so any action of that step counts. Done and failed actions do not count.
     */
    public boolean hasPendingAction(BinderTransaction transaction, BinderTransaction.Step step) {
        for (PendingAction pendingAction : pendingActions) {
            if (!pendingAction.isDone() && !pendingAction.isFailed() &&
                pendingAction.transaction.getCustomFolderNameOrDefault().equals(transaction.getCustomFolderNameOrDefault()) &&
                pendingAction.transaction.getSequence() == transaction.getSequence() &&
                pendingAction.step.getSequence() == step.getSequence()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns {total, done, failed}; the remainder is in flight. For example, 4 actions with 2
     * done and 1 failed leave 1 in flight.
     */
    public int[] countStatuses() {
        int total = pendingActions.size();
        int done = 0, failed = 0;
        for (PendingAction pendingAction : pendingActions) {
            if (pendingAction.isDone()) {
                done++;
            } else if (pendingAction.isFailed()) {
                failed++;
            }
        }

        return new int[]{total, done, failed};
    }

    /**
     * Handles an action with no pending-action bookkeeping. The listener hears only about
     * failures. Nothing is reported on success, on an empty URL, or when the SDK callback took the
     * action. Only OkHttp's call timeout applies.
     */
    public void processViaCallback(@NonNull final BinderTransaction transaction, @NonNull final BinderTransaction.Step step, @NonNull final BinderTransaction.StepAction action, final ProcessListener listeners) {
        // First hand the action to the parent app's transaction callback, if there is one.
        if (handleSdkCallback(transaction.getCustomFolderNameOrDefault(), transaction, step, action)) {
            Log.d(TAG, "processV2: callback to parent app");
            return;
        }

        // Otherwise post it to the transaction's callback URL.
        String url = transaction.getCallbackUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final String payload = buildRequestBody(transaction, step, action);
        if (payload == null) {
            notifyListenerFailed(listeners);
            return;
        }

        // The step timeout bounds the whole HTTP call.
        OkHttpClient client = new OkHttpClient.Builder().callTimeout(transaction.getStepTimeout(), TimeUnit.MILLISECONDS).build();
        RequestBody body = RequestBody.create(MediaType.get("application/json"), payload);
        Request r = new Request.Builder().url(url).post(body).build();
        client.newCall(r).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.i(TAG, "processV2 send request for " + describeAction(transaction, step, action) + " caught exception, {}", e);
                // A transaction that has started, or a step with nonzero status, needs no failure
                // report, so the error is only logged.
                if (isSkippable(transaction, step)) {
                    return;
                }
                notifyListenerFailed(listeners);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) {
                Log.d(TAG, "processV2 send request for {}, receive response({})", describeAction(transaction, step, action), response);
                if (isSkippable(transaction, step)) {
                    response.close();
                    return;
                }
                if (response.code() != 200) {
                    // Any status code other than 200 is a failure.
                    response.close();
                    notifyListenerFailed(listeners);
                } else {
                    // A 200 response still fails when it has an 'error' object and no 'message'.
                    try {
                        JSONObject respJson = new JSONObject(response.body().string());
                        JSONObject error = respJson.optJSONObject("error");
                        if (error != null) {
                            if (TextUtils.isEmpty(respJson.optString("message", ""))) {
                                notifyListenerFailed(listeners);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG,"processV2 send request for " + describeAction(transaction, step, action) + ", parse response caught exception.", e);
                        notifyListenerFailed(listeners);
                    }
                }
            }
        });
    }

    /**
     * Entry point for one user-chosen action, with view type 200 routed to processViaCallback with
     * no listener. Otherwise the action is mapped onto the TransactionManager's own copies of the
     * transaction, step and action. It is then recorded unless an equal entry exists, sent, and
     * reported.
     */
    public void process(@NonNull final BinderTransaction transaction, @NonNull final BinderTransaction.Step step, @NonNull final BinderTransaction.StepAction action) {
        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})", transaction.getCustomFolderNameOrDefault(), transaction.getSequence(), step.getSequence(), action.id);

        if (transaction.getViewType() == 200) {
            processViaCallback(transaction, step, action, null);
            return;
        }

        // Starts a new batch. Leftover actions from a finished batch, failed ones included, are
        // discarded.
        if (!processing) {
            pendingActions.clear();
        }

        // A plain BinderTransaction is expected, because the matching UserBinderTransaction is
        // looked up below.
        if (transaction instanceof UserBinderTransaction) {
            throw new IllegalArgumentException("Parameter should NOT be UserBinderTransaction!");
        }

        if (isSkippable(transaction, step)) {
            return;
        }

        // Without a callback URL, the action goes only to the SDK callback and is not tracked.
        if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
            // Has SDK callback implementation?
            handleSdkCallback(transaction.getCustomFolderNameOrDefault(), transaction, step, action);
            return;
        }

        UserBinderTransaction userTransaction = null;
        for (UserBinderTransaction userBinderTransaction : transactionManager.getUserTransactions()) {
            // The user transaction is matched on binder id and transaction sequence.
            if (userBinderTransaction.getCustomFolderNameOrDefault().equals(transaction.getCustomFolderNameOrDefault())
                    && userBinderTransaction.getSequence() == transaction.getSequence()) {
                userTransaction = userBinderTransaction;
                break;
            }
        }

        if (userTransaction == null) {
            Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.", transaction.getCustomFolderNameOrDefault(), transaction.getSequence());
            return;
        }

        // The step is found by sequence and then the action by id inside the user transaction. A
        // missing match at either level logs and returns without tracking anything.
        BinderTransaction.Step userStep = null;
        for (BinderTransaction.Step p : userTransaction.getSteps()) {
            if (p.getSequence() == step.getSequence()) {
                userStep = p;
                break;
            }
        }

        if (userStep == null) {
            Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})", step.getSequence(), transaction.getCustomFolderNameOrDefault(), transaction.getSequence());
            return;
        }

        BinderTransaction.StepAction userAction = null;
        for (BinderTransaction.StepAction sa : userStep.getActions()) {
            if (sa.id.equals(action.id)) {
                userAction = sa;
                break;
            }
        }

        if (userAction == null) {
            Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).",
                    action.id, transaction.getCustomFolderNameOrDefault(), transaction.getSequence(), step.getSequence());
            return;
        }

        // Calling again for the same action resends the entry already counted, so the total does
        // not grow.
        List<PendingAction> pendingCandidates = new ArrayList<>(1);
        PendingAction temp = new PendingAction(userTransaction, userStep, userAction);
        for (PendingAction pendingAction : pendingActions) {
            if (pendingAction.equals(temp)) {
                pendingCandidates.add(pendingAction);
                break;
            }
        }

        if (pendingCandidates.isEmpty()) {
            pendingActions.add(temp);
            pendingCandidates.add(temp);
        }

        // The list listener and processing flag are set before sending, so events for this action
        // are handled. The report that follows includes the new action.
        transactionManager.addTransactionListener(transactionListener);
        processing = true;
        handleAppCallback(pendingCandidates.get(0));
        notifyProcessResult();
    }

    /**
     * Retries a batch: drops done actions, resends each failed one, and leaves in-flight actions
     * alone. When nothing has failed it returns without reporting.
     */
    public void processPending() {
        Iterator<PendingAction> iterator = pendingActions.iterator();
        List<PendingAction> candidates = new ArrayList<>(pendingActions.size());
        while (iterator.hasNext()) {
            PendingAction action = iterator.next();
            if (action.isDone()) {
                iterator.remove();
            } else if (action.isFailed()) {
                candidates.add(action);
            }
        }

        if (candidates.isEmpty()) {
            return;
        }

        transactionManager.addTransactionListener(transactionListener);
        processing = true;
        for (PendingAction action : candidates) {
            handleAppCallback(action);
        }

        notifyProcessResult();
    }

    /**
     * Sends the primary action of each given step as one batch. Keys are already user
     * transactions, so no lookup is done. Skippable steps, steps without a primary action, and
     * transactions without a callback URL, which go to the SDK callback, stay out of the batch.
     * Counts are reported once after all are sent.
     */
    public void processBulk(ArrayMap<UserBinderTransaction, BinderTransaction.Step> candidates) {
        Log.d(TAG, "Process, size={}", candidates.size());

        if (!processing) {
            pendingActions.clear();
        }

        List<PendingAction> pendingCandidates = new ArrayList<>();
        for (Map.Entry<UserBinderTransaction, BinderTransaction.Step> entry : candidates.entrySet()) {
            UserBinderTransaction transaction = entry.getKey();
            BinderTransaction.Step step = entry.getValue();

            if (isSkippable(transaction, step)) {
                continue;
            }

            BinderTransaction.StepAction sa = null;
            // Uses the first action flagged primary.
            for (BinderTransaction.StepAction p : step.getActions()) {
                if (p.primary) {
                    sa = p;
                    break;
                }
            }

            if (sa == null) {
                Log.w(TAG, "Bulk process: malformed step({}) - No primary action found from transaction(binder={}, id={}).", step.getSequence(), transaction.getCustomFolderNameOrDefault(), transaction.getSequence());
                continue;
            }

            if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
                // Has SDK callback implementation?
                handleSdkCallback(transaction.getCustomFolderNameOrDefault(), transaction, step, sa);
                continue;
            }

            PendingAction pendingCandidate = null;
            PendingAction temp = new PendingAction(transaction, step, sa);
            for (PendingAction pendingAction : pendingActions) {
                if (pendingAction.equals(temp)) {
                    pendingCandidate = pendingAction;
                    break;
                }
            }

            if (pendingCandidate == null) {
                pendingCandidates.add(temp);
                pendingActions.add(temp);
            } else {
                pendingCandidates.add(pendingCandidate);
            }
        }

        if (pendingCandidates.isEmpty()) {
            return;
        }

        transactionManager.addTransactionListener(transactionListener);
        processing = true;
        for (PendingAction pendingCandidate : pendingCandidates) {
            handleAppCallback(pendingCandidate);
        }

        notifyProcessResult();
    }

    /**
     * Marks the action failed and asks the handler for a recount. Removing any queued recount
     * first means several failures arriving together produce one report.
     */
    private void markFailed(PendingAction pending) {
        pending.failed = true;
        timeoutHandler.removeMessages(PendingAction.MESSAGE_NOTIFY_RESULT);
        timeoutHandler.sendEmptyMessage(PendingAction.MESSAGE_NOTIFY_RESULT);
    }

    /**
     * Treats a step as needing nothing once its transaction has started or its status is nonzero.
     * Such steps are not sent, and late HTTP results for them are ignored.
     */
    private boolean isSkippable(BinderTransaction transaction, BinderTransaction.Step step) {
        if (transaction.isStarted()) {
            return true;
        }

        return step.getStatus() != 0;
    }

    /**
     * Builds the other body form: transobject_id instead of transaction_id, and button_type and
     * payload only when non-empty. The assignee includes name and phone. It returns an empty
     * string, not null, when a put fails.
     */
    public static String buildNewRequestBody(BinderTransaction transaction,
                                             BinderTransaction.Step step,
                                             BinderTransaction.StepAction action) {
        JSONObject body = new JSONObject();
        try {
            body.put("binder_id", transaction.getCustomFolderNameOrDefault());
            body.put("transobject_id", String.valueOf(transaction.getSequence()));
            body.put("step_id", String.valueOf(step.getSequence()));
            String actionName = action.getActionName();
            if (!TextUtils.isEmpty(actionName)) {
                body.put("button_type", actionName);
            }
            if (!TextUtils.isEmpty(action.payload)) {
                body.put("payload", action.payload);
            }
            JSONObject assignee = buildUserInfo(step, true);
            Log.d(TAG, "generateNewRequestBody: assignee={}", assignee);
            if (assignee != null) {
                body.put("assignee", assignee);
            }
            return body.toString();
        } catch (JSONException e) {
            Log.i(TAG, "Failed to generate request body for " + describeAction(transaction, step, action), e);
            return "";
        }
    }

    @Override
    public void onChanged() {
        for (PendingAction pending : pendingActions) {
            timeoutHandler.removeMessages(pending.id);
        }

        pendingActions.clear();
        listeners.clear();
        transactionManager.removeTransactionListener(transactionListener);
        transactionManager.removeListener(this);
        processing = false;
        instance = null;
    }

    /**
     * Listeners live in a set, so adding one twice has no extra effect. Each is called on every
     * recount until it is removed or onChanged clears the set.
     */
    public void addListener(ProcessListener listeners) {
        this.listeners.add(listeners);
    }

    public void removeListener(ProcessListener listeners) {
        this.listeners.remove(listeners);
    }
}
