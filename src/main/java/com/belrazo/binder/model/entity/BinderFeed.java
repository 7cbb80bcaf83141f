/*
 * Presents one binder feed entry as typed reads over the stored key-value data that EntityBase's
 * getString, getInt, getLong and getBoolean return. Scalar getters read one key directly. Child
 * getters turn a stored id into a lightweight entity scoped to the feed's objectId, and most of
 * them cache that entity while the id stays the same. getPages and getEmailAttachmentFiles instead
 * send RETRIEVE_LIST requests through client and fill their lists from the response handler. The
 * offline flag switches the actor, delegate, comment, time and type reads to local fields, which
 * only the offline-mode setters may change, and the trailing getters delegate to the primary
 * reads.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

import rpc.BinderService;

public class BinderFeed extends EntityBase {
    private static final String TAG = "BinderFeed";

    /**
     * Backing value for getCreatedTime. Online, every read overwrites it from created_time;
     * offline, it holds only what setCreatedTime stored.
     */
    private long createdTime;
    /**
     * Same scheme as createdTime, using updated_time and setUpdatedTime.
     */
    private long updatedTime;
    /**
     * Cache for getCurrentUser, keyed by the feed's objectId rather than by a stored id.
     */
    private BinderEntity binderEntity;

    /**
     * Cache for getUserBinder; once built it is never set back to null.
     */
    private UserBinder userBoard;
    private Page firstPage;
    private Post pageComment;
    private Post flowComment;
    private Post boardComment;
    private Position pageCalriZo;
    private Resource originalResource;
    private Resource resource;
    /**
     * Online, built or reused from the stored actor id; offline, only setActor changes it.
     */
    private BoardUser actor;
    /**
     * Same scheme as actor, but nothing in this class assigns it offline, so offline it keeps
     * whatever the last online read built.
     */
    private BoardUser delegate;
    private Task todo;
    private Post todoComment;
    private Task activityTodo;


    private SignatureFile feedOriginalSignatureFile;
    private SignatureFile feedSignatureFile;
    private Signature feedSignatureSignee;

    /**
     * Unlike the other cached children, this one is scoped to client.getUserObjectId() rather than
     * to the feed's objectId.
     */
    private UserBinder meet;
    /**
     * Fraction set through setProgress; getProgress scales it by 100 only while completionStatus
     * is 10.
     */
    private float progress;
    private BinderTransaction transaction;
    private Document2 file;
    private Folder folder;
    private Workflow workflow;
    /**
     * Filled by getEmailAttachmentFiles and searched by findAttachmentById. Callers receive this
     * same list instance, and it is cleared on each fetch.
     */
    private List<Resource> emailAttachmentFiles;
    private BinderTransaction activityTransaction;

    /**
     * Feed type used only in offline mode and set through setType; online reads go through
     * cachedType instead.
     */
    private int type;

    /**
     * Local status with no stored key. getProgress maps 10 to scaled progress, 30 to 100 and
     * anything else to 0.
     */
    private int completionStatus = 0;
    /**
     * Zero means not yet read. getType keeps the first non-zero stored type for the life of the
     * object, so a stored type of 0 is read again on every call.
     */
    private int cachedType = 0;

    /**
     * Switches several getters from the stored data to local fields, and is the only condition
     * under which the setters below accept a value.
     */
    private boolean offline;

    /**
     * Linear search by id that skips null entries. It returns null when the list is absent, empty
     * or has no match; getEmailAttachmentFiles uses it to avoid adding an id twice.
     */
    private Resource findAttachmentById(String id) {
        if (emailAttachmentFiles == null || emailAttachmentFiles.isEmpty()) {
            return null;
        }
        for (Resource fileItem : emailAttachmentFiles) {
            if (fileItem != null && Objects.equals(fileItem.getId(), id)) {
                return fileItem;
            }
        }
        return null;
    }

    public BinderFeed() {
        // Defaults to online mode, so reads come from the stored data.
        this(false);
    }

    public BinderFeed(boolean offline) {
        this.offline = offline;
    }

    /**
     * Builds an online feed from its own id and the binder id, which is stored as objectId and
     * inherited by every child entity built below.
     */
    public static BinderFeed create(String id, String bid) {
        BinderFeed feed = new BinderFeed();
        feed.setId(id);
        feed.setObjectId(bid);
        return feed;
    }

    /**
     * Cached child pattern: the Page is kept while the stored "first_page" id is unchanged,
     * so repeated calls return the same instance. It is replaced when the id changes and cleared
     * when the id is empty. The other cached getters below follow the same rule.
     */
    public Page getFirstPage() {
        String spage = super.getString("first_page");
        if (!TextUtils.isEmpty(spage)) {
            if (firstPage == null || !Objects.equals(this.firstPage.getId(), spage)) {
                this.firstPage = new Page();
                firstPage.setId(spage);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public Workflow getWorkflow() {
        String swid = super.getString("workflow");
        if (!TextUtils.isEmpty(swid)) {
            if (workflow == null || !Objects.equals(workflow.getId(), swid)) {
                // special constructor with fixed objectId and id of workflow
                workflow = new Workflow(objectId, swid);
            }
        } else {
            workflow = null;
        }
        return workflow;
    }

    /**
     * Not cached: each call with a non-empty id returns a new BoardItem.
     */
    public BoardItem getFlow() {
        String sflow = super.getString("flow");
        BoardItem flow;
        if (!TextUtils.isEmpty(sflow)) {
            flow = new BoardItem();
            flow.setId(sflow);
            flow.setObjectId(objectId);
        } else {
            flow = null;
        }
        return flow;
    }

    /**
     * Not cached: each call with a non-empty id builds a new WorkflowStep, so two calls never
     * return the same instance.
     */
    public WorkflowStep getWorkflowStep() {
        String sstep = super.getString("workflow_step");
        if (!TextUtils.isEmpty(sstep)) {
            return new WorkflowStep(objectId, sstep);
        }
        return null;
    }

    public Post getFlowComment() {
        // Offline, the stored key is ignored and the comment last built online, if any, is
        // returned unchanged.
        if (!offline) {
            String scomment = super.getString("flow_comment");
            if (!TextUtils.isEmpty(scomment)) {
                if (flowComment == null || !Objects.equals(flowComment.getId(), scomment)) {
                    flowComment = new Post();
                    flowComment.setId(scomment);
                    flowComment.setObjectId(objectId);
                }
            } else {
                flowComment = null;
            }
        }
        return flowComment;
    }

    public final String getWorkflowUpdateAction() {
        return getString("workflow_update_action");
    }

    public Folder getFolder() {
        String sfolder = super.getString("folder");
        if (!TextUtils.isEmpty(sfolder)) {
            if (folder == null || !Objects.equals(folder.getId(), sfolder)) {
                folder = new Folder();
                folder.setId(sfolder);
                folder.setObjectId(objectId);
            }
        } else {
            folder = null;
        }
        return folder;
    }

    public boolean hasActor() {
        return super.getBoolean("has_actor");
    }

    /**
     * Prefers the linked folder's own name, and falls back to the folder_name key only when no
     * folder id is stored.
     */
    public String getFolderName() {
        Folder currentFolder = getFolder();
        if (currentFolder != null) {
            return currentFolder.getName();
        }
        return super.getString("folder_name");
    }

    public boolean isSignatureAttachmentDeleted() {
        return super.getBoolean("signature_attachment_is_deleted");
    }

    /**
     * getUserBinder never returns null, so this always reaches its inner board.
     */
    public BinderEntity getBinderObject() {
        return getUserBinder().getInnerBoard();
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public int getMeetLastStatus() {
        return super.getInt("meet_last_status");
    }

    public boolean isFlowAttachmentDeleted() {
        return super.getBoolean("flow_attachment_is_deleted");
    }

    /**
     * Builds one Step per stored id, in stored order. The list is created lazily, so both a
     * missing and an empty id list give null rather than an empty list.
     */
    public List<BinderTransaction.Step> getTransactionSteps() {
        ArrayList<String> ids = super.getStringList("transaction_steps");
        List<BinderTransaction.Step> steps = null;
        if (ids != null) {
            for (String sid : ids) {
                BinderTransaction.Step step = new BinderTransaction.Step(objectId, sid);
                if (steps == null) {
                    steps = new ArrayList<>();
                }
                steps.add(step);
            }
        }
        return steps;
    }

    public boolean isFlowReply() {
        return super.getBoolean("is_flow_reply");
    }

    /**
     * Same id-keyed cache rule as the other children, but see the meet field for its different
     * scope.
     */
    public UserBinder getMeet() {
        String smeet = super.getString("meet");
        if (!TextUtils.isEmpty(smeet)) {
            if (meet == null || !Objects.equals(meet.getId(), smeet)) {
                meet = new UserBinder();
                meet.setId(smeet);
                meet.setObjectId(client.getUserObjectId());
            }
        } else {
            meet = null;
        }
        return meet;
    }

    public boolean isMeetDeleted() {
        return super.getBoolean("is_meet_deleted");
    }

    public long getMeetEndedTime() {
        return super.getLong("meet_ended_time");
    }

    public boolean isMeetFeed() {
        return super.getBoolean("is_meet_feed");
    }

    public String getRecordingName() {
        return super.getString("session_recording_name");
    }

    public boolean isOffline() {
        return offline;
    }

    public long getRecordingSequence() {
        return super.getLong("session_recording_sequence");
    }

    public String getRecordingUrl() {
        return super.getString("session_recording_url");
    }

    public long getMeetScheduleEndTime() {
        return super.getLong("meet_schedule_end_time");
    }

    public boolean hasEmptyDisplayStatus() {
        // getDisplayStatus yields an empty object for a missing or unparsable value, so both count
        // as empty here; length() is the number of JSON keys.
        return getType() == 1222 && getDisplayStatus().length() == 0;
    }

    public long getMeetScheduleStartTime() {
        return super.getLong("meet_schedule_start_time");
    }

    public boolean isCalriZo() {
        return super.getBoolean("is_position_comment");
    }

    public long getMeetStartedTime() {
        return super.getLong("meet_started_time");
    }

    public boolean isCalriZoReply() {
        return super.getBoolean("is_position_comment_reply");
    }

    public String getMeetTopic() {
        return super.getString("meet_topic");
    }

    public boolean isSelfSign() {
        return super.getBoolean("feed_is_self_sign");
    }

    public Resource getOriginalResource() {
        String sresource = super.getString("original_resource");
        if (!TextUtils.isEmpty(sresource)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), sresource)) {
                originalResource = new Resource();
                originalResource.setId(sresource);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public boolean isActorMyself() {
        // Returns false when there is no actor, for example offline before setActor has been
        // called.
        BoardUser feedActor = getActor();
        if (feedActor == null) {
            return false;
        }
        return feedActor.isMyself();
    }

    public SignatureFile getOriginalSignatureFile() {
        String sfile = super.getString("feed_original_signature_file");
        if (!TextUtils.isEmpty(sfile)) {
            if (feedOriginalSignatureFile == null || !Objects.equals(feedOriginalSignatureFile.getId(), sfile)) {
                feedOriginalSignatureFile = new SignatureFile();
                feedOriginalSignatureFile.setId(sfile);
                feedOriginalSignatureFile.setObjectId(objectId);
            }
        } else {
            feedOriginalSignatureFile = null;
        }
        return feedOriginalSignatureFile;
    }

    public boolean isServerFeed() {
        return super.getBoolean("is_server_feed");
    }

    public Post getPageComment() {
        String scomment = super.getString("page_comment");
        if (!TextUtils.isEmpty(scomment)) {
            if (pageComment == null || !Objects.equals(pageComment.getId(), scomment)) {
                pageComment = new Post();
                pageComment.setId(scomment);
                pageComment.setObjectId(objectId);
            }
        } else {
            pageComment = null;
        }
        return pageComment;
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getBoolean("todo_attachment_is_deleted");
    }

    public int getPagesCount() {
        return super.getInt("pages_count");
    }

    public boolean isTodoFeed() {
        return super.getBoolean("is_todo_feed");
    }

    /**
     * Sends a RETRIEVE_LIST request for this feed's pages property, and the handler appends one
     * Page per returned item. The list is returned right after sendRequest, so it holds the pages
     * only if onCompleted has already run by then.
     */
    public List<Page> getPages() {
        List<Page> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(this.id);
        request.setObjectId(objectId);
        request.addParam("property", "pages");
        client.sendRequest(request, new BinderService.ResponseHandler() {
            @Override
            public void onCompleted(ApiResponse response, String reqId) {
                // Any non-SUCCESS response, or a response with no pages list, adds nothing and
                // leaves the list empty.
                if (response.getType() == ApiResponse.Type.SUCCESS) {
                    List<ResponseData> items = response.getData().getDataList("pages");
                    if (items != null) {
                        for (ResponseData item : items) {
                            String pageId = item.getString("id");
                            Page page = new Page();
                            page.setId(pageId);
                            // Each Page gets only the item's id and this feed's objectId; no other
                            // field of the item is used.
                            page.setObjectId(BinderFeed.this.objectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });
        return pages;
    }

    public boolean isTransactionAttachmentDeleted() {
        return super.getBoolean("transaction_attachment_is_deleted");
    }

    public int getPinnedContentType() {
        return super.getInt("pinned_content_type");
    }

    public boolean isTransactionStatusInitial() {
        // Both status checks apply only to type 1222 feeds: transaction_status 0 here, and 10 in
        // isTransactionStatusActive.
        return getType() == 1222 && getTransactionStatus() == 0;
    }

    public Task getActivityTodo() {
        String stodo = super.getString("activity_todo");
        if (!TextUtils.isEmpty(stodo)) {
            if (activityTodo == null || !Objects.equals(activityTodo.getId(), stodo)) {
                activityTodo = new Task();
                activityTodo.setId(stodo);
                activityTodo.setObjectId(objectId);
            }
        } else {
            activityTodo = null;
        }
        return activityTodo;
    }

    public Position getCalriZo() {
        String scomment = super.getString("page_position_comment");
        if (!TextUtils.isEmpty(scomment)) {
            if (pageCalriZo == null || !Objects.equals(pageCalriZo.getId(), scomment)) {
                pageCalriZo = new Position();
                pageCalriZo.setId(scomment);
                pageCalriZo.setObjectId(objectId);
            }
        } else {
            pageCalriZo = null;
        }
        return pageCalriZo;
    }

    public boolean isTransactionStatusActive() {
        return getType() == 1222 && getTransactionStatus() == 10;
    }

    public BinderTransaction getActivityTransaction() {
        String stransaction = super.getString("activity_transaction");
        if (!TextUtils.isEmpty(stransaction)) {
            if (activityTransaction == null || !Objects.equals(activityTransaction.getId(), stransaction)) {
                // BinderTransaction.create builds the child here instead of the setId and
                // setObjectId pair. The same id-keyed reuse rule applies.
                activityTransaction = BinderTransaction.create(objectId, stransaction);
            }
        } else {
            activityTransaction = null;
        }
        return activityTransaction;
    }

    /**
     * Refines the stored reass...ign_object_type. For "transaction" it uses the linked
     * transaction's type, and for "workflow_step" it uses the step's type. Any other value is
     * returned unchanged, and a missing transaction or step gives "". Codes without an explicit
     * label fall back to "transaction".
     */
    public String getReassignObjectType() {
        String objectType = super.getString("reassign_object_type");
        String defaultType = "transaction";
        // Example: a transaction of type 30 returns "file_request", type 99 returns "transaction",
        // and type 79 breaks out of the switch and reaches the final return.
        if (TextUtils.equals(objectType, "transaction")) {
            BinderTransaction reassignedTransaction = getTransaction();
            if (reassignedTransaction == null) {
                return "";
            }
            int transactionType = reassignedTransaction.getType();
            if (transactionType == 10) {
                return "approval";
            }
            if (transactionType == 20) {
                return "acknowledge";
            }
            if (transactionType == 30) {
                return "file_request";
            }
            if (transactionType == 40) {
                return "meet_request";
            }
            if (transactionType == 50) {
                return "form";
            }
            switch (transactionType) {
                case 77:
                    return "launch_web_app";
                case 78:
                    return "integration";
                case 79:
                    break;
                default:
                    return defaultType;
            }
        } else {
            // Every stored type other than the two handled ones, including any unknown label, is
            // passed through as read.
            if (!TextUtils.equals(objectType, "workflow_step")) {
                return objectType;
            }
            WorkflowStep step = getWorkflowStep();
            if (step == null) {
                return "";
            }
            int stepType = step.getType();
            if (stepType == 20) {
                return "form";
            }
            if (stepType == 50) {
                return "signature";
            }
            if (stepType == 60) {
                return "todo";
            }
            if (stepType == 30) {
                return "file_request";
            }
            if (stepType == 31) {
                return "meet_request";
            }
            if (stepType == 40) {
                return "approval";
            }
            if (stepType == 41) {
                return "acknowledge";
            }
            switch (stepType) {
                case 72:
                    return "launch_web_app";
                case 73:
                    // Step type 73 is labelled "integration" only for this one integration name,
                    // compared ignoring case. Any other name falls back to "transaction".
                    if ("Jumio".equalsIgnoreCase(step.getIntegrationName())) {
                        return "integration";
                    }
                    return defaultType;
                case 74:
                    break;
                default:
                    return defaultType;
            }
        }
        // Reached only through case 79 or case 74 breaking out of the switches above.
        return "transaction_todo";
    }

    public BoardUser getActor() {
        // signature feeds of a file in status 30 take the actor from the signature file
        if (getType() == 1200) {
            SignatureFile signatureFile = getSignatureFile();
            if (signatureFile != null && signatureFile.getStatus() == 30) {
                return signatureFile.getCreator();
            }
        }
        // sactor stays null offline, so the warnings below then log a null id.
        String sactor = null;
        if (!offline) {
            sactor = super.getString("actor");
            // Online, an empty actor id still yields a non-null blank BoardUser, rebuilt on every
            // such call. A non-empty id reuses the cached user while the id is unchanged.
            if (!TextUtils.isEmpty(sactor)) {
                if (actor == null || !Objects.equals(actor.getId(), sactor)) {
                    actor = new BoardUser();
                    actor.setId(sactor);
                    actor.setObjectId(objectId);
                }
            } else {
                actor = new BoardUser();
            }
        }
        // Reachable only offline, when no actor was set or built earlier. The state is logged and
        // null is returned.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", sactor);
            Log.w(TAG, "getActor(), mIsOffline={}", Boolean.valueOf(offline));
            Log.w(TAG, "getActor(), feed type={}", Integer.valueOf(getType()));
        }
        return actor;
    }

    public int getDeletedWorkflowStepsCount() {
        return getInt("deleted_workflow_steps_count");
    }

    public void setActor(BoardUser actor) {
        // Online feeds take the actor from the stored data, so setting it is refused there.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.actor = actor;
    }

    public long getCreatedTime() {
        if (!offline) {
            // Because the field is refreshed on every online read, a value set while offline is
            // overwritten once the feed is switched back online.
            createdTime = super.getLong("created_time");
        }
        return createdTime;
    }

    public String getActorId() {
        return getActor().getId();
    }

    public final BoardUser getRequestingUser() {
        // Not cached: each call with a stored id builds a new BoardUser; an empty id gives null.
        String suser = getString("requesting_user");
        if (TextUtils.isEmpty(suser)) {
            return null;
        }
        return new BoardUser(objectId, suser);
    }

    public void setBoardComment(Post boardComment) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.boardComment = boardComment;
    }

    public List<EntityBase> getReferencedObjects() {
        int feedType = getType();
        if (feedType == 606) {
            ObjectReference reference = getTodoReference();
            if (reference != null) {
                return reference.getObjects();
            }
        } else if (feedType == 1206) {
            ObjectReference reference = getSignatureReference();
            if (reference != null) {
                return reference.getObjects();
            }
        } else if (feedType == 1231) {
            ObjectReference reference = getTransactionReference();
            if (reference != null) {
                return reference.getObjects();
            }
        }
        return null;
    }

    public final int getRequestingUserStatus() {
        return getInt("requesting_user_status");
    }

    public void setCompletionStatus(int completionStatus) {
        this.completionStatus = completionStatus;
    }

    public Post getBoardComment() {
        // Offline, this returns only what setBoardComment stored. Online, it follows the id-keyed
        // cache rule, which replaces any value set offline.
        if (!offline) {
            String scomment = super.getString("board_comment");
            if (!TextUtils.isEmpty(scomment)) {
                if (boardComment == null || !Objects.equals(boardComment.getId(), scomment)) {
                    boardComment = new Post();
                    boardComment.setId(scomment);
                    boardComment.setObjectId(objectId);
                }
            } else {
                boardComment = null;
            }
        }
        return boardComment;
    }

    public Resource getResource() {
        String sresource = super.getString("resource");
        if (!TextUtils.isEmpty(sresource)) {
            if (resource == null || !Objects.equals(resource.getId(), sresource)) {
                resource = new Resource();
                resource.setId(sresource);
                resource.setObjectId(objectId);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    public void setCreatedTime(long createdTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    public String getBoardId() {
        return super.getString("board_id");
    }

    public String getResourceName() {
        // Returns the base name of the linked resource, or null when no resource id is stored.
        Resource fileItem = getResource();
        if (fileItem != null) {
            return fileItem.getFileBaseName();
        }
        return null;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public String getBoardName() {
        return super.getString("board_name");
    }

    public String getSenderEmail() {
        return super.getString("sender_email");
    }

    /**
     * Changing the mode clears no caches. For example, cachedType from an online read is ignored
     * offline, where getType returns the type field instead.
     */
    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public BinderEntity getCurrentUser() {
        // Reuses the BinderEntity while objectId is unchanged. With an empty objectId, a fresh
        // blank entity is built on every call.
        String sobjectId = getObjectId();
        if (!TextUtils.isEmpty(sobjectId)) {
            if (binderEntity == null || !Objects.equals(sobjectId, binderEntity.getObjectId())) {
                binderEntity = new BinderEntity();
                binderEntity.setObjectId(sobjectId);
            }
        } else {
            binderEntity = new BinderEntity();
        }
        return binderEntity;
    }

    public void setType(int type) {
        // Offline-only setter, like setActor; online, the type comes from the stored data through
        // cachedType.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.type = type;
    }

    public String getViewToken() {
        return super.getString("view_tokens_token");
    }

    public long getSequence() {
        return super.getLong("feed_sequence");
    }

    /** getSequence under the name other callers use. */
    public long getFeedSequence() {
        return getSequence();
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public BoardUser getViewTokenActor() {
        // Not cached: a new BoardUser is built on each call with a non-empty id.
        String suser = super.getString("view_token_actor_file_as");
        BoardUser user;
        if (!TextUtils.isEmpty(suser)) {
            user = new BoardUser();
            user.setId(suser);
            user.setObjectId(objectId);
        } else {
            user = null;
        }
        return user;
    }

    public SignatureFile getSignatureFile() {
        String sfile = super.getString("feed_signature_file");
        if (!TextUtils.isEmpty(sfile)) {
            if (feedSignatureFile == null || !Objects.equals(feedSignatureFile.getId(), sfile)) {
                feedSignatureFile = new SignatureFile();
                feedSignatureFile.setId(sfile);
                feedSignatureFile.setObjectId(objectId);
            }
        } else {
            feedSignatureFile = null;
        }
        return feedSignatureFile;
    }

    public UserBinder getUserBinder() {
        // Never returns null. A stored userboard id builds or reuses a UserBinder scoped to
        // client.getUserObjectId(). Without one, the board built earlier is kept, or a board with
        // an empty id is created.
        String sboard = super.getString("userboard");
        if (!TextUtils.isEmpty(sboard)) {
            if (userBoard == null || !Objects.equals(sboard, userBoard.getId())) {
                // Example: an empty stored id first gives a board with id "". Once "b1" is stored
                // the ids differ, so a new board replaces it.
                userBoard = new UserBinder(client.getUserObjectId(), sboard);
            }
        }
        if (userBoard == null) {
            userBoard = new UserBinder(client.getUserObjectId(), "");
        }
        return userBoard;
    }

    public UserBinder getUserBoard() {
        return getUserBinder();
    }

    public int getCompletionStatus() {
        return completionStatus;
    }

    public Signature getSignee() {
        String ssignee = super.getString("feed_signature_signee");
        if (!TextUtils.isEmpty(ssignee)) {
            if (feedSignatureSignee == null || !Objects.equals(feedSignatureSignee.getId(), ssignee)) {
                feedSignatureSignee = new Signature();
                feedSignatureSignee.setId(ssignee);
                feedSignatureSignee.setObjectId(objectId);
            }
        } else {
            feedSignatureSignee = null;
        }
        return feedSignatureSignee;
    }

    public String getCurrentUserId() {
        return super.getString("current_user_id");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    public List<BinderTransaction.ActionLog> getTransactionStepLogs() {
        // Same lazy construction as getTransactionSteps: no ids or an empty list give null.
        ArrayList<String> ids = super.getStringList("transaction_step_logs");
        List<BinderTransaction.ActionLog> logs = null;
        if (ids != null) {
            for (String sid : ids) {
                BinderTransaction.ActionLog log = new BinderTransaction.ActionLog(objectId, sid);
                if (logs == null) {
                    logs = new ArrayList<>();
                }
                logs.add(log);
            }
        }
        return logs;
    }

    public final String getCustomResult() {
        return getString("custom_result");
    }

    public List<BinderTransaction.Step> getActivityTransactionSteps() {
        // Unlike getTransactionSteps, this returns an empty list instead of null when there is no
        // activity transaction.
        BinderTransaction feedTransaction = getActivityTransaction();
        if (feedTransaction == null) {
            return Collections.emptyList();
        }
        return feedTransaction.getSteps();
    }

    public BoardUser getDelegate() {
        String sdelegate;
        // Mirrors getActor without the signature-file shortcut. Offline, it returns only a
        // delegate built by an earlier online call; otherwise it logs and returns null.
        if (!offline) {
            sdelegate = super.getString("owner_delegate");
            if (!TextUtils.isEmpty(sdelegate)) {
                if (delegate == null || !Objects.equals(delegate.getId(), sdelegate)) {
                    delegate = new BoardUser();
                    delegate.setId(sdelegate);
                    delegate.setObjectId(objectId);
                }
            } else {
                delegate = new BoardUser();
            }
        } else {
            sdelegate = null;
        }
        if (delegate == null) {
            Log.w(TAG, "getDelegate(), id={}", sdelegate);
            Log.w(TAG, "getDelegate(), mIsOffline={}", Boolean.valueOf(offline));
            Log.w(TAG, "getDelegate(), feed type={}", Integer.valueOf(getType()));
        }
        return delegate;
    }

    public long getTimestamp() {
        return super.getLong("timestamp");
    }

    public long getFlowDueDate() {
        return super.getLong("flow_due_date");
    }

    public Task getTodo() {
        String stodo = super.getString("todo");
        if (!TextUtils.isEmpty(stodo)) {
            if (todo == null || !Objects.equals(todo.getId(), stodo)) {
                todo = new Task();
                todo.setId(stodo);
                todo.setObjectId(objectId);
            }
        } else {
            todo = null;
        }
        return todo;
    }

    public ObjectReference getSignatureReference() {
        String sreference = super.getString("signature_reference");
        ObjectReference reference;
        if (!TextUtils.isEmpty(sreference)) {
            reference = new ObjectReference();
            reference.setId(sreference);
            reference.setObjectId(objectId);
        } else {
            reference = null;
        }
        return reference;
    }

    public Post getTodoComment() {
        String scomment = super.getString("todo_comment");
        if (!TextUtils.isEmpty(scomment)) {
            if (todoComment == null || !Objects.equals(todoComment.getId(), scomment)) {
                todoComment = new Post();
                todoComment.setId(scomment);
                todoComment.setObjectId(objectId);
            }
        } else {
            todoComment = null;
        }
        return todoComment;
    }

    public BoardUser getEffectedUser() {
        // Returns the first entry of getEffectedUsers, or null when there is none.
        List<BoardUser> users = getEffectedUsers();
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }

    public long getTodoDueDate() {
        return super.getLong("todo_due_date");
    }

    public List<BoardUser> getEffectedUsers() {
        // A missing list gives an immutable empty list; otherwise one new BoardUser is built per
        // id, in stored order, on each call.
        ArrayList<String> ids = getStringList("effected_users");
        if (ids == null) {
            return Collections.emptyList();
        }
        List<BoardUser> users = new ArrayList<>(ids.size());
        for (String sid : ids) {
            users.add(new BoardUser(objectId, sid));
        }
        return users;
    }

    public ObjectReference getTodoReference() {
        String sreference = super.getString("todo_reference");
        ObjectReference reference;
        if (!TextUtils.isEmpty(sreference)) {
            reference = new ObjectReference();
            reference.setId(sreference);
            reference.setObjectId(objectId);
        } else {
            reference = null;
        }
        return reference;
    }

    /**
     * Clears the shared list, then requests the email_attachment_files property, and the handler
     * appends one Resource per returned id. The caller receives the field itself, so later handler
     * additions and the next call's clear both show through in it.
     */
    public List<Resource> getEmailAttachmentFiles() {
        if (emailAttachmentFiles == null) {
            emailAttachmentFiles = new ArrayList<>();
        }
        emailAttachmentFiles.clear();
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(id);
        request.setObjectId(objectId);
        request.addParam("property", "email_attachment_files");
        client.sendRequest(request, new BinderService.ResponseHandler() {
            @Override
            public void onCompleted(ApiResponse response, String reqId) {
                if (response.getType() == ApiResponse.Type.SUCCESS) {
                    List<ResponseData> items = response.getData().getDataList("email_attachment_files");
                    if (items != null) {
                        for (ResponseData item : items) {
                            String fileId = item.getString("id");
                            // Skips ids already in the list, so an id repeated in the response
                            // yields a single Resource.
                            if (BinderFeed.this.findAttachmentById(fileId) == null) {
                                Resource fileItem = new Resource();
                                fileItem.setObjectId(BinderFeed.this.objectId);
                                fileItem.setId(fileId);
                                BinderFeed.this.emailAttachmentFiles.add(fileItem);
                            }
                        }
                    }
                }
            }
        });
        return emailAttachmentFiles;
    }

    public float getProgress() {
        // Example: completionStatus 10 with progress 0.25 gives 25.0; 30 gives 100.0 whatever
        // progress is; any other status gives 0.0.
        int status = completionStatus;
        if (status != 10) {
            if (status != 30) {
                return 0.0F;
            }
            return 100.0F;
        }
        return progress * 100.0F;
    }

    public String getEmailSubject() {
        return super.getString("email_subject");
    }

    public BinderTransaction getTransaction() {
        String stransaction = super.getString("transaction");
        if (!TextUtils.isEmpty(stransaction)) {
            if (transaction == null || !Objects.equals(transaction.getId(), stransaction)) {
                transaction = BinderTransaction.create(objectId, stransaction);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }

    public final long getExpirationDate() {
        return getLong("transaction_expiration_date");
    }

    /**
     * Parses display_status as a JSON object. A missing value or a parse failure, which is logged,
     * yields a new empty object, so the result is never null.
     */
    public JSONObject getDisplayStatus() {
        String sstatus = super.getString("display_status");
        try {
            if (!TextUtils.isEmpty(sstatus)) {
                return new JSONObject(sstatus);
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
        return new JSONObject();
    }

    public String getFeedFileName() {
        return super.getString("file_name");
    }

    public ObjectReference getTransactionReference() {
        String sreference = super.getString("transaction_reference");
        ObjectReference reference;
        if (!TextUtils.isEmpty(sreference)) {
            reference = new ObjectReference();
            reference.setId(sreference);
            reference.setObjectId(objectId);
        } else {
            reference = null;
        }
        return reference;
    }

    public String getSignatureName() {
        return super.getString("signature_name");
    }

    public int getTransactionStatus() {
        return super.getInt("transaction_status");
    }

    public Document2 getFile() {
        String sfile = super.getString("file");
        if (!TextUtils.isEmpty(sfile)) {
            if (file == null || !Objects.equals(file.getId(), sfile)) {
                file = new Document2();
                file.setId(sfile);
                file.setObjectId(objectId);
            }
        } else {
            file = null;
        }
        return file;
    }

    public String getTitle() {
        return super.getString("title");
    }

    public int getFilesCount() {
        return (int) super.getLong("files_count");
    }

    public int getTransactionType() {
        return getInt("transaction_type");
    }

    public String getFileName() {
        // getFile is called twice here, and both calls return the same cached Document2 while the
        // file id is unchanged. Without a file id, this falls back to the file_name key.
        if (getFile() != null) {
            return getFile().getName();
        }
        return super.getString("file_name");
    }

    public int getType() {
        // Offline, this returns the type field from setType. Online, the first non-zero stored
        // type, for example 1222, is cached and returned on later calls even if the data changes.
        if (offline) {
            return type;
        }
        if (cachedType == 0) {
            cachedType = getInt("type");
        }
        return cachedType;
    }

    public List<Document2> getFiles() {
        // Builds a new list on each call, empty when no ids are stored; each Document2 is also
        // new.
        List<Document2> files = new ArrayList<>();
        ArrayList<String> ids = super.getStringList("files");
        if (ids != null) {
            for (String sid : ids) {
                Document2 document = new Document2();
                document.setId(sid);
                document.setObjectId(objectId);
                files.add(document);
            }
        }
        return files;
    }

    public long getUpdatedTime() {
        // Same refresh rule as getCreatedTime.
        if (!offline) {
            updatedTime = super.getLong("updated_time");
        }
        return updatedTime;
    }

    public String getSenderName() {
        // Always null; no stored key is read.
        return null;
    }

    /*
     * The same reads under the names most callers use.
     */

    public BoardUser getActor2() {
        return getActor();
    }

    public boolean isByMe() {
        return isActorMyself();
    }

    public SignatureFile getFeedSignatureFile() {
        return getSignatureFile();
    }

    public SignatureFile getFeedOriginalSignatureFile() {
        return getOriginalSignatureFile();
    }

    public Signature getFeedSignatureSignee() {
        return getSignee();
    }

    public BoardUser getFirstEffectedUser() {
        return getEffectedUser();
    }

    public String getMeetName() {
        return getMeetTopic();
    }

    public BinderEntity getBinder() {
        return getCurrentUser();
    }

    public String getBinderId() {
        return getBoardId();
    }

    public Document2 getDocument() {
        return getFile();
    }

    public Task getTask() {
        return getTodo();
    }

    public BoardUser getDelegate2() {
        return getDelegate();
    }

    public BinderTransaction getRelatedTransaction() {
        return getTransaction();
    }

    public String getSessionRecordingName() {
        return getRecordingName();
    }

    public String getSessionRecordingUrl() {
        return getRecordingUrl();
    }

    public long getSessionRecordingSequence() {
        return getRecordingSequence();
    }

    public Page getPage() {
        return getFirstPage();
    }

    public boolean isReplyDisabled() {
        return getBoolean("is_reply_disabled");
    }

    public boolean isMeetWithEmptyDisplay() {
        // True only for meet feeds that are also type 1222 with an empty or unparsable display
        // status.
        return isMeetFeed() && hasEmptyDisplayStatus();
    }

    public int getItemCount() {
        return getFilesCount();
    }

    /*
     * Which object a feed refers to, from the reference it carries.
     */
    public boolean isFromTodo() {
        return getTodoReference() != null;
    }

    public boolean isFromTransaction() {
        return getTransactionReference() != null;
    }

    public boolean isFromSignature() {
        return getSignatureReference() != null;
    }

    public boolean isFromWorkflow() {
        return getWorkflow() != null;
    }

    public boolean isUpdated() {
        return super.getBoolean("is_updated");
    }

    public String getDetailText() {
        return super.getString("detail_text");
    }

    public BoardUser getRelatedUser() {
        String suser = getString("related_user");
        if (TextUtils.isEmpty(suser)) {
            return null;
        }
        return new BoardUser(objectId, suser);
    }

    public int getLinkCount() {
        return (int) super.getLong("links_count");
    }

    public String getDetail() {
        return super.getString("detail");
    }

    public String getCategoryName() {
        return super.getString("category_name");
    }

    public int getAccessType() {
        return getInt("access_type");
    }

    public int getSignerType() {
        return getInt("signer_type");
    }

    public boolean isInvite() {
        return super.getBoolean("is_invite");
    }

    public boolean isUnread() {
        return super.getBoolean("is_unread");
    }

    public String getReference() {
        return super.getString("reference");
    }

    public final BoardUser getOwner() {
        String suser = getString("owner");
        if (TextUtils.isEmpty(suser)) {
            return null;
        }
        return new BoardUser(objectId, suser);
    }

    public int getRelationType() {
        return getInt("relation_type");
    }

    /**
     * The first object a todo, signature or transaction attachment feed refers to, or null.
     */
    public EntityBase getRelatedFile() {
        List<EntityBase> objects = getReferencedObjects();
        return objects == null || objects.isEmpty() ? null : objects.get(0);
    }

    public String getActionType() {
        return getString("action_type");
    }

    public boolean isApprovalAndSign() {
        return getBoolean("is_approval_and_sign");
    }

    public String getContentText() {
        return getString("content_text");
    }

    public final BoardUser getEditor() {
        String suser = getString("editor");
        if (TextUtils.isEmpty(suser)) {
            return null;
        }
        return new BoardUser(objectId, suser);
    }

    public final BoardUser getSigner() {
        String suser = getString("signer");
        if (TextUtils.isEmpty(suser)) {
            return null;
        }
        return new BoardUser(objectId, suser);
    }

    /** A feed posted by a client (external) member. */
    public boolean isByClient() {
        BoardUser actor = getActor();
        return actor != null && actor.isExternalUser();
    }

    /** A feed that carries a board comment. */
    public boolean isComment() {
        return getBoardComment() != null;
    }

    /**
     * The reference whose files a reference feed lists: the to-do's, signature's or transaction's,
     * by feed type as in getReferencedObjects. Null for other feeds.
     */
    public ObjectReference getFileGroup() {
        int feedType = getType();
        if (feedType == 606) {
            return getTodoReference();
        } else if (feedType == 1206) {
            return getSignatureReference();
        } else if (feedType == 1231) {
            return getTransactionReference();
        }
        return null;
    }

    public long getReferenceSequence() {
        return super.getLong2("reference_sequence");
    }

    public String getDescription() {
        return super.getString("description");
    }

    /**
     * The binder a reference feed points at, or null when the feed has no reference.
     */
    public BinderEntity getPinnedEntity() {
        // The stored reference string becomes the objectId of a new BinderEntity, built on each
        // call.
        String reference = getReference();
        if (TextUtils.isEmpty(reference)) {
            return null;
        }
        BinderEntity entity = new BinderEntity();
        entity.setObjectId(reference);
        return entity;
    }

    /** A transaction feed whose expiration date has passed. */
    public boolean isExpired() {
        // Treats the expiration as epoch milliseconds. A value of 0 or less means no expiration,
        // so such a feed is never expired.
        long expiration = getExpirationDate();
        return expiration > 0 && expiration < System.currentTimeMillis();
    }
}
