/*
 * Builds and sends server requests for one stored transaction, and turns two subscriptions, one on
 * its steps and one on its references, into listener and callback events. setTransaction has to
 * run first, because every request method reads the stored transaction for its binder id and item
 * id. Each one-shot request gets a random UUID and passes its response to a static handler:
 * success goes to onSuccess, failure goes to onError3 with the server's code and message, and a
 * null callback is skipped. The two subscription ids are kept in fields so that refresh,
 * subscribeReferences3 and cancel can unsubscribe earlier ones. referenceCache keeps one
 * BinderEntity per reference id across responses.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.TxnResource;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.util.Log;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import flow.SignActionParams;
import rpc.BinderService;
import util.StringUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderTransactionInteractor2 implements BinderTransactionInteractor {
    /**
     * SDK service captured once in the constructor; almost every request and subscription goes
     * through it.
     */
    private final BinderService apiClient;
    /**
     * Set by setTransaction; its object id and id become the binder id and item id of almost every
     * request.
     */
    private BinderTransaction transaction;
    private BinderTransactionListener listener;
    /**
     * Request id of the live steps subscription, or null after cancel; refresh replaces it with a
     * new UUID.
     */
    private String stepsSubscriptionId;
    /**
     * Request id of the live references subscription; unsubscribeReferences and cancel reset it to
     * null so a second unsubscribe does nothing.
     */
    private String referencesSubscriptionId;
    /**
     * Set on each subscribeReferences3 call; when false, the reference handlers keep only entities
     * whose binder type is 0 or 5.
     */
    private boolean showAllReferences = false;
    /**
     * Maps reference id to entity so repeated ADD or UPDATE items reuse one BinderEntity; DELETE
     * removes entries, and cancel does not clear it.
     */
    private Map<String, BinderEntity> referenceCache = new HashMap<>();

    /**
     * Reads the SDK from SdkManager at construction, so SdkManager must already hold it when this
     * interactor is created.
     */
    public BinderTransactionInteractor2() {
        apiClient = SdkManager.getSdk();
    }

    @Override
    public void setTransaction(BinderTransaction transaction, BinderTransactionListener listener) {
        this.transaction = transaction;
        this.listener = listener;
    }

    @Override
    public void cancel() {
        if (!StringUtils2.isEmpty(stepsSubscriptionId)) {
            apiClient.unsubscribe(stepsSubscriptionId);
            stepsSubscriptionId = null;
        }
        if (!StringUtils2.isEmpty(referencesSubscriptionId)) {
            apiClient.unsubscribe(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    @Override
    public void refresh() {
        if (!StringUtils2.isEmpty(stepsSubscriptionId)) {
            apiClient.unsubscribe(stepsSubscriptionId);
        }
        stepsSubscriptionId = UUID.randomUUID().toString();
        // The callback is registered before the request is handed over, so a response for this id
        // always has a handler; only onError feeds handleFoldersUpdate3, and onRequestFailed
        // ignores its response.
        apiClient.fetchData(stepsSubscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onRequestFailed(ApiResponse response, String requestId) {
            }

            @Override
            public void onError(ApiResponse response, String requestId) {
                handleFoldersUpdate3(response);
            }
        });
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(stepsSubscriptionId);
        request.setItemId(transaction.getId());
        request.setBinderId(transaction.getObjectId());
        request.putParam("property", "steps");
        apiClient.setLoginRequest(request);
    }

    @Override
    public void updateViewTime(String stepId, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_TRANSACTION_VIEW_TIME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        request.putParam("step_id", stepId); // step id

        Log.d(TAG, "updateTransactionViewTime, req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onViewTimeUpdated(callback, response, requestId));
    }

    /**
     * Passes a null customAction, so the longer overload always adds btn_id for this path.
     */
    public void submitStep(BinderTransaction.Step step, BinderTransaction.StepAction action, final int status, final String customData, final Callback<Void> callback) {
        submitStep(step, action, status, null, customData, callback);
    }

    @Override
    public void submitStep(BinderTransaction.Step step, BinderTransaction.StepAction action, final int status, final String customAction, final String customData, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.putParam("step_id", step.getId());

        // a manual completion is sent without a button id
        if (TextUtils.isEmpty(customAction) || !customAction.contains("MANUAL_COMPLETE_ACTION")) {
            request.putParam("btn_id", action.id);
        }

        // A negative status means no status is sent, so callers can pass -1 to leave it to the
        // server.
        if (status >= 0) {
            request.putParam("status", status);
        }

        if (!TextUtils.isEmpty(customAction)) {
            request.putParam("custom_action", customAction);
        }
        if (!TextUtils.isEmpty(customData)) {
            request.putParam("custom_data", customData);
        }
        Log.d(TAG, "submit step, req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onStepSubmitted(callback, response, requestId));
    }

    @Override
    public void submitStepCustomData(BinderTransaction.Step step, BinderTransaction.StepAction action, String customData, Callback<Void> callback) {
        ApiRequest request = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.putParam("step_id", step.getId());
        // Added without an emptiness check, unlike in submitStep.
        request.putParam("custom_data", customData);
        request.putFlag("supress_feed", Boolean.TRUE);
        Log.d(TAG, "submitStepCustomData, req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onStepCustomDataSubmitted(callback, response, requestId));
    }

    @Override
    public void updateDueDate(final long dueDate, final Callback<Boolean> callback) {
        this.updateTransaction(null, null, dueDate, null, null, false, null, null, false, false, callback);
    }

    @Override
    public void updateTransaction(String title, String subTitle, long dueDate, Boolean hasCustomFolder, String customName, boolean createAttachmentFolder, String customData, TransactionFilter filter, boolean forceGeneratingFeed, boolean forceReopenFeed, final Callback<Boolean> callback) {
        updateTransaction(title, subTitle, dueDate, 0, hasCustomFolder, customName, createAttachmentFolder, customData, filter, forceGeneratingFeed, forceReopenFeed, callback);
    }

    @Override
    public void updateTransaction(String title, String subTitle, long dueDate, int transactionStatus, Boolean hasCustomFolder, String customName, boolean createAttachmentFolder, String customData, TransactionFilter filter, boolean forceGeneratingFeed, boolean forceReopenFeed, final Callback<Boolean> callback) {
        ApiRequest request = new ApiRequest("UPDATE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId());
        request.setItemId(transaction.getId());

        // Only title, sub title, due date, status, custom data and an accepted filter set this;
        // the folder options and forceReopenFeed go out only alongside one of them.
        boolean changed = false;
        if (null != title) {
            Log.d(TAG, "updateBaseObj: title changed");
            request.putParam("title", title);
            changed = true;
        }
        if (null != subTitle) {
            Log.d(TAG, "updateBaseObj: description changed");
            request.putParam("sub_title", subTitle);
            changed = true;
        }
        // For this method -1 marks an unchanged due date, so 0 is sent as a real value.
        if (-1 != dueDate) {
            Log.d(TAG, "updateBaseObj: due date changed");
            request.putParam("expiration_date", dueDate);
            changed = true;
        }
        if (0 != transactionStatus) {
            Log.d(TAG, "updateBaseObj: set status");
            request.putParam("status", transactionStatus);
            changed = true;
        }
        if (null != hasCustomFolder) {
            request.putParam("has_custom_folder", hasCustomFolder);
        }
        if (!TextUtils.isEmpty(customName)) {
            request.putParam("custom_folder_name", customName);
        }
        if (createAttachmentFolder) {
            request.putParam("create_attachment_folder", Boolean.TRUE);
        }
        if (!TextUtils.isEmpty(customData)) {
            Log.d(TAG, "updateBaseObj: set custom data");
            request.putParam("custom_data", customData);
            changed = true;
        }
        // The filter fills both arrays from the stored transaction; if accept returns true the
        // request counts as changed even when both arrays stay empty.
        if (null != filter) {
            JSONArray stepArray = new JSONArray();
            JSONArray stepGroupArray = new JSONArray();
            if (filter.accept(transaction, stepArray, stepGroupArray)) {
                if (stepArray.length() > 0) {
                    request.putParam("steps", stepArray);
                }
                if (stepGroupArray.length() > 0) {
                    request.putParam("step_groups", stepGroupArray);
                }
                changed = true;
                // An accepted filter that added no params still gets an empty JSON body here.
                if (!request.hasBody()) {
                    request.setBody(new JSONObject());
                }
            }
        }

        Log.d(TAG, "updateBaseObj: forceGeneratingFeed={}", forceGeneratingFeed);
        if (forceGeneratingFeed) {
            request.putParam("force_generate_feed", Boolean.TRUE);
        }

        if (forceReopenFeed) {
            request.putParam("force_generate_reopen_feed", Boolean.TRUE);
        }

        // Example: updateDueDate(-1, cb) leaves changed false with forceGeneratingFeed false, so
        // no request goes out and cb gets FALSE at once, while a sent request that succeeds
        // reports TRUE.
        if (changed || forceGeneratingFeed) {
            Log.d(TAG, "updateBaseObj: req={}", request);
            apiClient.startRequestAsync(request, (response, requestId) -> onBaseObjUpdated(callback, response, requestId));
        } else if (callback != null) {
            Log.d(TAG, "updateBaseObj: no data changed");
            callback.onSuccess(Boolean.FALSE);
        }
    }

    @Override
    public void setReminderTime(long dueDate, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("TRANSACTION_SET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.putParam("reminder_time", dueDate);

        Log.d(TAG, "setReminderTime, req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onReminderTimeSet(callback, response, requestId));
    }

    @Override
    public void setAssignee2(BinderTransaction.Step step, String toUserId, String toGroupId, Boolean suppresFeed, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("TRANSFER_ACTIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId());
        JSONArray param = null;
        JSONObject json;
        // The transactions param is a one-element array holding this transaction's id and a steps
        // array with the single step id.
        try {
            param = new JSONArray();
            json = new JSONObject();
            json.put("item_id", transaction.getId());
            JSONArray steps = new JSONArray();
            steps.put(step.getId());
            json.put("steps", steps);
            param.put(json);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                // On a JSON error the caller gets code 2022 and nothing is sent.
                callback.onError3(2022, "compose request body error");
            }
            return;
        }
        BoardUser assignee = step.getAssignee();
        // The current assignee is sent as from_team when it is a board member type, otherwise as
        // from_user; with no assignee, neither is sent.
        if (assignee != null && assignee.isBoardMemberType()) {
            request.putParam("from_team", assignee.getGroupId());
        } else if (assignee != null) {
            request.putParam("from_user", assignee.getUserId());
        }
        // Both targets are sent when both are non-empty; an empty one is left out.
        if (!TextUtils.isEmpty(toUserId)) {
            request.putParam("to_user", toUserId);
        }
        if (!TextUtils.isEmpty(toGroupId)) {
            request.putParam("to_team", toGroupId);
        }
        request.putParam("transactions", param);
        // The flag takes suppresFeed as given, including a null Boolean.
        request.putFlag("supress_feed", suppresFeed);
        Log.d(TAG, "setAssignee(), req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onAssigneeSet(callback, response, requestId));
    }

    /**
     * Updates the workflow step behind the transaction; signActionParams is dereferenced without a
     * null check, so it must be non-null.
     */
    public void updateFlowStep(String subject, String description, long expiringDate, Boolean hasAttachment, String customName, Boolean isParralelWithPreviousStep, SignActionParams signActionParams, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_WORKFLOW_STEP");
        request.setRequestId(UUID.randomUUID().toString());

        // Binder id and item id come from the workflow step, not from the transaction, and the
        // step's workflow value is the item id.
        WorkflowStep workflowStep = transaction.getWorkflowStep();
        request.setBinderId(workflowStep.getObjectId());
        request.setItemId(workflowStep.getWorkflow());
        request.putParam("step_id", workflowStep.getId());
        if (!TextUtils.isEmpty(subject)) {
            request.putParam("name", subject);
        }

        // A null parallel flag is sent as false, so the param is always present.
        request.putParam("is_parallel_with_prev_step", isParralelWithPreviousStep == null ? false : isParralelWithPreviousStep);

        JSONObject transactionObj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(subject)) {
                transactionObj.put("title", subject);
            }
            if (description != null) {
                transactionObj.put("sub_title", description);
            }
            // Here 0 marks "no expiration", unlike the -1 used by updateTransaction.
            if (0 != expiringDate) {
                transactionObj.put("expiration_date", expiringDate);
            }
            if (hasAttachment != null) {
                transactionObj.put("has_custom_folder", hasAttachment);
            }
            if (!TextUtils.isEmpty(customName)) {
                transactionObj.put("custom_folder_name", customName);
            }

            // When a temporary board id is given, its view token and that board's transaction
            // steps go with it, and the steps are written by fillFlowStepRequest in raw-sequence
            // order.
            if (!TextUtils.isEmpty(signActionParams.getBoardId())) {
                request.putParam("tmp_board_id", signActionParams.getBoardId());
                request.putParam("tmp_board_view_token", signActionParams.getViewToken());
                // add steps info
                JSONArray steps = new JSONArray();
                BinderTransaction signTransaction = signActionParams.getTransaction();
                if (signTransaction != null) {
                    transactionObj.put("sequence", signTransaction.getSequence());
                    fillFlowStepRequest(signTransaction, steps);
                    transactionObj.put("steps", steps);
                } else {
                    Log.w(TAG, "updateFlowStep: invalid transaction obj!");
                }
            }

            if (!TextUtils.isEmpty(signActionParams.getCustomData())) {
                transactionObj.put("custom_data", signActionParams.getCustomData());
            }
            if (!TextUtils.isEmpty(signActionParams.getSubType())) {
                transactionObj.put("sub_type", signActionParams.getSubType());
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
        // The transaction object is sent as a JSON string, and only when it holds at least one
        // field.
        if (transactionObj.length() > 0) {
            request.putParam("transaction", transactionObj.toString());
        }

        Log.d(TAG, "updateFlowStep: req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onFlowStepUpdated(callback, response, requestId));
    }

    @Override
    public void getReferences(final Callback<List<BinderEntity>> callback) {
        subscribeReferences3(false, callback);
    }

    @Override
    public void subscribeReferences3(boolean showAll, final Callback<List<BinderEntity>> callback) {
        showAllReferences = showAll;
        // Drops the earlier references subscription, so at most one stays live.
        unsubscribeReferences();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");

        referencesSubscriptionId = UUID.randomUUID().toString();
        // onRequestFailed delivers a full list to the caller's callback through
        // handleReferencesResponse4; onError delivers change items to the listener through
        // handleReferencesUpdate4.
        apiClient.fetchData(referencesSubscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onRequestFailed(ApiResponse response, String requestId) {
                handleReferencesResponse4(response, callback);
            }

            @Override
            public void onError(ApiResponse response, String requestId) {
                handleReferencesUpdate4(response);
            }
        });
        request.setRequestId(referencesSubscriptionId);
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        // Marked as a subscription, unlike the steps request in refresh.
        request.setSubscribe(true);
        request.putParam("property", "transaction_references");
        Log.d(TAG, "subscribeReferences(), req={}", request);
        apiClient.setLoginRequest(request);
    }

    @Override
    public void reopenTransaction(boolean forceReopenEvent, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("REOPEN_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        if (forceReopenEvent) {
            request.putParam("force_generate_reopen_event", Boolean.TRUE);
        }

        Log.d(TAG, "reopen: req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onTransactionReopened(callback, response, requestId));
    }

    @Override
    public void removeBinders(List<String> stepIds, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("REOPEN_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        request.putParam("step_ids", stepIds);

        Log.d(TAG, "reopen step, req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onStepReopened(callback, response, requestId));
    }

    @Override
    public void resetTransaction(final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("RESET_TRANSACTION_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        Log.d(TAG, "reset: req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onTransactionReset(callback, response, requestId));
    }

    @Override
    public void moveAttachments(Folder toFolder, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("MOVE_TRANSACTION_ATTACHMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        request.putParam("to_folder_id", toFolder.getId()); // to folder id
        Log.d(TAG, "moveAttachments: req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onAttachmentsMoved(callback, response, requestId));
    }

    @Override
    public void deleteReferences(List<BinderEntity> transactions, final Callback<Void> callback) {
        List<String> ids = new ArrayList<>(transactions.size());
        // The loop variable hides the transaction field only inside the loop; the ids set below
        // come from the field.
        for (BinderEntity transaction : transactions) {
            ids.add(transaction.getId());
        }
        ApiRequest request = new ApiRequest("DELETE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        request.putParam("references", ids);

        Log.d(TAG, "delete references, req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onReferencesDeleted(callback, response, requestId));
    }

    /**
     * Sends the resource's name, uri and client uuid for the stored transaction.
     */
    public void uploadResource(TxnResource resource, Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPLOAD_TRANSACTION_RESOURCE_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        request.putParam("name", resource.getName());
        request.putParam("url", resource.getUri());
        request.putParam("client_uuid", resource.getClientUuid());
        Log.d(TAG, "uploadResource: req={}", request);
        apiClient.startRequestAsync(request, (response, requestId) -> onResourceUploaded(callback, response, requestId));
    }

    @Override
    public void createReference(Document2 document, boolean isReply, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("CREATE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(transaction.getObjectId()); // binder id
        request.setItemId(transaction.getId()); // transaction id
        request.putParam("file_id", document.getId());
        request.putParam("is_reply", isReply);
        Log.d(TAG, "createReferences, req={}", request);
        // Sends through the SDK read again from SdkManager, not through the apiClient field.
        SdkManager.getSdk().startRequestAsync(request, (response, requestId) -> onReferenceCreated(callback, response, requestId));
    }

    /**
     * A no-op when no references subscription is live.
     */
    private void unsubscribeReferences() {
        if (!StringUtils2.isEmpty(referencesSubscriptionId)) {
            apiClient.unsubscribe(referencesSubscriptionId);
            referencesSubscriptionId = null;
        }
    }

    /**
     * Applies ADD, UPDATE and DELETE items from the references subscription to referenceCache,
     * then tells the listener about each non-empty group in that order.
     */
    private void handleReferencesUpdate4(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        // A non-success status is dropped without any listener call.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> added = new ArrayList<>();
            List<BinderEntity> updated = new ArrayList<>();
            List<BinderEntity> deleted = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> items = data.getList("transaction_references");
                if (items != null) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id already cached reuses that entity, so a repeated
                            // ADD reports the same object again without a second cache entry.
                            BinderEntity ref = referenceCache.get(id);
                            if (ref == null) {
                                ref = new BinderEntity();
                                ref.setId(id);
                                ref.setObjectId(transaction.getObjectId());
                                // only binder types 0 and 5 are kept unless all references are requested
                                if (showAllReferences || ref.getBinderType() == 0 || ref.getBinderType() == 5) {
                                    referenceCache.put(id, ref);
                                }
                            }
                            // Applies the same filter to a cached entity, so under showAll false
                            // an uncached type outside 0 and 5 is neither stored nor reported.
                            if (showAllReferences || ref.getBinderType() == 0 || ref.getBinderType() == 5) {
                                added.add(ref);
                            }
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE for an id that is not cached is ignored.
                            BinderEntity ref = referenceCache.get(id);
                            if (ref != null) {
                                updated.add(ref);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE reports only ids that were cached, so a filtered-out
                            // reference never reaches onReferencesDeleted.
                            BinderEntity ref = referenceCache.remove(id);
                            if (ref != null) {
                                deleted.add(ref);
                            }
                        }
                    }
                }
            }

            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onReferencesAdded(added);
                }
                if (!updated.isEmpty()) {
                    listener.onReferencesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    listener.onReferencesDeleted(deleted);
                }
            }
        }
    }

    /**
     * Builds the full reference list for the subscribe callback: filtered by type, limited to
     * entities with at least one reference file, and sorted.
     */
    private void handleReferencesResponse4(ApiResponse response, final Callback<List<BinderEntity>> callback) {
        // With a null response the callback is never called.
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> references = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> items = data.getList("transaction_references");
                if (items != null) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        BinderEntity ref = referenceCache.get(id);
                        if (ref == null) {
                            ref = new BinderEntity();
                            ref.setId(id);
                            ref.setObjectId(transaction.getObjectId());
                            if (showAllReferences || ref.getBinderType() == 0 || ref.getBinderType() == 5) {
                                referenceCache.put(id, ref);
                            }
                        }
                        if (showAllReferences || ref.getBinderType() == 0 || ref.getBinderType() == 5) {
                            // References with null or empty file lists are still cached but left
                            // out of the result.
                            List<EntityBase> files = ref.getReferenceFiles();
                            if (files != null && !files.isEmpty()) {
                                references.add(ref);
                            }
                        }
                    }
                }
            }

            // Ascending by sequence; Long.compare avoids the overflow that subtracting two longs
            // could cause.
            Collections.sort(references, new Comparator<BinderEntity>() {
                @Override
                public int compare(BinderEntity o1, BinderEntity o2) {
                    return Long.compare(o1.getSequence(), o2.getSequence());
                }
            });

            if (callback != null) {
                callback.onSuccess(references);
            }
        } else {
            // A non-success response passes the server's error code and message unchanged.
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Turns step change items into fresh Step objects, keyed by the binder id and item id, and
     * groups them by operation.
     */
    private void handleFoldersUpdate3(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderTransaction.Step> updated = new ArrayList<>();
            List<BinderTransaction.Step> added = new ArrayList<>();
            List<BinderTransaction.Step> deleted = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> items = data.getList("steps");
                if (items != null) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        // A new Step is built for every item, with no cache, so listeners get new
                        // objects on every update.
                        BinderTransaction.Step update = new BinderTransaction.Step(transaction.getObjectId(), id);
                        // Items with any other operation value are dropped.
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            added.add(update);
                        } else if ("UPDATE".equals(operation)) {
                            updated.add(update);
                        } else if ("DELETE".equals(operation)) {
                            deleted.add(update);
                        }
                    }
                }
            }
            // Listener calls go in the order added, updated, deleted, and empty groups are
            // skipped.
            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onStepsAdded(added);
                }
                if (!updated.isEmpty()) {
                    listener.onStepsUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    listener.onStepsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Shared log tag for instance and static methods.
     */
    private static final String TAG = "BinderTransactionInteractor";

    /**
     * Unlike the other handlers, success passes TRUE, so callers can tell a sent update from the
     * FALSE that updateTransaction returns when nothing changed.
     */
    private static void onBaseObjUpdated(final Callback<Boolean> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "updateBaseObj: resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(Boolean.valueOf(true));
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the reminder response to onSuccess(null) or onError3 with the server's code and
     * message.
     */
    private static void onReminderTimeSet(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "setReminderTime, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the transfer response to onSuccess(null) or onError3 with the server's code and
     * message.
     */
    private static void onAssigneeSet(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "setAssignee(), req={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the workflow step response to onSuccess(null) or onError3 with the server's code and
     * message.
     */
    private static void onFlowStepUpdated(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the create reference response to onSuccess(null) or onError3 with the server's code and
     * message.
     */
    private static void onReferenceCreated(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "createReferences, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the delete references response to onSuccess(null) or onError3 with the server's code
     * and message.
     */
    private static void onReferencesDeleted(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "delete references, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Used by both submitStep overloads; maps success to onSuccess(null) and failure to onError3.
     */
    private static void onStepSubmitted(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "submit step, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the custom data submit response to onSuccess(null) or onError3 with the server's code
     * and message.
     */
    private static void onStepCustomDataSubmitted(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "submitStepCustomData, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Result handler for removeBinders; maps success to onSuccess(null) and failure to onError3.
     */
    private static void onStepReopened(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "reopen step, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the reopen response to onSuccess(null) or onError3 with the server's code and message.
     */
    private static void onTransactionReopened(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "reopen: response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the reset response to onSuccess(null) or onError3 with the server's code and message.
     */
    private static void onTransactionReset(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "reset: response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the move response to onSuccess(null) or onError3 with the server's code and message.
     */
    private static void onAttachmentsMoved(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "moveAttachments: response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the upload response to onSuccess(null) or onError3 with the server's code and message.
     */
    private static void onResourceUploaded(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "uploadResource: response={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Maps the view time response to onSuccess(null) or onError3 with the server's code and
     * message.
     */
    private static void onViewTimeUpdated(final Callback<Void> callback, ApiResponse resp, String reqId) {
        Log.d(TAG, "updateTransactionViewTime, resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Appends one JSON object per step to stepArray, in ascending raw sequence order; every step
     * must have a non-null assignee.
     */
    public static void fillFlowStepRequest(BinderTransaction transaction, JSONArray stepArray) {
        Log.d(TAG, "fillFlowStepRequest: ");
        try {
            List<BinderTransaction.Step> transactionSteps = transaction.getSteps();
            // Sorts the list returned by getSteps in place, so steps with raw sequences 3, 1 and 2
            // are written as 1, 2, 3.
            Collections.sort(transactionSteps, (step1, step2) -> compareBySequence(step1, step2));
            for (BinderTransaction.Step step : transactionSteps) {
                JSONObject object = new JSONObject();
                object.put("sequence", step.getRawSequence());
                // The order number is sent as a string, not a number.
                object.put("order_number", String.valueOf(step.getOrderNumber()));
                // A step goes to a team when its assignee is a board member type or has any
                // non-empty group id; only otherwise is the user id sent.
                if (step.getAssignee().isBoardMemberType() || !TextUtils.isEmpty(step.getAssignee().getGroupId())) {
                    object.put("assignee_team_id", step.getAssignee().getGroupId());
                } else {
                    object.put("assignee_user_id", step.getAssignee().getUserId());
                }
                object.put("actions", step.getActionsJson());
                object.put("type", step.getType());
                stepArray.put(object);
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Orders steps by raw sequence, ascending; Long.compare keeps large values from overflowing as
     * a subtraction could.
     */
    private static int compareBySequence(BinderTransaction.Step step1, BinderTransaction.Step step2) {
        long sequence1 = step1.getRawSequence();
        long sequence2 = step2.getRawSequence();
        return Long.compare(sequence1, sequence2);
    }
}
