package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import tasks.TaskFactory;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.AutoRecordBinderEntity;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.util.Log;
import util.StringUtils2;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TodoListInteractorImpl implements TodoInteractor {
    /**
     * Set by init; a null binder makes every request and response handler below throw a
     * NullPointerException.
     */
    private BinderEntity binder;
    /**
     * Id of the active subscription; it is set by subscribeTodoList and cleared by
     * cancelPendingRequest, so at most one is held.
     */
    private String requestId;
    private TodoListener listener;
    /**
     * Filled by list answers and ADD pushes and emptied only by DELETE pushes; nothing else clears
     * it.
     */
    private Map<String, BaseTask> todoCache = new HashMap<>();
    private BinderService sdk = SdkManager.getSdk();

    /**
     * Hands the stored subscription id to sdk.setSessionToken and forgets it, so a second call in
     * a row does nothing.
     */
    private void cancelPendingRequest() {
        if (!StringUtils2.isEmpty(requestId)) {
            sdk.setSessionToken(requestId);
            requestId = null;
        }
    }

    private void handleTodoUpdate(ApiResponse response) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BaseTask> added = null;
            List<BaseTask> updated = null;
            List<BaseTask> deleted = null;
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> dataList = data.getDataList("todos");
                if (dataList != null) {
                    for (ResponseData item : dataList) {
                        String todoId = item.getString("id");
                        String todoType = sdk.getAccessToken(binder.getObjectId(), todoId, "todo_type");
                        String operation = item.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id already cached reports the existing instance again
                            // rather than building a new one.
                            BaseTask todo = todoCache.get(todoId);
                            if (todo == null) {
                                todo = TaskFactory.create(todoType);
                                todo.setId(todoId);
                                todo.setObjectId(binder.getObjectId());
                                todoCache.put(todoId, todo);
                            }
                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(todo);
                        } else if ("UPDATE".equals(operation)) {
                            BaseTask todo = todoCache.get(todoId);
                            if (todo != null) {
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(todo);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BaseTask todo = todoCache.remove(todoId);
                            if (todo != null) {
                                if (deleted == null) {
                                    deleted = new ArrayList<>();
                                }
                                deleted.add(todo);
                            }
                        }
                    }
                }
            }
            // The listener is null after unsubscribeTodoList, so late pushes are dropped; empty
            // batches are never sent, and batches go out in the order added, updated, deleted.
            if (listener != null) {
                if (added != null && !added.isEmpty()) {
                    listener.onTodosAdded(added);
                }
                if (updated != null && !updated.isEmpty()) {
                    listener.onTodosUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    listener.onTodosDeleted(deleted);
                }
            }
        }
    }

    private void handleCreatedTodo(ApiResponse response, Callback<Task> callback) {
        Task todo = null;
        ResponseData data = response.getData();
        if (data != null) {
            String todoId = data.getString("todo_id");
            todo = new Task();
            todo.setId(todoId);
            todo.setObjectId(binder.getObjectId());
        }
        if (callback != null) {
            callback.onSuccess(todo);
        }
    }

    /**
     * Turns the "data" id array into tasks in the same order, reusing cached ones and caching new
     * ones. Example: ids [x, y] with only x cached gives [cached x, new y], and y joins the cache.
     * A missing array gives an empty list; a failure goes to onError3.
     */
    private void handleTodoListResponse(ApiResponse response, Callback<List<BaseTask>> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BaseTask> todos = new ArrayList<>();
            String[] todoIds = response.getStringArray("data");
            if (todoIds != null) {
                for (String todoId : todoIds) {
                    BaseTask todo = todoCache.get(todoId);
                    if (todo == null) {
                        String todoType = sdk.getAccessToken(binder.getObjectId(), todoId, "todo_type");
                        todo = TaskFactory.create(todoType);
                        todo.setId(todoId);
                        todo.setObjectId(binder.getObjectId());
                        todoCache.put(todoId, todo);
                    }
                    todos.add(todo);
                }
            }
            if (callback != null) {
                callback.onSuccess(todos);
            }
        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Any earlier subscription is cancelled first. The handler is registered under the new id with
     * fetchData before the request carrying that id is sent.
     */
    @Override
    public void subscribeTodoList(Callback<List<BaseTask>> callback) {
        cancelPendingRequest();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        this.requestId = UUID.randomUUID().toString();
        BinderService.RequestFailureCallback requestCallback =
                new BinderService.RequestFailureCallback() {
                    // Pushes on the subscription count as changes and go to the listener, not to
                    // the callback.
                    @Override
                    public void onUpdate(ApiResponse response, String requestId) {
                        handleTodoUpdate(response);
                    }

                    // Answers here are read as the full list and go to the callback, whether they
                    // succeeded or failed.
                    @Override
                    public void onRequestFailed(ApiResponse response, String requestId) {
                        handleTodoListResponse(response, callback);
                    }
                };
        sdk.fetchData(this.requestId, requestCallback);
        request.setRequestId(requestId);
        request.setBinderId(this.binder.getObjectId());
        request.setSubscribe(true);
        request.addParam("property", "todos");
        Log.i("BinderTodoListInteractor", "subscribe(), req={}", request);
        sdk.setLoginRequest(request);
    }

    /**
     * Clearing the listener after the cancel means a push arriving late still reaches nobody.
     */
    @Override
    public void unsubscribeTodoList() {
        cancelPendingRequest();
        this.listener = null;
    }

    /**
     * Uses its own random id that is not kept in requestId, so cancelPendingRequest and
     * unsubscribeTodoList do not affect it, though its tasks still go into the shared cache.
     */
    @Override
    public void retrieveAllTodoList2(Callback<List<BaseTask>> callback) {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(this.binder.getObjectId());
        request.addParam("property", "todos");
        Log.i("BinderTodoListInteractor", "retrieveAllTodoList(), req={}", request);
        sdk.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleTodoListResponse(response, callback);
            }
        });
    }

    /**
     * A null or empty title throws before any request. Optional fields are sent only when present:
     * a non-empty note, a non-empty mention list, and editor types other than -1. Example:
     * editable -1 with completable 2 sends only completable_editor_type.
     */
    @Override
    public void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType, int completableEditorType, boolean sync, Callback<Task> callback) {
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        ApiRequest request = new ApiRequest("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(this.binder.getObjectId());
        request.addParam("name", title);
        if (!TextUtils.isEmpty(note)) {
            request.addParam("note", note);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.addParam("mentioned_user_ids", mentionedUserIds);
        }
        if (editableEditorType != -1) {
            request.addParam("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            request.addParam("completable_editor_type", completableEditorType);
        }
        Log.i("BinderTodoListInteractor", "createTodo(), req={}", request);
        ApiResponse response = sdk.startRequestAsync(request, new BinderService.RequestCallback() {
            // With sync set, success is not delivered here but from the returned response after
            // the call; errors always come through this path.
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (!sync) {
                        handleCreatedTodo(response, callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
        // Sync success is delivered only when the returned response is already completed and
        // successful, so each success reaches handleCreatedTodo by at most one of the two paths.
        if (response.isCompleted() && sync && response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            handleCreatedTodo(response, callback);
        }
    }

    /**
     * An AutoRecordBinderEntity only causes a warning and is still stored; an active subscription
     * is left as it is.
     */
    @Override
    public void init(BinderEntity binder, TodoListener listener) {
        if (binder instanceof AutoRecordBinderEntity) {
            Log.w("BinderTodoListInteractor", "init: inner binder not support offline!");
        }
        this.binder = binder;
        this.listener = listener;
    }

    /**
     * Same as createTodo with sync set to true.
     */
    @Override
    @Deprecated
    public void createTodoOnline(String title, String note, List<String> mentionedUserIds, int editableEditorType, int completableEditorType, Callback<Task> callback) {
        createTodo(title, note, mentionedUserIds, editableEditorType, completableEditorType, true, callback);
    }

}
