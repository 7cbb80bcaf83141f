package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.ConfirmationListener;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.OrganizationInfo;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.util.Log;
import chat.ChatInfo;
import chat.CommentBuilder;
import draft.ChatMessageDraft;
import flow.SignActionParams;
import app.chat.settings.ActionDispatcher;
import app.payload.TaggedPayload;
import app.util.FileUtils2;
import org.greenrobot.eventbus.EventBus;
import rpc.BinderService;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoProfileInteractor implements BinderInteractor3 {
    private static final String TAG = "TodoProfileInteractor";
    private Task todo;
    private BinderService apiClient;
    /**
     * Optional. While set, createComment and updateComment first go through dispatch when no
     * chatInfo is given. release sets it back to null.
     */
    private ActionDispatcher messageSender;
    /**
     * Optional. While set, comments sent without a draft are wrapped in a new draft and handed to
     * requestConfirmation instead of being sent. release clears it.
     */
    private ConfirmationListener<ChatMessageDraft> commentQueue;

    /**
     * Id of the open activities subscription. It is empty when there is none, and the cancel
     * helper uses that to decide whether there is anything to cancel.
     */
    private String activitiesRequestId;
    private String commentsRequestId;
    private String referencesRequestId;
    private String subscriptionId;

    private Map<String, Post> commentsById;
    /**
     * Caches keyed by server id, so full-list and incremental responses for the same id share one
     * object. DELETE operations remove entries from these maps.
     */
    private Map<String, BinderFeed> activitiesById;
    private Map<String, BinderEntity> referencesById;

    private BinderInteractor3.BinderListener listener;

    public TodoProfileInteractor() {
        // Takes the shared client from SdkManager once. transferTodo fetches it again from
        // SdkManager instead of using this field.
        apiClient = SdkManager.getSdk();
        commentsById = new HashMap<>();
        activitiesById = new HashMap<>();
        referencesById = new HashMap<>();
    }

    private BinderEntity newBoardRef() {
        return new BinderEntity(todo.getObjectId());
    }

    private static void onCopyTodoResponse(Callback<Task> callback, String boardId, ApiResponse resp, String name) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData content = resp.getContent();
            if (callback != null) {
                String todoId = content.getString("todo_id");
                if (!TextUtils.isEmpty(todoId)) {
                    Task task = new Task();
                    task.setObjectId(boardId);
                    task.setId(todoId);
                    callback.onSuccess(task);
                } else {
                    callback.onSuccess(null);
                }
            }
        } else if (callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * The response body is not read, so success reports null. A null callback is allowed.
     */
    private static void onCreateReferencesResponse(final Callback<Void> callback, ApiResponse resp, String name) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Same precondition as createCommentWithInfo: builtChatInfo must be a CommentBuilder. Because
     * chatInfo is non-null here, updateComment goes on to the queue or request stage and does not
     * dispatch again.
     */
    private void updateCommentWithInfo(ChatInfo builtChatInfo, Post comment, String text, String richText, List<String> mentionIds, ChatMessageDraft draft, Callback<Void> callback, String customInfo) {
        Log.i("Geotagging", "updateComment(), customInfo={}", customInfo);
        // The cast fails for any ChatInfo that is not a CommentBuilder. The builder is changed in
        // place, so the instance passed on below carries the new custom info.
        CommentBuilder builder = (CommentBuilder) builtChatInfo;
        builder.setCustomInfo(customInfo);
        builder.setCustomInfoEnabled(true);
        updateComment(comment, text, richText, mentionIds, builtChatInfo, draft, callback);
    }

    /**
     * Precondition: builtChatInfo must be a CommentBuilder, or the cast throws ClassCastException.
     * Passing it on as a non-null chatInfo skips the sender stage in createComment, so dispatch
     * runs only once per comment.
     */
    private void createCommentWithInfo(ChatInfo builtChatInfo, String text, String richText, List<String> mentionIds, String voicePath, long duration, ChatMessageDraft draft, Callback<Post> callback, String customInfo) {
        Log.i("Geotagging", "createComment(), customInfo={}", customInfo);
        CommentBuilder builder = (CommentBuilder) builtChatInfo;
        builder.setCustomInfo(customInfo);
        builder.setCustomInfoEnabled(true);
        createComment(text, richText, mentionIds, voicePath, duration, builtChatInfo, draft, callback);
    }

    private void copyTodo(String boardId, String userId, String teamId, boolean moveData, Callback<Task> callback) {
        Log.d(TAG, "copyTodoTo: binderId={}, withExtraData={}", boardId, moveData);

        ApiRequest req = new ApiRequest("BOARD_COPY_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addParam("todo_id", todo.getId());
        req.addParam("to_board_id", boardId);
        // Without moveData only the ids and the optional assignee are sent. With moveData, due and
        // reminder times are added only when non-zero, because zero means unset. For example, due
        // 0 and reminder 1700 sends reminder_time only, and the activity option is set either way.
        if (moveData) {
            // copy due time
            if (todo.getDueDate() != 0) {
                req.addParam("due_time", todo.getDueDate());
            }
            // copy reminder
            if (todo.getMyReminderTime() != 0) {
                req.addParam("reminder_time", todo.getMyReminderTime());
            }
            // do not add activities
            req.addOption("supress_user_activity", true);
        }
        if (!TextUtils.isEmpty(userId)) {
            req.addParam("assignee_user_id", userId);
        }
        if (!TextUtils.isEmpty(teamId)) {
            req.addParam("assignee_team_id", teamId);
        }

        Log.d(TAG, "copyTodoTo(), req={}", req);
        // boardId is captured by the lambda so the Task built on success points at the target
        // board, not at the source.
        apiClient.startRequestAsync(req, (resp, name) -> onCopyTodoResponse(callback, boardId, resp, name));
    }

    /**
     * Applies one incremental change set to activitiesById and reports it to the listener in three
     * batches. For example, ADD "a" (uncached), UPDATE "x" (uncached) and DELETE "b" (cached)
     * gives added [a], no updated call, and deleted [b], and leaves "a" cached and "b" gone.
     */
    private void handleActivitiesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFeed> added = new ArrayList<>();
            List<BinderFeed> updated = new ArrayList<>();
            List<BinderFeed> deleted = new ArrayList<>();

            ResponseData content = resp.getContent();
            if (content != null) {
                List<ResponseData> items = content.getList("todo_activities");
                if (items != null) {
                    for (ResponseData item : items) {
                        String feedId = item.getString("id");
                        String op = item.getString("operation");
                        // ADD reuses a cached feed if the id is already known, so a repeated ADD
                        // reports the same object again rather than creating a duplicate.
                        if ("ADD".equals(op)) {
                            BinderFeed feed = activitiesById.get(feedId);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setId(feedId);
                                feed.setObjectId(todo.getObjectId());
                                activitiesById.put(feedId, feed);
                            }

                            added.add(feed);
                        } else if ("UPDATE".equals(op)) {
                            BinderFeed feed = activitiesById.get(feedId);
                            if (feed != null) {
                                updated.add(feed);
                            }
                        } else if ("DELETE".equals(op)) {
                            BinderFeed feed = activitiesById.remove(feedId);
                            if (feed != null) {
                                deleted.add(feed);
                            }
                        }
                    }
                }
            }

            // Each listener method is called only when its batch is non-empty, and always in the
            // order added, updated, deleted.
            if (listener != null) {
                if (!added.isEmpty())
                    listener.onActivitiesAdded(added);

                if (!updated.isEmpty())
                    listener.onActivitiesUpdated(updated);

                if (!deleted.isEmpty())
                    listener.onActivitiesDeleted(deleted);
            }
        }
    }

    /**
     * Handles the full activities list. Each id is resolved through activitiesById, creating and
     * caching a feed when it is missing, and the list keeps the response order. A null response
     * returns without calling the callback. A success with no content or no list gives the
     * callback an empty list.
     */
    private void handleActivitiesResponse(ApiResponse resp, Callback<List<BinderFeed>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFeed> actvitities = new ArrayList<>();

            ResponseData content = resp.getContent();
            if (content != null) {
                List<ResponseData> items = content.getList("todo_activities");
                if (items != null) {
                    for (ResponseData item : items) {
                        String feedId = item.getString("id");
                        BinderFeed feed = activitiesById.get(feedId);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(feedId);
                            feed.setObjectId(todo.getObjectId());
                            activitiesById.put(feedId, feed);
                        }

                        actvitities.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(actvitities);
            }
        } else if (callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Clearing the id lets subscribeActivities start a fresh request; an empty id means no
     * request to cancel.
     */
    private void cancelActivitiesRequest() {
        if (!TextUtils.isEmpty(activitiesRequestId)) {
            apiClient.setSessionToken(activitiesRequestId);
            activitiesRequestId = null;
        }
    }

    /**
     * Used by transferTodo. A null callback returns right after the log line, and resp.isSuccess()
     * decides between onSuccess(null) and onError3.
     */
    private static void onSetAssigneeResponse(Callback<Void> callback, ApiResponse resp, String name) {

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

    private void cancelCommentsRequest() {
        if (!TextUtils.isEmpty(commentsRequestId)) {
            apiClient.setSessionToken(commentsRequestId);
            commentsRequestId = null;
        }
    }

    /**
     * Reports failures only. Success is reported by the callers at submission time, so this does
     * nothing on success.
     */
    private static void onUpdateResponse(Callback<Void> callback, ApiResponse resp, String name) {
        if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS && callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Same rules as handleActivitiesUpdate, applied to referencesById.
     */
    private void handleReferencesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> added = new ArrayList<>();
            List<BinderEntity> updated = new ArrayList<>();
            List<BinderEntity> deleted = new ArrayList<>();

            ResponseData content = resp.getContent();
            if (content != null) {
                List<ResponseData> items = content.getList("todo_references");
                if (items != null) {
                    for (ResponseData item : items) {
                        String refId = item.getString("id");
                        String op = item.getString("operation");
                        if ("ADD".equals(op)) {
                            BinderEntity ref = referencesById.get(refId);
                            if (ref == null) {
                                ref = new BinderEntity();
                                ref.setId(refId);
                                ref.setObjectId(todo.getObjectId());
                                referencesById.put(refId, ref);
                            }

                            added.add(ref);
                        } else if ("UPDATE".equals(op)) {
                            BinderEntity ref = referencesById.get(refId);
                            if (ref != null) {
                                updated.add(ref);
                            }
                        } else if ("DELETE".equals(op)) {
                            BinderEntity ref = referencesById.remove(refId);
                            if (ref != null) {
                                deleted.add(ref);
                            }
                        }
                    }
                }
            }

            if (listener != null) {
                if (!added.isEmpty())
                    listener.onReferencesAdded(added);

                if (!updated.isEmpty())
                    listener.onReferencesUpdated(updated);

                if (!deleted.isEmpty())
                    listener.onReferencesDeleted(deleted);
            }
        }
    }

    /**
     * Handles the full references list. Every id is cached in referencesById, but only entries
     * whose getReferenceFiles list is non-null and non-empty reach the callback. So a list of
     * three ids where one has no files reports two. A null response returns without calling the
     * callback.
     */
    private void handleReferencesResponse(ApiResponse resp, Callback<List<BinderEntity>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> added = new ArrayList<>();

            ResponseData content = resp.getContent();
            if (content != null) {
                List<ResponseData> items = content.getList("todo_references");
                if (items != null) {
                    for (ResponseData item : items) {
                        String refId = item.getString("id");
                        BinderEntity ref = referencesById.get(refId);
                        if (ref == null) {
                            ref = new BinderEntity();
                            ref.setId(refId);
                            ref.setObjectId(todo.getObjectId());
                            referencesById.put(refId, ref);
                        }

                        // only references that still point to items are reported
                        List<EntityBase> files = ref.getReferenceFiles();
                        if (files != null && !files.isEmpty()) {
                            added.add(ref);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(added);
            }
        } else if (callback != null) {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private void cancelReferencesRequest() {
        if (!TextUtils.isEmpty(referencesRequestId)) {
            apiClient.setSessionToken(referencesRequestId);
            referencesRequestId = null;
        }
    }

    private static void onUpdateFlowStepResponse(final Callback<Void> callback, ApiResponse resp, String name) {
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

    private void handleTodoUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleTodoUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

            ResponseData content = resp.getContent();
            if (content != null) {
                List<ResponseData> events = content.getList("event");
                if (events != null) {
                    for (ResponseData event : events) {
                        String evtName = event.getString("name");
                        if ("TODO_UPDATED".equals(evtName)) {
                            // The listener is checked per event, so a null listener skips all
                            // events without stopping the loop.
                            if (listener != null) {
                                listener.onTodoUpdated();
                            }
                        } else if ("TODO_DELETED".equals(evtName)) {
                            if (listener != null) {
                                listener.onTodoDeleted();
                            }
                        } else if ("TODO_REMINDER_UPDATED".equals(evtName)) {
                            if (listener != null) {
                                listener.onTodoReminderUpdated();
                            }
                        }
                    }
                }
                List<ResponseData> todos = content.getList("todos");
                if (todos != null && listener != null) {
                    for (ResponseData item : todos) {
                        if (todo.getId().equals(item.getString("id")) && "UPDATE".equals(item.getString("operation"))) {
                            listener.onTodoReloaded();
                        }
                    }
                }
            }
        }
    }

    /**
     * The handler is registered only the first time, when subscriptionId is empty. Later calls
     * reuse the same id and send the subscribe request again without adding a second handler.
     * Pushes for that id go to handleTodoUpdate, and failures are ignored.
     */
    private void subscribeTodo() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD_TODO");
        if (TextUtils.isEmpty(subscriptionId)) {
            subscriptionId = UUID.randomUUID().toString();
            apiClient.fetchData(subscriptionId, new BinderService.RequestFailureCallback() {
                @Override
                public void onRequestFailed(ApiResponse resp, String name) {

                }

                @Override
                public void onUpdate(ApiResponse resp, String name) {
                    handleTodoUpdate(resp);
                }
            });
        }

        // The request is sent under the same id the handler was registered with, which is how its
        // updates reach handleTodoUpdate.
        req.setRequestId(subscriptionId);
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.setSubscribe(true);

        Log.d(TAG, "subscribe(), req={}", req);
        apiClient.setLoginRequest(req);
    }

    /**
     * Runs only while a subscription id is held. It sends the unsubscribe request under a new id
     * with no callback, then passes the old subscription id to setSessionToken and clears it, so a
     * later subscribeTodo registers a new handler.
     */
    private void unsubscribeTodo() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD_TODO");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(todo.getId());
            req.setObjectId(todo.getObjectId());

            Log.d(TAG, "unsubscribe(), req={}", req);
            apiClient.startRequestAsync(req, null);

            apiClient.setSessionToken(subscriptionId);
            subscriptionId = null;
        }
    }

    @Override
    public void bindTodo(Task todo, BinderListener listener) {
        this.todo = todo;
        this.listener = listener;
        if (this.todo != null && this.listener != null) {
            subscribeTodo();
        }
    }

    /**
     * Copies with no assignee and without moving due, reminder or activity data.
     */
    public void copyTodoToBoard(final BinderEntity e, Callback<Task> callback) {
        copyTodo(e.getObjectId(), "", "", false, callback);
    }

    @Override
    public void copyTodoToUserBinder(UserBinder userBinder, Callback<Task> callback) {
        if (userBinder != null) {
            copyTodo(userBinder.getBoardId(), "", "", false, callback);
        }
    }

    @Override
    public void copyTodoToBoard(BinderEntity e, String userId, String teamId, boolean moveData, Callback<Task> callback) {
        copyTodo(e.getObjectId(), userId, teamId, moveData, callback);
    }

    @Override
    public void setMessageSender(ActionDispatcher messageSender) {
        this.messageSender = messageSender;
    }

    @Override
    public void release() {
        cancelCommentsRequest();
        cancelActivitiesRequest();
        cancelReferencesRequest();
        unsubscribeTodo();

        this.messageSender = null;
        this.commentQueue = null;
    }

    @Override
    public void setCommentQueue(ConfirmationListener<ChatMessageDraft> queue) {
        commentQueue = queue;
    }

    /**
     * Success is reported as soon as startRequestAsync returns a submitted response, and
     * onUpdateResponse later reports only errors. A request that is not submitted gets no callback
     * from this method.
     */
    public void updateTodo(String name, String desc, boolean suppressFeed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("name", name);
        req.addParam("note", desc);
        req.addOption("supress_feed", suppressFeed);

        Log.d(TAG, "update: req={}", req);

        ApiResponse resp = apiClient.startRequestAsync(req, (resp1, name1) -> onUpdateResponse(callback, resp1, name1));
        if (resp.isSubmitted()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    public void renameTodo(final String name, boolean suppressFeed, final Callback<Void> callback) {
        // Empty or null names are rejected before any request is built, so the caller sees an
        // IllegalArgumentException rather than a callback.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be empty!");
        }

        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("name", name);
        req.addOption("supress_feed", suppressFeed);

        // The response callback reports only non-success statuses. Success comes from the
        // submission check below.
        ApiResponse resp = apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });

        if (resp.isSubmitted()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    @Override
    public void updateNote(String note, boolean suppressFeed, final boolean needResult, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("note", note);
        req.addOption("supress_feed", suppressFeed);

        ApiResponse resp = apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else if (!needResult) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });

        if (resp.isSubmitted()) {
            if (needResult) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }
    }

    /**
     * Success and failure are both reported only from the server response. There is no early
     * success at submission here.
     */
    public void updateEditorTypes(int editableType, int completableType, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("editable_editor_type", editableType);
        req.addParam("completable_editor_type", completableType);

        Log.d(TAG, "updateEditorType: req={}", req);

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setDueDate(long dueDate, Callback<Void> callback) {
        setDueDateWithOptions(dueDate, false, true, callback);
    }

    @Override
    public void markCompleted(final boolean completed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("is_complete", completed);

        Log.d(TAG, "markCompleted: req={}", req);

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }

                    EventBus.getDefault().post(TaggedPayload.ofExtra(todo.getObjectId(), completed ? 514 : 513,
                            todo.getSequence()));
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setReminder(long time, boolean needResult, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("reminder_time", time);

        Log.d(TAG, "setReminderMe(), req={}", req);

        ApiResponse resp = apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else if (!needResult) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });

        if (resp.isSubmitted()) {
            if (needResult) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }
    }

    @Override
    public void setDueDateWithOptions(long dueDate, boolean suppressFeed, final boolean needResult, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("due_time", dueDate);
        req.addOption("supress_feed", suppressFeed);

        Log.d(TAG, "setDueDate(), req={}", req);

        ApiResponse resp = apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else if (!needResult) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });

        if (resp.isSubmitted()) {
            if (needResult) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }
    }

    @Override
    public void setAssignee(User2 assignee, boolean suppressFeed, boolean reassign, boolean needResult, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());

        if (assignee != null) {
            req.addParam("assignee_user_id", assignee.getUserId());
            req.addParam("assignee_item_id", assignee.getId());
            if (assignee instanceof BoardUser && ((BoardUser) assignee).isBoardMemberType()) {
                req.addParam("assignee_team_id", assignee.getGroupId());
            } else if (assignee instanceof OrganizationInfo) {
                // organization
                req.addParam("team_id", assignee.getGroupId());
            }
        }
        req.addParam("is_reassign", reassign);
        req.addOption("supress_feed", suppressFeed);

        Log.d(TAG, "assignTo: req={}", req);

        ApiResponse resp = apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else if (!needResult) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });
        if (resp.isSubmitted()) {
            if (needResult) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }
    }

    @Override
    public void subscribeActivities(Callback<List<BinderFeed>> callback) {
        cancelActivitiesRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        activitiesRequestId = UUID.randomUUID().toString();
        // The handler must be registered under the new id before setLoginRequest sends the
        // request. onUpdate routes incremental changes to the listener, and onRequestFailed hands
        // responses to handleActivitiesResponse, which fills the callback.
        apiClient.fetchData(activitiesRequestId, new BinderService.RequestFailureCallback() {

            @Override
            public void onUpdate(ApiResponse resp, String name) {
                handleActivitiesUpdate(resp);
            }

            @Override
            public void onRequestFailed(ApiResponse resp, String name) {
                handleActivitiesResponse(resp, callback);
            }
        });

        req.setRequestId(activitiesRequestId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addParam("property", "todo_activities");

        Log.d(TAG, "subscribeActivities(), req={}", req);
        apiClient.setLoginRequest(req);
    }

    @Override
    public void createComment(final String text, final String richText, final List<String> mentionIds, final String voicePath,
                               final long duration, final ChatInfo chatInfo, ChatMessageDraft draft, final Callback<Post> callback) {

        boolean isTextMsg = TextUtils.isEmpty(voicePath);
        // chatInfo being null is what marks a first pass. createCommentWithInfo passes a non-null
        // builder, so a comment re-entering here skips this stage.
        if (messageSender != null && chatInfo == null) {
            CommentBuilder builder = new CommentBuilder();
            builder.setMessageType(isTextMsg ? ChatInfo.MessageType.TextMessage : ChatInfo.MessageType.VoiceMessage);
            try {
                CommentBuilder builtChatInfo = builder.build();
                messageSender.dispatch(newBoardRef(), builder, new BoundUpdateTaskWithItem(this, builtChatInfo, text,
                        richText, mentionIds, voicePath, duration, draft, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            return;
        }

        // Voice comments never use the queue. A non-null draft marks a comment that already went
        // through confirmation, which stops it from being queued again.
        if (isTextMsg && commentQueue != null && draft == null) {
            ChatMessageDraft newDraft = new ChatMessageDraft(text);
            commentQueue.requestConfirmation(newDraft, new TaskRequestParams(this, text, richText, mentionIds, voicePath, duration, chatInfo, newDraft, callback));
            return;
        }

        // A voice comment uses the upload request type, and its path is resolved against the
        // current SDK session id before being sent with the duration.
        ApiRequest req = new ApiRequest(isTextMsg ? "CREATE_TODO_COMMENT" : "UPLOAD_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        if (!TextUtils.isEmpty(voicePath)) {
            req.addParam("path", FileUtils2.resolveFile(voicePath, SdkManager.getSdk().getSessionId()).getAbsolutePath());
            req.addParam("duration", duration);
        } else if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (!TextUtils.isEmpty(text)) {
            req.addParam("text", text);
        }

        if (!TextUtils.isEmpty(richText)) {
            // Rich text is trimmed before sending. Plain text is sent as given.
            req.addParam("rich_text", richText.trim());
        }

        if (mentionIds != null && !mentionIds.isEmpty()) {
            req.addParam("mentioned_user_ids", mentionIds);
        }

        // Custom info is sent only when the ChatInfo enables it and the value is non-empty, so a
        // CommentBuilder enabled with an empty value adds nothing.
        if (chatInfo != null && chatInfo.isCustomInfoEnabled()) {
            if (!TextUtils.isEmpty(chatInfo.getCustomInfo())) {
                req.addParam("custom_info", chatInfo.getCustomInfo());
            }
        }

        Log.d(TAG, "createComment: req={}", req);
        apiClient.startRequest(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    Post comment = null;

                    ResponseData content = resp.getContent();
                    if (content != null) {
                        String commentId = content.getString("item_id");

                        comment = new Post();
                        comment.setId(commentId);
                        comment.setObjectId(todo.getObjectId());
                    }

                    if (callback != null) {
                        callback.onSuccess(comment);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void deleteComment(Post comment, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("comment_id", comment.getId());

        Log.d(TAG, "deleteComment: req={}", req);

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateComment(final Post comment, final String text, final String richText, final List<String> mentionIds,
                               final ChatInfo chatInfo, ChatMessageDraft draft, final Callback<Void> callback) {
        if (comment == null) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }

        if (TextUtils.isEmpty(text)) {
            Log.w(TAG, "<text> cannot be empty!");
            return;
        }

        if (messageSender != null && chatInfo == null) {
            // The builder starts from the comment's existing custom info with custom info enabled.
            // The dispatch lambda receives the new value and passes it to updateCommentWithInfo,
            // which re-enters with a non-null chatInfo.
            CommentBuilder builder = new CommentBuilder();
            builder.setMessageType(ChatInfo.MessageType.TextMessage);
            builder.setCustomInfo(comment.getCustomInfo());
            builder.setCustomInfoEnabled(true);
            try {
                ChatInfo builtChatInfo = builder.build();
                messageSender.dispatch(newBoardRef(), builder, (customInfo) -> {
                    updateCommentWithInfo(builtChatInfo, comment, text, richText, mentionIds, draft, callback, customInfo);
                });
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            return;
        }

        // Unlike createComment, every edit goes through the queue when one is set and no draft is
        // passed.
        if (commentQueue != null && draft == null) {
            ChatMessageDraft newDraft = new ChatMessageDraft(text);
            commentQueue.requestConfirmation(newDraft, new BinderParams(this, comment, text, richText, mentionIds, chatInfo, newDraft, callback));
            return;
        }

        ApiRequest req = new ApiRequest("UPDATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(comment.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("text", text);

        if (!TextUtils.isEmpty(richText)) {
            req.addParam("rich_text", richText.trim());
        }

        if (mentionIds != null && !mentionIds.isEmpty()) {
            req.addParam("mentioned_user_ids", mentionIds);
        }

        // is_modified is always true for this request, whether or not the text actually changed.
        req.addParam("is_modified", true);

        if (chatInfo != null && chatInfo.isCustomInfoEnabled()) {
            if (!TextUtils.isEmpty(chatInfo.getCustomInfo())) {
                req.addParam("custom_info", chatInfo.getCustomInfo());
            }
        }

        Log.d(TAG, "updateComment(), req={}", req);
        apiClient.startRequest(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createReferences(List<EntityBase> references, Callback<Void> callback) {
        // Uses suppressFeed false.
        createReferences(references, false, callback);
    }

    @Override
    public void createReferences(List<EntityBase> references, boolean suppressFeed, Callback<Void> callback) {
        // Document2 items go to files and Page items to pages; other types are dropped. A
        // list holding only other types still sends a request with neither param. A null or empty
        // list only logs, and the callback is never invoked.
        if (references != null && !references.isEmpty()) {
            List<String> pages = new ArrayList<>();
            List<String> files = new ArrayList<>();
            for (EntityBase ref : references) {
                if (Document2.class.isInstance(ref)) {
                    files.add(ref.getId());
                } else if (Page.class.isInstance(ref)) {
                    pages.add(ref.getId());
                }
            }

            ApiRequest req = new ApiRequest("TODO_CREATE_REFERENCE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(todo.getId());
            req.setObjectId(todo.getObjectId());
            if (!files.isEmpty()) {
                req.addParam("files", files);
            }
            if (!pages.isEmpty()) {
                req.addParam("pages", pages);
            }
            req.addOption("supress_feed", suppressFeed);

            Log.d(TAG, "createReferences: req={}", req);

            apiClient.startRequestAsync(req, (resp, text) -> onCreateReferencesResponse(callback, resp, text));
        } else {
            Log.w(TAG, "createReferences(), no pages or files!");
        }
    }

    /**
     * The single reference id is wrapped in a one-element array. A null reference throws on getId
     * before any request is built.
     */
    public void deleteReference(BinderEntity reference, boolean suppressFeed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("TODO_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("todo_references", new String[]{reference.getId()});
        req.addOption("supress_feed", suppressFeed);

        Log.d(TAG, "deleteReference(), req={}", req);

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void subscribeReferences(final Callback<List<BinderEntity>> callback) {
        // Cancels any earlier references request so only the newest request id is live.
        cancelReferencesRequest();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        referencesRequestId = UUID.randomUUID().toString();
        // Same wiring as subscribeActivities: incremental changes go to the listener, the full
        // list goes to the callback, and the handler is registered before the request is sent.
        apiClient.fetchData(referencesRequestId, new BinderService.RequestFailureCallback() {

            @Override
            public void onUpdate(ApiResponse resp, String name) {
                handleReferencesUpdate(resp);
            }

            @Override
            public void onRequestFailed(ApiResponse resp, String name) {
                handleReferencesResponse(resp, callback);
            }
        });

        req.setRequestId(referencesRequestId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        req.addParam("property", "todo_references");

        Log.d(TAG, "subscribeReferences(), req={}", req);
        apiClient.setLoginRequest(req);
    }

    @Override
    public void removeReference(BinderEntity reference, Callback<Void> callback) {
        deleteReference(reference, false, callback);
    }

    @Override
    public void setFavorite(final boolean favorite, boolean needResult, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("is_favorite", favorite);

        ApiResponse resp = apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else if (!needResult) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        });
        if (resp.isSubmitted()) {
            if (needResult) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }
    }

    @Override
    public void deleteTodo(final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.addParam("todo_id", todo.getId());

        Log.d(TAG, "deleteTodo(), req={}", req);

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String name) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    public void updateWorkflowStep(String name, String desc, long dueDate, Boolean parallel,
                                   String assignetAsUserId, String assigneeAsTeamId, int editableType, int completableType,
                                   SignActionParams signParams, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());

        WorkflowStep step = todo.getWorkflowStep();
        req.setObjectId(step.getObjectId());
        req.setItemId(step.getWorkflow());
        req.addParam("step_id", step.getId());
        if (!TextUtils.isEmpty(name)) {
            req.addParam("name", name);
        }

        // A null parallel flag is sent as false.
        req.addParam("is_parallel_with_prev_step", parallel != null ?
                parallel.booleanValue() : false);

        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(name)) {
                json.put("name", name);
            }

            // desc is checked for null only, so an empty string is still sent and can clear the
            // note. name and the assignee ids are sent only when non-empty, and a zero dueDate is
            // left out.
            if (desc != null) {
                json.put("note", desc);
            }

            if (dueDate != 0) {
                json.put("due_date", dueDate);
            }
            json.put("editable_editor_type", editableType);
            json.put("completable_editor_type", completableType);

            if (!TextUtils.isEmpty(assignetAsUserId)) {
                json.put("assignee_user_id", assignetAsUserId);
            }

            if (!TextUtils.isEmpty(assigneeAsTeamId)) {
                json.put("assignee_team_id", assigneeAsTeamId);
            }

            if (signParams != null && !TextUtils.isEmpty(signParams.getBoardId())) {
                req.addParam("tmp_board_id", signParams.getBoardId());
                req.addParam("tmp_board_view_token", signParams.getViewToken());
                BaseTask todo = signParams.getTodo();
                if (todo != null) {
                    json.put("sequence", todo.getSequence());
                } else {
                    Log.w(TAG, "updateFlowStep: invalid to-do obj!");
                }
            } else {
                req.addParam("tmp_board_id", step.getTmpBoardId());
                req.addParam("tmp_board_view_token", step.getTmpBoardViewToken());
                json.put("sequence", todo.getSequence());
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }

        // The param is skipped only when nothing was put before an exception, since both editor
        // types are otherwise always added.
        if (json.length() > 0) {
            req.addParam("todo", json.toString());
        }

        Log.d(TAG, "updateFlowStep: req={}", req);
        apiClient.startRequestAsync(req, (resp, name1) -> onUpdateFlowStepResponse(callback, resp, name1));
    }

    @Override
    public void transferTodo(String toUserId, String toTeamId, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());

        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            item.put("item_id", todo.getId());
            items.put(item);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError3(2022, "compose request body error");
            }
            return;
        }

        BoardUser from = todo.getAssignee();
        if (from != null) {
            if (from.isBoardMemberType()) {
                req.addParam("from_team", from.getGroupId());
            } else {
                req.addParam("from_user", from.getUserId());
            }
        }

        if (!TextUtils.isEmpty(toUserId)) {
            req.addParam("to_user", toUserId);
        }

        if (!TextUtils.isEmpty(toTeamId)) {
            req.addParam("to_team", toTeamId);
        }

        req.addParam("todos", items);
        Log.d(TAG, "setAssignee(), req={}", req);
        // The response is reported through onSetAssigneeResponse: success as onSuccess(null),
        // otherwise the error code and message.
        SdkManager.getSdk().startRequestAsync(req, (resp, text) -> {
            onSetAssigneeResponse(callback, resp, text);
        });
    }

    /**
     * Static entry point to the private createCommentWithInfo. It takes raw List and Callback
     * types and forwards every argument unchanged, so the same CommentBuilder precondition
     * applies.
     */
    public static void invokeCreateComment(TodoProfileInteractor self, ChatInfo builtChatInfo, String text,
                                           String richText, List mentionIds, String voicePath, long duration, ChatMessageDraft draft,
                                           Callback callback, String customInfo) {
        self.createCommentWithInfo(builtChatInfo, text, richText, mentionIds, voicePath, duration, draft,
                callback, customInfo);
    }

    /**
     * Sends the todo's name and completion state again with force_generate_feed set, so that an
     * updated feed is generated for changes that make none of their own (attachments, due date,
     * editor types, assignee). Success is reported on submission, as in updateTodo.
     */
    public void generateUpdatedFeed(String name, boolean completed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.addParam("name", name);
        req.addParam("is_complete", completed);
        // force_generate_feed is sent as a boxed Boolean.TRUE, while the other flags in this class
        // are passed as primitive booleans.
        req.addParam("force_generate_feed", Boolean.TRUE);

        Log.d(TAG, "generateUpdatedFeed: req={}", req);

        ApiResponse resp = apiClient.startRequestAsync(req, (resp1, name1) -> onUpdateResponse(callback, resp1, name1));
        if (resp.isSubmitted()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }
}
