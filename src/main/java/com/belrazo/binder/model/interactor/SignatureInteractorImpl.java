/*
 * Builds signature-workflow requests as ApiRequest objects and sends them through the
 * BinderService returned by SdkManager.getSdk(). Each request except the reference subscription
 * gets a fresh random UUID. Each asynchronous reply goes to a static handler that calls
 * onCompleted on success and onError with the server's code and message otherwise. uploadSignature
 * must run before loadSignatures, because it stores the signature file and listener that the
 * reference subscription reads. loadSignatures opens a subscribed RETRIEVE_LIST request whose
 * first reply fills the references cache and whose later pushes become add, load and remove events
 * for the listener.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageElementData;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SigneeElements;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.util.Log;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ApiResponse.ResponseStatus;
import apimodel.ResponseData;
import rpc.BinderService;
import util.StringUtils2;
import flow.SignActionParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance state (requestId, signatureFile, listener, references) serves only the reference
 * subscription. The other request methods take their targets as arguments and keep no state
 * between calls.
 */
public class SignatureInteractorImpl implements SignatureInteractor2 {
    private static final String TAG = "SignatureInteractorImpl";

    /**
     * Id of the reference subscription started by loadSignatures; null or empty when none is held,
     * which cancelPendingRequest and cancel check before acting.
     */
    private String requestId;

    /**
     * Set by uploadSignature. loadSignatures returns early while it is null, and both reference
     * handlers read its object id to stamp new cache entries.
     */
    private SignatureFile signatureFile;

    /**
     * Receives onAdded, onLoaded and onRemoved from handleReferencesUpdate2. It may be null;
     * update events are then still computed against the cache but not delivered.
     */
    private SignatureListener listener;

    /**
     * Fetched once at construction; updatePageElements and updateSigneeElements call
     * SdkManager.getSdk() again instead of using this field.
     */
    private final BinderService requestManager = SdkManager.getSdk();

    /**
     * Cache of reference entities keyed by reference id. The initial list and later updates share
     * it, so an id maps to the same BinderEntity instance across ADD and UPDATE events. An entry leaves
     * the map only on a DELETE operation.
     */
    private Map<String, BinderEntity> references = new HashMap<>();

    /**
     * Orders references by ascending sequence number using Long.compare, which cannot overflow as
     * a subtraction could; e.g. sequences 7 and 3 return a positive value, placing 3 first.
     */
    private static int compareByTime(BinderEntity o1, BinderEntity o2) {
        return Long.compare(o1.getSequence(), o2.getSequence());
    }

    /**
     * Passes the stored subscription id to setSessionToken and clears it before loadSignatures
     * overwrites requestId with a new id; does nothing when no id is held.
     */
    private void cancelPendingRequest() {
        if (!StringUtils2.isEmpty(requestId)) {
            requestManager.setSessionToken(requestId);
            requestId = null;
        }
    }

    /**
     * Only records the file and listener for later loadSignatures calls; no request is sent here,
     * and a second call replaces both.
     */
    @Override
    public void uploadSignature(SignatureFile file, SignatureListener listener) {
        signatureFile = file;
        this.listener = listener;
    }

    /**
     * Same steps as cancelPendingRequest: passes any stored subscription id to setSessionToken and
     * clears it, so a repeated call does nothing.
     */
    @Override
    public void cancel() {
        if (!StringUtils2.isEmpty(requestId)) {
            requestManager.setSessionToken(requestId);
            requestId = null;
        }
    }

    /**
     * Subscribes to the file's references property. The first result list reaches callback through
     * handleReferencesResponse2, while later pushes go through handleReferencesUpdate2 to the
     * listener, not the callback. With no file set it logs and returns without ever calling
     * callback.
     */
    @Override
    public void loadSignatures(Callback<List<BinderEntity>> callback) {
        if (signatureFile == null) {
            Log.e(TAG, "mSignatureFile is null, need init()");
            return;
        }

        // Drop any earlier subscription id first, since requestId is replaced on the next line.
        cancelPendingRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        // The same id registers the handlers with fetchData, is set on the request, and stays in
        // requestId for a later cancel.
        requestId = UUID.randomUUID().toString();
        // Handlers are registered before setLoginRequest sends the request at the end of this
        // method; onUpdated feeds the cache updater and onResponse the initial list.
        requestManager.fetchData(requestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onUpdated(ApiResponse resp, String source) {
                handleReferencesUpdate2(resp);
            }

            @Override
            public void onResponse(ApiResponse resp, String source) {
                handleReferencesResponse2(resp, callback);
            }
        });

        req.setRequestId(requestId);
        // The file is addressed by getObjectId as board and getId as entity, the same pairing the
        // other requests here use for a signature file.
        req.setBoardId(signatureFile.getObjectId());
        req.setEntityId(signatureFile.getId());
        // Marks the request as a subscription, matching the onUpdated handler registered above.
        req.setSubscribe(true);
        req.putParam("property", "references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        requestManager.setLoginRequest(req);
    }

    /**
     * Sends CREATE_SIGNATURE_REFERENCE for the given signature file with document.getId() as
     * file_id. It uses the signatureFile argument rather than the field and leaves the references
     * cache unchanged.
     */
    public void createReplyReferences(SignatureFile signatureFile, Document2 document,
                                      final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CREATE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(signatureFile.getObjectId());
        req.setEntityId(signatureFile.getId());

        req.putParam("file_id", document.getId());

        Log.d(TAG, "createReplyReferences, req={}", req);
        requestManager.startRequestAsync(req,
                (resp, source) -> onCreateReplyReferencesResponse(callback, resp, source));
    }

    /**
     * Sends only the ids of the given entities. The list parameter shadows the references field,
     * which is untouched here; entries leave the cache only when a DELETE arrives on the
     * subscription.
     */
    public void deleteReferences(SignatureFile signatureFile, List<BinderEntity> references,
                                 final Callback<Void> callback) {
        ArrayList<String> list = new ArrayList<>(references.size());
        for (BinderEntity reference : references) {
            list.add(reference.getId());
        }

        ApiRequest req = new ApiRequest("DELETE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(signatureFile.getObjectId());
        req.setEntityId(signatureFile.getId());
        req.putParam("references", list);

        Log.d(TAG, "deleteReferences, req={}", req);
        requestManager.startRequestAsync(req,
                (resp, source) -> onDeleteReferencesResponse(callback, resp, source));
    }

    public void deleteSignatureElements2(String boardId, String docId,
                                         List<Element2> elements, final Callback<Void> callback) {
        // A null or empty list is rejected with a warning, and callback is never invoked in that
        // case.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        ApiRequest request = new ApiRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setEntityId(docId); // signature document id
        request.setBoardId(boardId); // Binder Id

        // Only element ids are sent, in the list's order.
        List<String> list = new ArrayList<>();
        for (Element2 e : elements) {
            list.add(e.getId());
        }
        request.putParam("elements", list);

        Log.i(TAG, "deleteSignatureElements(), req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onDeleteSignatureElementsResponse(callback, resp, source));
    }

    /**
     * The boolean b is sent as is_template. On success the callback receives a SignatureFile built
     * from toBoardId and the returned signature_id, or null when no id came back.
     */
    public void copySignatureFile(String fromBoardId, String toBoardId, String docId,
                                  boolean b, final Callback<SignatureFile> callback) {
        ApiRequest request = new ApiRequest("COPY_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(fromBoardId);
        request.putParam("signature_id", docId);//Document id
        request.putParam("to_board_id", toBoardId);
        request.putParam("is_template", b);

        Log.i(TAG, "copySignatureFile, req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onCopySignatureFileResponse(toBoardId, callback, resp, source));
    }

    public void reopenSignatureFile(SignatureFile signatureFile2, boolean force,
                                    final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("REOPEN_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(signatureFile2.getObjectId());
        request.setEntityId(signatureFile2.getId());
        // When force is false the key is omitted entirely rather than sent as false.
        if (force) {
            request.putParam("force_generate_reopen_event", Boolean.TRUE);
        }

        Log.d(TAG, "reopenSignatureFile: req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onReopenSignatureFileResponse(callback, resp, source));
    }

    /**
     * Sends only the board and entity ids of the file; the handler reports success or the server
     * error.
     */
    public void resetSignatureStatus(SignatureFile signatureFile2, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("RESET_SIGNATURE_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(signatureFile2.getObjectId());
        request.setEntityId(signatureFile2.getId());

        Log.d(TAG, "resetSignatureStatus: req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onResetSignatureStatusResponse(callback, resp, source));
    }

    /**
     * Packs one esign entry, item_id docId with a one-element signees array holding the signee's
     * id, then adds each of the four user and team ids only when non-empty. A JSON failure reports
     * code 2022 to callback, if any, and sends nothing.
     */
    public void setSigner2(String boardId, String docId, Signature signee,
                           String from_user, String to_user,
                           String from_team, String to_team, boolean supressFeed,
                           final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("TRANSFER_ACTIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(boardId);

        JSONObject actionObj = null;
        JSONArray array = new JSONArray();

        try {
            actionObj = new JSONObject();
            actionObj.put("item_id", docId);//docId
            JSONArray signees = new JSONArray();
            signees.put(signee.getId());
            actionObj.put("signees", signees);
            array.put(actionObj);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (null != callback) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }

        // Null or empty ids are left out of the request rather than sent blank; e.g. passing only
        // to_user and to_team sends just those two keys.
        if (!TextUtils.isEmpty(from_user)) {
            request.putParam("from_user", from_user);
        }
        if (!TextUtils.isEmpty(to_user)) {
            request.putParam("to_user", to_user);
        }
        if (!TextUtils.isEmpty(from_team)) {
            request.putParam("from_team", from_team);
        }
        if (!TextUtils.isEmpty(to_team)) {
            request.putParam("to_team", to_team);
        }

        request.putParam("esigns", array);
        request.putBoolean("supress_feed", supressFeed);

        Log.d(TAG, "setSigner(), req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onSetSignerResponse(callback, resp, source));
    }

    /**
     * Sends the SVG tag and signed flag for one element, addressed by the element's own id and
     * object id, with suppress_updated_event always true.
     */
    public void updateSignatureElement3(Element2 element, String svg_tag, boolean is_signed,
                                        final Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svg_tag, is_signed, callback);
        ApiRequest request = new ApiRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setEntityId(element.getId());
        request.setBoardId(element.getObjectId());
        request.putParam("svg_tag", svg_tag);
        request.putParam("is_signed", is_signed);
        request.putParam("suppress_updated_event", Boolean.TRUE);

        Log.i(TAG, "updateSignatureElement(), req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onUpdateSignatureElementResponse(callback, resp, source));
    }

    /**
     * Builds up to three JSON arrays, ADD, UPDATE and DELETE, each only when its list is
     * non-empty, in one batch request with supress_feed true. ADD entries carry client_uuid, which
     * the reply returns next to the new item_id; UPDATE and DELETE entries name element_id
     * instead.
     */
    public void updatePageElements(SignatureFile signatureFile2, List<PageElementData> addProps,
                                   List<PageElementData> updateProps,
                                   List<PageElementData> deleteProps,
                                   final Callback<List<PageElementData>> callback) {
        ApiRequest request = new ApiRequest("BATCH_UPDATE_PAGE_ELEMENTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(signatureFile2.getObjectId());
        request.putParam("signature_id", signatureFile2.getId());
        request.putBoolean("supress_feed", true);

        // putOpt skips null values, so a missing page id or svg tag drops that key rather than
        // sending null; isFlag is sent under readonly.
        if (addProps != null && !addProps.isEmpty()) {
            try {
                JSONObject object = null;
                JSONArray array = new JSONArray();
                for (PageElementData o : addProps) {
                    object = new JSONObject();
                    object.putOpt("page_id", o.getPageId());
                    object.putOpt("svg_tag", o.getSvgTag());
                    object.putOpt("type", o.getType());
                    object.putOpt("client_uuid", o.getClientUuid());
                    object.putOpt("readonly", o.isFlag());
                    array.put(object);
                }
                request.putParam("ADD", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        // UPDATE entries omit client_uuid and carry element_id, since they address elements the
        // server already knows.
        if (updateProps != null && !updateProps.isEmpty()) {
            try {
                JSONObject object = null;
                JSONArray array = new JSONArray();
                for (PageElementData o : updateProps) {
                    object = new JSONObject();
                    object.putOpt("page_id", o.getPageId());
                    object.putOpt("element_id", o.getElementId());
                    object.putOpt("svg_tag", o.getSvgTag());
                    object.putOpt("type", o.getType());
                    object.putOpt("readonly", o.isFlag());
                    array.put(object);
                }
                request.putParam("UPDATE", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        // DELETE entries need only page_id and element_id.
        if (deleteProps != null && !deleteProps.isEmpty()) {
            try {
                JSONObject object = null;
                JSONArray array = new JSONArray();
                for (PageElementData o : deleteProps) {
                    object = new JSONObject();
                    object.putOpt("page_id", o.getPageId());
                    object.putOpt("element_id", o.getElementId());
                    array.put(object);
                }
                request.putParam("DELETE", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        Log.d(TAG, "updatePageElements, req={}", request);
        SdkManager.getSdk().startRequestAsync(request,
                (resp, source) -> onUpdatePageElementsResponse(callback, resp, source));
    }

    /**
     * Sets only due_date, given as a long, through UPDATE_BOARD_SIGNATURE, the same command the
     * two methods below send with more fields.
     */
    public void updateSignatureFile(Document2 document, long due_date2,
                                    final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(document.getObjectId());
        request.setEntityId(document.getId());

        request.putParam("due_date", due_date2);

        Log.i(TAG, "updateSignatureFile: req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onUpdateSignatureFileResponse(callback, resp, source));
    }

    /**
     * Sends due_date, is_template and sign_by_order always, and description always, even when null
     * or empty. name and custom_folder_name go only when non-empty, the two force flags only when
     * true, and has_custom_folder only when non-null.
     */
    public void updateSignatureFileDetails(Document2 document, String name, String description,
                                           long due_date2, boolean isTemplate,
                                           boolean signByOrder, boolean forceGenerateFeed,
                                           boolean forceGenerateReopenFeed,
                                           Boolean hasCustomFolder, String customFolderName,
                                           final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(document.getObjectId());
        request.setEntityId(document.getId());

        if (!TextUtils.isEmpty(name)) {
            request.putParam("name", name);
        }
        request.putParam("description", description);

        request.putParam("due_date", due_date2);
        request.putParam("is_template", isTemplate);
        request.putParam("sign_by_order", signByOrder);
        if (forceGenerateFeed) {
            request.putParam("force_generate_feed", Boolean.TRUE);
        }
        if (forceGenerateReopenFeed) {
            request.putParam("force_generate_reopen_feed", Boolean.TRUE);
        }
        if (null != hasCustomFolder) {
            request.putParam("has_custom_folder", hasCustomFolder);
        }
        if (!TextUtils.isEmpty(customFolderName)) {
            request.putParam("custom_folder_name", customFolderName);
        }

        Log.i(TAG, "updateSignatureFile: req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onUpdateSignatureFileDetailsResponse(callback, resp, source));
    }

    /**
     * Unlike updateSignatureFileDetails, description is also omitted when empty, so an empty
     * argument sends no key for that field.
     */
    public void updateSignatureFileTitle(Document2 document, String name, String description,
                                         final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(document.getObjectId());
        request.setEntityId(document.getId());

        if (!StringUtils2.isEmpty(name)) {
            request.putParam("name", name);
        }
        if (!StringUtils2.isEmpty(description)) {
            request.putParam("description", description);
        }

        Log.i(TAG, "updateSignatureFileTitle: req={}", request);
        requestManager.startRequestAsync(request,
                (resp, source) -> onUpdateSignatureFileTitleResponse(callback, resp, source));
    }

    /**
     * Builds ADD, UPDATE and DELETE arrays of signees, each only when its list is non-empty, in
     * one BATCH_UPDATE_SIGNATURE_SIGNEES request with supress_feed true. A JSON error in one
     * section is logged and only that section is left out.
     */
    public void updateSigneeElements(SignatureFile signatureFile2, List<SigneeElements> addProps,
                                     List<SigneeElements> updateProps,
                                     List<SigneeElements> deleteProps, final Callback<Void> callback){
        ApiRequest request = new ApiRequest("BATCH_UPDATE_SIGNATURE_SIGNEES");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(signatureFile2.getObjectId());
        request.setEntityId(signatureFile2.getId());
        request.putBoolean("supress_feed", Boolean.TRUE);

        if (addProps != null && addProps.size() > 0) {
            try {
                JSONObject object;
                JSONArray array = new JSONArray();
                for (SigneeElements e : addProps) {
                    object = new JSONObject();
                    // user_id and team_id are each added only if non-empty, while order_number
                    // goes through putOpt, which drops only a null.
                    if (!TextUtils.isEmpty(e.getUserId())) {
                        object.putOpt("user_id", e.getUserId());
                    }
                    if (!TextUtils.isEmpty(e.getTeamId())) {
                        object.putOpt("team_id", e.getTeamId());
                    }
                    object.putOpt("order_number", e.getOrderNumber());
                    object.putOpt("elements", new JSONArray(e.getElements()));
                    array.put(object);
                }
                request.putParam("ADD", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (updateProps != null && updateProps.size() > 0) {
            try {
                JSONObject object = null;
                JSONArray array = new JSONArray();
                for (SigneeElements e : updateProps) {
                    object = new JSONObject();
                    object.putOpt("signee_id", e.getSigneeId());
                    // An update with no elements sends clear_signee_elements true instead of an
                    // empty array; e.g. a signee whose list was emptied is sent as signee_id plus
                    // clear_signee_elements.
                    if(e.getElements() != null && e.getElements().size()>0) {
                        object.putOpt("elements", new JSONArray(e.getElements()));
                    } else {
                        object.putOpt("clear_signee_elements", Boolean.TRUE);
                    }
                    if (!TextUtils.isEmpty(e.getUserId())) {
                        object.putOpt("user_id", e.getUserId());
                    }
                    if (!TextUtils.isEmpty(e.getTeamId())) {
                        object.putOpt("team_id", e.getTeamId());
                    }

                    // Unlike ADD, order_number is included in updates only when non-empty.
                    if (!TextUtils.isEmpty(e.getOrderNumber())) {
                        object.putOpt("order_number", e.getOrderNumber());
                    }

                    array.put(object);
                }
                request.putParam("UPDATE", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (deleteProps != null && deleteProps.size() > 0) {
            try {
                JSONObject object = null;
                JSONArray array = new JSONArray();
                // DELETE entries identify a signee by signee_id alone.
                for (SigneeElements e : deleteProps) {
                    object = new JSONObject();
                    object.putOpt("signee_id", e.getSigneeId());
                    array.put(object);
                }
                request.putParam("DELETE", array);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        Log.d(TAG, "updateSigneeElements, req={}", request);
        SdkManager.getSdk().startRequestAsync(request,
                (resp, source) -> onUpdateSigneeElementsResponse(callback, resp, source));
    }

    /**
     * Resolves the workflow id from a BinderEntity built on boardId, then sends the step id and a
     * parallel flag. When actionParams is given, its temporary board id, view token and file name
     * are added, plus an esign JSON string describing the signature file and its signees.
     */
    public void updateFlowStep(String boardId, String stepId, Boolean isParallel, SignActionParams actionParams,
                               Boolean hasCustomFolder, String customFolderName, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        // The board must have a last workflow, whose id becomes the entity id of the request.
        BinderEntity entity = new BinderEntity(boardId);
        req.setBoardId(boardId);
        req.setEntityId(entity.getLastWorkflow().getId());

        req.putParam("step_id", stepId);
        // Null is treated as false, so the flag is always sent as a boolean.
        req.putParam("is_parallel_with_prev_step", (isParallel != null && isParallel));

        if(actionParams != null) {
            req.putParam("tmp_board_id", actionParams.getBoardId());
            req.putParam("tmp_board_view_token", actionParams.getViewToken());
            JSONObject object = new JSONObject();
            SignatureFile signatureFile = actionParams.getSignatureFile();
            req.putParam("name", signatureFile.getName());
            JSONObject jsonObject2 = null;
            // Any exception while building the esign object is only logged; whatever was put
            // before it is still sent as the esign string.
            try {
                if (null != hasCustomFolder) {
                    object.put("has_custom_folder", hasCustomFolder);
                }
                if (!TextUtils.isEmpty(customFolderName)) {
                    object.put("custom_folder_name", customFolderName);
                }
                object.put("name", signatureFile.getName());
                object.put("description", signatureFile.getDescription());
                object.put("due_date", signatureFile.getDueDate());
                object.put("sequence", signatureFile.getSequence());
                JSONArray jsonArray = new JSONArray();
                // Each signee gets its sequence plus one assignee: the actor's user id, or, when
                // that is empty, the actor's group id as assignee_team_id.
                for (Signature signature : signatureFile.fetchSignees()) {
                    jsonObject2 = new JSONObject();
                    jsonObject2.put("sequence", signature.getSequence());
                    User2 actor = signature.getActor();
                    // Use team
                    String userId = signature.getActor().getUserId();
                    if (TextUtils.isEmpty(userId)) {
                        jsonObject2.put("assignee_team_id", actor.getGroupId());
                    } else {
                        jsonObject2.put("assignee_user_id", userId);
                    }
                    jsonArray.put(jsonObject2);
                }
                object.putOpt("signees", jsonArray);
            } catch (Exception e){
                Log.d(TAG, "", e);
            }
            // Sent as a JSON string, not as a nested object.
            req.putParam("esign", object.toString());
        }

        Log.d(TAG, "updateFlowStep: req={}", req);
        requestManager.startRequestAsync(req,
                (resp, source) -> onUpdateFlowStepResponse(callback, resp, source));
    }

    /**
     * Applies pushed changes to the references cache. ADD reuses a cached entity or creates one
     * stamped with the file's object id; UPDATE reports only ids already cached; DELETE removes
     * the entry and reports it if present. Listener events follow the order added, loaded,
     * removed, each only when non-empty, and a non-success status is ignored silently.
     */
    private void handleReferencesUpdate2(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<BinderEntity> addedList = new ArrayList<>();
            List<BinderEntity> updatedList = new ArrayList<>();
            List<BinderEntity> removedList = new ArrayList<>();

            // A null payload ends processing with no listener call.
            ResponseData data = resp.getData();
            if (data == null) {
                return;
            }

            List<ResponseData> list = data.getList("references");
            if (list != null) {
                for (ResponseData reference : list) {
                    String id = reference.getString("id");
                    String operation = reference.getString("operation");
                    // An ADD for an id already cached is still reported as added with the same
                    // instance; e.g. an ADD for r1 in each of two pushes leaves one map entry but
                    // calls onAdded twice with one object.
                    if ("ADD".equals(operation)) {
                        BinderEntity entity = references.get(id);
                        if (entity == null) {
                            entity = new BinderEntity();
                            entity.setId(id);
                            entity.setObjectId(signatureFile.getObjectId());
                            references.put(id, entity);
                        }
                        addedList.add(entity);
                    } else if ("UPDATE".equals(operation)) {
                        BinderEntity entity = references.get(id);
                        if (entity != null) {
                            updatedList.add(entity);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderEntity entity = references.remove(id);
                        if (entity != null) {
                            removedList.add(entity);
                        }
                    }
                }
            }

            if (listener != null) {
                if (!addedList.isEmpty()) {
                    listener.onAdded(addedList);
                }
                if (!updatedList.isEmpty()) {
                    listener.onLoaded(updatedList);
                }
                if (!removedList.isEmpty()) {
                    listener.onRemoved(removedList);
                }
            }
        }
    }

    /**
     * Turns the first reply into the callback's list. Every returned id is placed in the cache,
     * but only entities whose getReferenceFiles() is non-empty go into the result. A null response
     * returns without calling callback; any other non-success status goes to onError.
     */
    private void handleReferencesResponse2(ApiResponse resp, Callback<List<BinderEntity>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<BinderEntity> responseList = new ArrayList<>();

            ResponseData data = resp.getData();
            List<ResponseData> list = null;
            // A missing payload or list still completes with an empty list.
            if (data != null) {
                list = data.getList("references");
                if (list != null) {
                    for (ResponseData reference : list) {
                        String id = reference.getString("id");
                        BinderEntity entity = references.get(id);
                        if (entity == null) {
                            entity = new BinderEntity();
                            entity.setId(id);
                            entity.setObjectId(signatureFile.getObjectId());
                            references.put(id, entity);
                        }
                        List<EntityBase> ref = entity.getReferenceFiles();
                        if (ref != null && !ref.isEmpty()) {
                            responseList.add(entity);
                        }
                    }
                }
            }

            // Oldest sequence first; e.g. sequences 12, 5 and 9 come out as 5, 9, 12.
            Collections.sort(responseList, (o1, o2) -> SignatureInteractorImpl.compareByTime(o1, o2));

            if (callback != null) {
                callback.onCompleted(responseList);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * On success with a non-empty signature_id, completes with a SignatureFile holding only
     * toBoardId and that id. An empty id still counts as success and completes with null, so
     * callers must handle null.
     */
    private static void onCopySignatureFileResponse(String toBoardId, Callback<SignatureFile> callback, ApiResponse response, String tag) {
        Log.i(TAG, "copySignatureFile, response={}", response);
        if (response.isSuccess()) {
            ResponseData data = response.getData();
            String sign_id = data.getString("signature_id");
            if (!StringUtils2.isEmpty(sign_id)) {
                SignatureFile f = new SignatureFile();
                f.setObjectId(toBoardId);
                f.setId(sign_id);
                if (callback != null) {
                    callback.onCompleted(f);
                }
            } else {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Maps success to onCompleted(null) and failure to onError with the server's code and message;
     * with a null callback the result is only logged.
     */
    private static void onResetSignatureStatusResponse(Callback<Void> callback, ApiResponse resp, String source) {
        Log.d(TAG, "resetSignatureStatus: resp={}", resp);
        if (resp.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Same mapping as the reset handler: success completes with null, failure passes the error
     * code and message on.
     */
    private static void onReopenSignatureFileResponse(Callback<Void> callback, ApiResponse resp, String source) {
        Log.d(TAG, "reopenSignatureFile: resp={}", resp);
        if (resp.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Returns early on a null callback, after logging, so the response is still recorded.
     */
    private static void onCreateReplyReferencesResponse(Callback<Void> callback, ApiResponse resp, String source) {
        Log.d(TAG, "createReplyReferences, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Success here is judged by comparing the status with SUCCESS, and the response is not logged.
     */
    private static void onDeleteSignatureElementsResponse(Callback<Void> callback, ApiResponse response, String tag) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Logs first, then returns early on a null callback.
     */
    private static void onUpdateFlowStepResponse(Callback<Void> callback, ApiResponse resp, String source) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onDeleteReferencesResponse(Callback<Void> callback, ApiResponse resp, String source) {
        Log.d(TAG, "deleteReferences, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Logs first, then returns early on a null callback.
     */
    private static void onSetSignerResponse(Callback<Void> callback, ApiResponse response, String tag) {
        Log.d(TAG, "setSigner(), req={}", response);
        if (callback == null) {
            return;
        }

        if (response.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    private static void onUpdateSigneeElementsResponse(Callback<Void> callback, ApiResponse resp, String source) {
        Log.d(TAG, "updateSigneeElements, response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Completes with null on SUCCESS status; the callback is checked separately in each branch.
     */
    private static void onUpdateSignatureFileTitleResponse(Callback<Void> callback, ApiResponse response, String tag) {
        Log.i(TAG, "updateSignatureFileTitle: response={}", response);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onUpdateSignatureFileDetailsResponse(Callback<Void> callback, ApiResponse response, String tag) {
        Log.i(TAG, "updateSignatureFile: response={}", response);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onUpdateSignatureFileResponse(Callback<Void> callback, ApiResponse response, String tag) {
        Log.i(TAG, "updateSignatureFile: response={}", response);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * On success, pairs each returned item_id with its client_uuid in a new PageElementData,
     * keeping the server's order, so a caller can match new server ids to the client_uuid values
     * it sent under ADD.
     */
    private static void onUpdatePageElementsResponse(Callback<List<PageElementData>> callback, ApiResponse resp, String source) {
        Log.d(TAG, "updatePageElements, response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            List<ResponseData> list = resp.getData().getList("elements");
            List<PageElementData> idList = new ArrayList<>();
            for (ResponseData r : list) {
                PageElementData data = new PageElementData();
                data.setElementId(r.getString("item_id"));
                data.setClientUuid(r.getString("client_uuid"));
                idList.add(data);
            }
            callback.onCompleted(idList);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * No logging here; the request itself is logged in updateSignatureElement3.
     */
    private static void onUpdateSignatureElementResponse(Callback<Void> callback, ApiResponse response, String tag) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}
