/*
 * Serves a signature view for one binder. addSignatureListener stores the binder and view callback
 * that every later call reads, so it must come first. Folder loads and signature-field loads each
 * build a new folder model over that binder and keep it in folderInteractor, which clearCache
 * unsubscribes. setAutoSign and createTodo2 instead send single asynchronous requests targeting
 * the binder and turn the response status into the caller's callback, which may be null.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignFolder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.TxnFolder;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.feed.FolderModel;
import app.feed.SignFolderModel;
import app.feed.TxnFolderModel;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;
import util.StringUtils2;

public class PageViewInteractor implements SignatureInteractor {

    private BinderService apiClient = SdkManager.getSdk();
    private BinderContentInteractor2.BinderListener viewCallback;
    private String requestId;
    private Map<String, Page> pages = new HashMap<>();
    private BinderEntity binder;
    /**
     * Holds the model built by the latest load, which is the one clearCache unsubscribes.
     */
    private FolderModel folderInteractor;

    /**
     * Cancels the pending request, if any.
     */
    private void cancelPendingRequest() {
        if (!StringUtils2.isEmpty(requestId)) {
            apiClient.setSessionToken(requestId);
            requestId = null;
        }
    }

    @Override
    public void clearCache() {
        // Null until a load has run, so clearing before any load only touches the pending request.
        if (folderInteractor != null) {
            folderInteractor.unsubscribe();
        }
        cancelPendingRequest();
    }

    @Override
    public void addSignatureListener(BinderEntity binder, BinderContentInteractor2.BinderListener viewCallback) {
        this.binder = binder;
        this.viewCallback = viewCallback;
    }

    @Override
    public void loadSignedItems(Folder folder, final Callback<List<EntityBase>> callback) {
        // Transaction folders are read through TxnFolderModel and every other folder type through
        // the plain FolderModel; both report files through the same callback and the stored view
        // callback.
        if (folder instanceof TxnFolder) {
            folderInteractor = new TxnFolderModel(binder, viewCallback);
            folderInteractor.subscribeFiles2(folder, callback);
        } else {
            folderInteractor = new FolderModel(binder, viewCallback);
            folderInteractor.subscribeFiles2(folder, callback);
        }
    }

    @Override
    public void loadSignatureFields(SignatureFile file, final Callback<List<Page>> callback) {
        // With no file the callback is never called, so a caller waiting on it gets no result.
        if (file == null) {
            Log.w("PageViewInteractor", "subscribePages: no signature file");
            return;
        }
        // SignFolderModel is held in the FolderModel field, so it is one of its subtypes; the file
        // is wrapped as a SignFolder so its pages can be listed like a folder's.
        folderInteractor = new SignFolderModel(binder);
        SignFolder signFolder = new SignFolder(file);
        folderInteractor.listFolders(signFolder, callback);
    }

    @Override
    public void setAutoSign(boolean autoSign, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("SET_LOCAL_MODE");
        req.setRequestId(UUID.randomUUID().toString());
        // Dereferences binder, so addSignatureListener must have been called first.
        req.setTargetId(binder.getObjectId());
        req.put("is_local_mode", autoSign);
        Log.i("PageViewInteractor", "setLocalMode(), req={}", req);
        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Creates a todo without restricting the editable or completable editor type.
     */
    @Override
    public void createTodo(String name, List<String> mentionedIds, final Callback<Task> callback) {
        // -1 is the marker createTodo2 reads as "leave this field out of the request".
        createTodo2(name, mentionedIds, -1, -1, callback);
    }

    public void createTodo2(String name, List<String> mentionedIds, int editableType,
                            int completableType, final Callback<Task> callback) {
        // An empty or null name fails at once, before any request is sent, by throwing rather than
        // through the callback.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(binder.getObjectId());
        req.put("name", name);
        // Optional fields are sent only when set; e.g. createTodo("Review", null, cb) sends just
        // the name.
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            req.put("mentioned_user_ids", mentionedIds);
        }
        if (editableType != -1) {
            req.put("editable_editor_type", editableType);
        }
        if (completableType != -1) {
            req.put("completable_editor_type", completableType);
        }

        Log.i("PageViewInteractor", "createTodo(), req={}", req);
        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    Task todo = null;
                    ResponseData resp = response.getData();
                    if (resp != null) {
                        String todoId = resp.getString("todo_id");
                        todo = new Task();
                        todo.setId(todoId);
                        todo.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onSuccess(todo);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
