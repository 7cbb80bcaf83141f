/*
 * Records user actions as activity log entries. Each logging method fills a payload request from a
 * document, transaction or task and serializes it to JSON with Gson. It then passes the JSON, an
 * input type and an action type to logActivity, which forwards them to sendActivityLog for
 * submission. The file, clip and scan loggers first fetch the binder to add the conversation name,
 * and they send the entry from both callbacks. The entry is therefore sent whether or not the
 * fetch succeeds, but only the success path includes the name.
 */
package com.belrazo.mepsdk.util2;

import app.feed.CoreManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ActivityLogInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.RequestInteractor;

import app.ApplicationDelegate;
import app.transaction.payload.AssigneeRequest;
import app.transaction.payload.ConversationRequest;
import app.transaction.payload.FileRequest;
import app.transaction.payload.ResourceLinkRequest;
import app.transaction.payload.ResourceRequest;
import app.transaction.payload.SignatureRequest;
import app.transaction.payload.TransactionRequest;

import java.util.ArrayList;
import java.util.List;

public class PostActivityUtil {

    public static void logFileDownloaded(Document2 Document) {

        // A null document is ignored without logging anything.
        if (Document == null)
            return;

        Resource fileItem = Document.getOriginalResource();

        // A missing original resource produces an empty type and an empty resource sequence; the
        // entry is still logged.
        String resourceType = fileItem == null ? "" : fileItem.getContentType();

        String conversationId = Document.getBoardId();

        FileRequest request = new FileRequest();

        List<Page> pages = Document.getPages();
        if (pages != null && !pages.isEmpty()) {
            Page binderPage = pages.get(0);
            request.setPageType(binderPage.getPageTypeString());
            // The first page's binder id is used only when the document's own board id is empty.
            conversationId = TextUtils.isEmpty(conversationId) ? binderPage.getBinderId(): conversationId;
        }

        request.setFileName(Document.getName());
        request.setResourceSequence(fileItem == null ? "" : String.valueOf(fileItem.getSequence()));
        request.setBoardId(conversationId);
        request.setFileSequence(Document.getSequence());
        request.setType(resourceType);
        // The signature flag is true for any instance of SignatureFile.
        request.setSignature(Document instanceof SignatureFile);

        // The callback captures the request, so every field except the conversation name must be
        // set before this call.
        BinderUtil.fetchBinder(conversationId, new com.belrazo.binder.model.interactor.Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    request.setConversationName(BinderUtil.getBinderTitle(userBinder));
                }
                String activityDetail = new Gson().toJson(request, FileRequest.class);
                PostActivityUtil.logActivity("FILE_ACTIONS", "FILE_DOWNLOADED", request.getBoardId(), activityDetail);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                // The fetch failure itself is not logged; the entry is sent without a conversation
                // name.
                String activityDetail = new Gson().toJson(request, FileRequest.class);
                PostActivityUtil.logActivity("FILE_ACTIONS", "FILE_DOWNLOADED", request.getBoardId(), activityDetail);
            }
        });
    }

    public static void logClipRecorded(Document2 document, String type) {
        // Unlike logFileDownloaded, this method skips a document that has no original resource.
        if (document != null && document.getOriginalResource() != null) {
            String conversationId = document.getBoardId();
            ResourceRequest request = new ResourceRequest();

            request.setFileName(document.getName());
            request.setUrl(document.getOriginalResource() == null ? "" : document.getOriginalResource().getUrl());
            request.setBoardId(document.getBoardId());
            request.setResourceSequence(document.getOriginalResource() == null ? 0 : document.getOriginalResource().getSequence());
            request.setType(type);

            BinderUtil.fetchBinder(conversationId, new com.belrazo.binder.model.interactor.Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder userBinder) {
                    if (userBinder != null) {
                        request.setConversationName(BinderUtil.getBinderTitle(userBinder));
                    }
                    String activityDetail = new Gson().toJson(request, ResourceRequest.class);
                    // The conversation id passed here is the document's board id, the same id used
                    // for the fetch.
                    PostActivityUtil.logActivity("FILE_ACTIONS", "CLIP_RECORDED", document.getBoardId(), activityDetail);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    String activityDetail = new Gson().toJson(request, ResourceRequest.class);
                    PostActivityUtil.logActivity("FILE_ACTIONS", "CLIP_RECORDED", document.getBoardId(), activityDetail);
                }
            });
        }
    }


    /**
     * postCreateTodoActivityLog
     */
    public static void logTodoCreated(BinderEntity entity, Task task) {
        com.belrazo.util.Log.d("PostActivityUtil", "postCreateTodoActivityLog: ");
        // Here the tags argument is the bare task name, not a JSON payload.
        String token = task.getName();
        PostActivityUtil.logActivity("TO_DOS", "TO_DO_CREATED", entity.getEntityId(), token);
    }


    public static void logMeetRequestBooked(BinderTransaction transaction) {
        if (transaction == null) {
            return;
        }
        // The display names of the step assignees are joined with a comma and a space; no steps
        // gives an empty string.
        List<String> assignees = new ArrayList<String>();
        List<BinderTransaction.Step> steps = transaction.getSteps();
        if (steps != null && !steps.isEmpty()) {
            for (BinderTransaction.Step step : steps) {
                assignees.add(step.getAssignee().getDisplayName());
            }
        }
        String assigneeNames = String.join(", ", assignees);

        TransactionRequest activityRequest = new TransactionRequest();
        activityRequest.setTransactionTitle(transaction.getTitle());
        activityRequest.setTransactionSubtitle(transaction.getSubTitle());
        // Both the payload board id and the logged conversation id come from
        // getCustomFolderNameOrDefault.
        activityRequest.setBoardId(transaction.getCustomFolderNameOrDefault());
        activityRequest.setTransactionSequence(transaction.getSequence());
        activityRequest.setAssignee(assigneeNames);
        String detail = new Gson().toJson(activityRequest);
        PostActivityUtil.logActivity("TRANSACTIONS", "MEET_REQUEST_BOOKED", transaction.getCustomFolderNameOrDefault(), detail);
    }


    public static void logESignRequestCreated(SignatureFile document, String boardId) {
        if (document == null)
            return;
        SignatureRequest request = new SignatureRequest();
        request.setDocumentName(document.getName());
        request.setSignatureSequence(document.getSequence());
        request.setBoardId(boardId);

        List<Signature> signees = document.fetchSignees();
        // Signee names are joined with a bare comma, so signees A, B and C give A,B,C. A null list
        // leaves the assignees field unset, and Gson omits null fields by default.
        if (signees != null) {
            StringBuffer signeeName = new StringBuffer();
            for (int i = 0; i < signees.size(); i++) {
                com.belrazo.binder.model.entity.Signature signature = signees.get(i);
                signeeName.append(signature.getActor().getDisplayName());
                if (i != signees.size() - 1)
                    signeeName.append(",");
            }
            request.setAssignees(signeeName.toString());
        }
        String detail = new Gson().toJson(request);
        PostActivityUtil.logActivity("E_SIGNATURE", "ESIGN_REQUEST_CREATED", boardId, detail);
    }


    /**
     * The entry is attributed to the destination board; the source board only contributes its
     * title.
     */
    public static void logTodoCopied(UserBinder oldBoard, UserBinder newBoard, Task task) {
        ConversationRequest request = new ConversationRequest();
        request.setOriginalConversationName(BinderUtil.getBinderTitle(oldBoard));
        request.setConversationName(BinderUtil.getBinderTitle(newBoard));
        request.setTitle(task.getName());
        String detail = new Gson().toJson(request);
        PostActivityUtil.logActivity("TO_DOS", "TO_DO_COPIED", newBoard.getBoardId(), detail);
    }


    /**
     * Shorthand for sendActivityLog with a null review action.
     */
    public static void logActivity(String inputType, String actionType, String conversationId, String tags) {
        sendActivityLog(null, inputType, actionType, conversationId, tags);
    }

    public static void sendActivityLog(String reviewAction, String inputType, String actionType, String conversationId, String tags) {
        com.belrazo.util.Log.i("PostActivityUtil", "detail="+tags);
        // Every entry carries the app client id from the user manager's app config.
        String clientId = CoreManager.getInstance().getUserManager().getAppConfig().getAppClientId();
        // Each entry gets a new interactor, and that interactor's requests are cancelled as soon
        // as either callback fires.
        final RequestInteractor activityLogInteractor = new ActivityLogInteractor();
        activityLogInteractor.submitRequest(reviewAction, inputType, actionType, clientId, conversationId, tags, new Callback<Void>() {

            @Override
            public void onSuccess(Void response) {
                activityLogInteractor.cancelRequests();
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                // A failed submission is only written to the log; this method does not retry it.
                com.belrazo.util.Log.e("PostActivityUtil", "postActivityLog errorCode = {}, message = {}", errorCode, errorMessage);
                activityLogInteractor.cancelRequests();
            }
        });

    }


    /**
     * Works like logClipRecorded, but uses a ResourceLinkRequest and the FILE_SCANNED action.
     */
    public static void logFileScanned(Document2 document, String type) {
        if (document != null && document.getOriginalResource() != null) {
            String conversationId = document.getBoardId();
            ResourceLinkRequest request = new ResourceLinkRequest();
            request.setFileName(document.getName());
            request.setUrl(document.getOriginalResource() == null ? "" : document.getOriginalResource().getUrl());
            request.setBoardId(document.getBoardId());
            request.setResourceSequence(document.getOriginalResource() == null ? 0 : document.getOriginalResource().getSequence());
            request.setType(type);
            BinderUtil.fetchBinder(conversationId, new com.belrazo.binder.model.interactor.Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder userBinder) {
                    if (userBinder != null) {
                        request.setConversationName(BinderUtil.getBinderTitle(userBinder));
                    }
                    String activityDetail = new Gson().toJson(request, ResourceLinkRequest.class);
                    PostActivityUtil.logActivity("FILE_ACTIONS", "FILE_SCANNED", document.getBoardId(), activityDetail);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    String activityDetail = new Gson().toJson(request, ResourceLinkRequest.class);
                    PostActivityUtil.logActivity("FILE_ACTIONS", "FILE_SCANNED", document.getBoardId(), activityDetail);
                }
            });
        }
    }

    public static void logTransactionActed(BinderTransaction transaction) {
        if (transaction == null) {
            return;
        }
        // Builds the same comma-and-space assignee list as logMeetRequestBooked. The
        // AssigneeRequest, however, carries only the title, subtitle and assignees, with no board
        // id or sequence.
        List<String> assignees = new ArrayList<String>();
        List<BinderTransaction.Step> steps = transaction.getSteps();
        if (steps != null && !steps.isEmpty()) {
            for (BinderTransaction.Step step : steps) {
                assignees.add(step.getAssignee().getDisplayName());
            }
        }
        String assigneeNames = String.join(", ", assignees);

        AssigneeRequest activityRequest = new AssigneeRequest();
        activityRequest.setAssignee(assigneeNames);
        activityRequest.setSubtitle(transaction.getSubTitle());
        activityRequest.setTitle(transaction.getTitle());

        String detail = new Gson().toJson(activityRequest);

        PostActivityUtil.logActivity("TRANSACTIONS", "ACTED_ON_TRANSACTION", transaction.getCustomFolderNameOrDefault(), detail);
    }

    /**
     * Same structure as logTodoCopied, but with the TO_DO_FORWARDED action.
     */
    public static void logTodoForwarded(UserBinder oldBoard, UserBinder newBoard, Task task) {
        ConversationRequest request = new ConversationRequest();
        request.setOriginalConversationName(BinderUtil.getBinderTitle(oldBoard));
        request.setConversationName(BinderUtil.getBinderTitle(newBoard));
        request.setTitle(task.getName());
        String detail = new Gson().toJson(request);
        PostActivityUtil.logActivity("TO_DOS", "TO_DO_FORWARDED", newBoard.getBoardId(), detail);
    }
}
