/*
 * Builds transaction requests for a binder set through setBinder and sends each one asynchronously
 * through the SDK client fetched at construction. A private static handler for each kind of
 * request turns the ApiResponse into a Callback result. Most requests take their object id from
 * this.binder, so setBinder must run first; only createTransactionOrTemplate and addAttachments
 * check for a missing binder, and they report error 406 instead of sending. Every handler skips
 * the callback when it is null, and on failure passes the response's error code and message to
 * onError3.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.util.Log;
import app.common.DueDateOptions;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListInteractorImpl implements ReferenceInteractor {
    private final BinderService client = SdkManager.getSdk();
    /**
     * Null until setBinder is called; the copy, delete and refresh requests read it without
     * checking.
     */
    private BinderEntity binder;

    public void setBinder(BinderEntity binder) {
        this.binder = binder;
    }

    /**
     * The transaction is copied out of this.binder (the request object id) into the binder
     * argument (to_board_id). The result is built against the binder argument, so the transaction
     * passed to the callback carries the destination's object id.
     */
    @Override
    public void copyTransaction(BinderTransaction transaction, BinderEntity binder, List<User2> assignToList, boolean suppressUserActivity, Callback<BinderTransaction> callback) {
        Log.d("TransactionListInteractor", "copyTransactionTo: ");
        ApiRequest req = new ApiRequest("COPY_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.putParam("transaction_id", transaction.getId());
        // A steps parameter is only added when assignees are given and the transaction has steps;
        // with a null or empty assignToList the request has no steps.
        if (assignToList != null && !assignToList.isEmpty()) {
            List<BinderTransaction.Step> steps = transaction.getSteps();
            if (!steps.isEmpty()) {
                JSONArray jsStepArray = new JSONArray();
                try {
                    int i = 0;
                    Iterator<BinderTransaction.Step> it = steps.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        BinderTransaction.Step step = it.next();
                        // Pairs steps with assignees by position and stops at whichever list ends
                        // first. For example, 3 steps and 2 assignees give entries for the first
                        // two steps only, and any extra assignees are ignored.
                        if (i < assignToList.size()) {
                            JSONObject jsStep = new JSONObject();
                            jsStep.put("step_id", step.getId());

                            User2 assignTo = assignToList.get(i);
                            // A BoardUser whose isBoardMemberType is true is assigned as a team,
                            // by group id; every other user is assigned by user id.
                            if ((assignTo instanceof BoardUser) && ((BoardUser) assignTo).isBoardMemberType()) {
                                jsStep.put("assignee_team_id", assignTo.getGroupId());
                            } else {
                                jsStep.put("assignee_user_id", assignTo.getUserId());
                            }
                            jsStepArray.put(jsStep);

                        } else {
                            break;
                        }
                        i++;
                    }
                    req.putParam("steps", jsStepArray);
                } catch (JSONException e) {
                    Log.w("TransactionListInteractor", "", e);
                }
            }
        }

        req.putParam("to_board_id", binder.getObjectId());

        // The attribute is only added when the flag is true.
        if (suppressUserActivity) {
            req.putAttribute("supress_user_activity", Boolean.valueOf(suppressUserActivity));
        }
        Log.d("TransactionListInteractor", "copyTransactionTo: req={}", req);

        client.startRequestAsync(req, (apiResponse, errMsg) -> onTransactionCreated(callback, binder, apiResponse, errMsg));
    }

    /**
     * Passes null assignees, so the request carries no steps parameter.
     */
    public void copyTransactionWithoutSteps(BinderTransaction transaction, BinderEntity binder, boolean suppressUserActivity, Callback<BinderTransaction> callback) {
        copyTransaction(transaction, binder, null, suppressUserActivity, callback);
    }

    public void createTransaction(DueDateOptions actionData, Callback<BinderTransaction> callback) {
        createTransactionOrTemplate(actionData, false, callback);
    }

    public void createTransactionOrTemplate(DueDateOptions actionData, boolean isTemplate, Callback<BinderTransaction> callback) {
        Log.d("TransactionListInteractor", "createTransaction: actionData={}", actionData);
        // Fails with 406 before reading actionData when no binder is set.
        if (binder == null) {
            Log.w("TransactionListInteractor", "createTransaction: invalid binder object");
            if (callback != null) {
                callback.onError3(406, "invalid binder object");
            }
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (isTemplate) {
            req.putParam("is_template", Boolean.valueOf(isTemplate));
        }
        req.putParam("type", actionData.type);
        if (!TextUtils.isEmpty(actionData.subType)) {
            req.putParam("sub_type", actionData.subType);
        }
        // trim is called on title and description, so both must be non-null. sub_type, custom_data
        // and card are only sent when they are non-empty.
        req.putParam("title", actionData.title.trim());
        req.putParam("sub_title", actionData.description.trim());
        req.putParam("expiration_date", actionData.dueDate);
        req.putParam("status", 10);
        req.putParam("steps", actionData.stepsJson());
        // Both custom folder fields are only sent when useCustomFolder is true.
        if (actionData.useCustomFolder) {
            req.putParam("has_custom_folder", Boolean.valueOf(actionData.useCustomFolder));
            req.putParam("custom_folder_name", actionData.customFolderName);
        }
        if (!TextUtils.isEmpty(actionData.customData)) {
            req.putParam("custom_data", actionData.customData);
        }

        if (!TextUtils.isEmpty(actionData.card)) {
            req.putParam("card", actionData.card);
        }

        JSONArray jsStepGroups = actionData.stepGroupsJson();
        // step_groups is only sent when stepGroupsJson returns non-null.
        if (jsStepGroups != null) {
            req.putParam("step_groups", jsStepGroups);
        } else {
            Log.d("TransactionListInteractor", "createTransaction: no step groups");
        }

        Log.d("TransactionListInteractor", "createTransaction: req={}", req);
        // The result is built against this.binder as it was when the request was sent.
        BinderEntity requestBinder = binder;
        client.startRequestAsync(req, (apiResponse, errMsg) -> onTransactionCreated(callback, requestBinder, apiResponse, errMsg));
    }

    /**
     * Sends the ids of the given entities as the references to remove, with the transaction's id
     * as the item id. references must be non-null; an empty list still sends a request whose
     * references list is empty.
     */
    public void deleteReferences(BinderTransaction transaction, List<BinderEntity> references, Callback<Void> callback) {
        List<String> attachmentIds = new ArrayList<>(references.size());
        for (BinderEntity attachment : references) {
            attachmentIds.add(attachment.getId());
        }

        ApiRequest req = new ApiRequest("DELETE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.setItemId(transaction.getId());
        req.putParam("references", attachmentIds);
        Log.d("TransactionListInteractor", "delete attachment, req={}", req);


        client.startRequestAsync(req, (apiResponse, errMsg) -> onAttachmentDeleted(callback, apiResponse, errMsg));
    }

    public void deleteTransaction(BinderTransaction transaction, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.putParam("transaction_id", transaction.getId());
        Log.d("TransactionListInteractor", "delete transaction, req={}", req);

        client.startRequestAsync(req, (apiResponse, errMsg) -> onTransactionDeleted(callback, apiResponse, errMsg));
    }

    /**
     * Reads the binder's transactions again, so that the given transaction's properties are
     * current.
     */
    public void refreshTransaction(BinderTransaction transaction, Callback<Void> callback) {
        // Asks for the whole transactions property of this.binder; the transaction argument
        // appears only in the log.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(this.binder.getObjectId());
        req.addParam("property", "transactions");
        Log.d("TransactionListInteractor", "refresh transaction {}, req={}", transaction.getId(), req);

        client.startRequestAsync(req, (apiResponse, errMsg) -> onTransactionRefreshed(callback, apiResponse, errMsg));
    }

    /**
     * A success response has no payload, so onSuccess receives null.
     */
    private static void onTransactionRefreshed(Callback<Void> callback, ApiResponse apiResponse, String s) {
        Log.d("TransactionListInteractor", "refresh transaction, resp={}", apiResponse);
        if (callback == null) {
            return;
        }
        if (apiResponse.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
        }
    }

    /**
     * Wraps the single document in a one-element list and hands it to addAttachments, which does
     * all the checks.
     */
    @Override
    public void addAttachment(BinderEntity binder, BinderTransaction transaction, Document2 attachment, int type, String encryptKey, Callback<List<BinderEntity>> callback) {
        Log.d("TransactionListInteractor", "addAttachmentTo: ");
        addAttachments(binder, transaction, Collections.singletonList(attachment), type, encryptKey, callback);
    }

    public void addAttachments(BinderEntity binder, BinderTransaction transaction, List<Document2> attachments, int type, String encryptKey, Callback<List<BinderEntity>> callback) {
        Log.d("TransactionListInteractor", "addAttachmentTo: ");
        // The binder is checked (406) before the list (400). attachments must be non-null, because
        // isEmpty is called on it.
        if (this.binder == null) {
            Log.w("TransactionListInteractor", "addAttachmentTo: invalid binder object");
            if (callback != null) {
                callback.onError3(406, "invalid binder object");
            }
            return;
        }

        if (attachments.isEmpty()) {
            Log.d("TransactionListInteractor", "addAttachmentTo: invalid file objects");
            if (callback != null) {
                callback.onError3(400, "invalid file objects");
            }
            return;
        }

        ApiRequest req = new ApiRequest("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // A null binder argument falls back to this.binder as the destination. The transaction is
        // identified by its sequence, not by its id.
        req.putParam("to_board_id", binder == null ? this.binder.getObjectId() : binder.getObjectId());
        req.putParam("transaction_sequence", transaction.getSequence());
        if (encryptKey != null) {
            req.putParam("custom_data", encryptKey);
        }
        // Always sent: true only when type is 5, otherwise false.
        req.putParam("is_support_file", type == 5);

        List<String> attachmentIds = new ArrayList<>();
        for (Document2 file : attachments) {
            attachmentIds.add(file.getId());
        }
        req.putParam("files", attachmentIds);

        client.startRequestAsync(req, (apiResponse, errMsg) -> onReferencesResponse(transaction, callback, apiResponse, errMsg));
    }

    /**
     * On success, each id in transaction_references becomes a BinderEntity holding that id and the
     * transaction's object id, so ids [a, b] give two entities. Missing data or a missing list
     * gives an empty list, which is still passed to onSuccess.
     */
    private static void onReferencesResponse(BinderTransaction transaction, Callback<List<BinderEntity>> callback,
                                             ApiResponse apiResponse, String s) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> attachments = new ArrayList<>();
            ResponseData data = apiResponse.getData();
            if (data != null) {
                List<String> ids = data.getStringList("transaction_references");
                if (ids != null) {
                    for (String id : ids) {
                        BinderEntity attachment = new BinderEntity();
                        attachment.setId(id);
                        attachment.setObjectId(transaction.getObjectId());

                        attachments.add(attachment);
                    }
                }

            }
            if (callback != null) {
                callback.onSuccess(attachments);
            }
        } else {
            if (callback != null) {
                callback.onError3(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            }
        }
    }

    /**
     * On success, the transaction is built from the given binder's object id and the response's
     * transaction_id. If the response has no data, the callback receives null instead of a
     * transaction.
     */
    private static void onTransactionCreated(Callback<BinderTransaction> callback, BinderEntity binder,
                                             ApiResponse apiResponse, String s) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                ResponseData data = apiResponse.getData();
                BinderTransaction transaction;
                if (data != null) {
                    transaction = BinderTransaction.create(binder.getObjectId(), data.getString("transaction_id"));
                } else {
                    transaction = null;
                }
                callback.onSuccess(transaction);
            }
        } else {
            if (callback != null) {
                callback.onError3(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            }
        }
    }

    /**
     * Works like onTransactionRefreshed: it logs the response, returns when there is no callback,
     * and passes null on success.
     */
    private static void onAttachmentDeleted(Callback<Void> callback, ApiResponse apiResponse, String s) {
        Log.d("TransactionListInteractor", "delete attachment, resp={}", apiResponse);
        if (callback == null) {
            return;
        }
        if (apiResponse.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
        }
    }

    /**
     * Has the same shape as onAttachmentDeleted, logged under the delete-transaction message.
     */
    private static void onTransactionDeleted(Callback<Void> callback, ApiResponse apiResponse, String s) {
        Log.d("TransactionListInteractor", "delete transaction, resp={}", apiResponse);
        if (callback == null) {
            return;
        }
        if (apiResponse.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
        }
    }

}
