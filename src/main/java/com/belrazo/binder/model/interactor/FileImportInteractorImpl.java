/*
 * Builds and sends the server requests that add files to a binder: web notes, uploads from a local
 * path or a content URI, URL links, whiteboards, clips, images and geo-location files, and it also
 * cancels uploads. When info is null, a create method first passes up to two gates: the optional
 * file-allowed checker, then the optional content processor, which supplies custom info. Each gate
 * answers through a listener that calls the same method again with a non-null ChatInfo, so the
 * second pass goes straight to the request. Results reach the caller's Callback through
 * handleCreateFileResponse2. Methods that return an ApiResponse give a placeholder keyed by
 * requestId when the answer isn't ready, and a waiter stored with putDeferredRequest later
 * receives the real one.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.model.DeferredFileUploading;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.settings.ActionDispatcher;
import app.chat.settings.ChatActionHandler;
import app.chat.settings.ToggleListener;
import app.upload.FileUploadingMgr;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import chat.ChatInfo;
import chat.CommentBuilder;
import files.FileInfo;
import util.FileNames;
import rpc.BinderService;

public class FileImportInteractorImpl implements FileImportInteractor {
    /**
     * Log tag, also used by FileCreateCallback.
     */
    final static String TAG = "FileImportInteractorImpl";

    /**
     * Target of every request. The create and upload methods throw IllegalStateException while it
     * is null, so setBinder has to be called first.
     */
    private BinderEntity binder;
    /**
     * Takes the place of binder for custom content when binder is temporary; set together with the
     * content processor in setDestination.
     */
    private BinderEntity destinationBinder;
    /**
     * Sends every request and reports membership; taken from SdkManager in the constructor.
     */
    private BinderService apiClient;
    /**
     * Gate asked whether a file may be added; while null, that gate is passed over.
     */
    private ChatActionHandler fileAllowedChecker;
    /**
     * Waiters keyed by request id for calls that returned a placeholder. Each entry is removed at
     * the moment it is answered, so one put gets at most one response.
     */
    private Map<String, DeferredFileUploading> deferredRequests = new HashMap<>();
    /**
     * Package-visible so FileCreateCallback can read it. When non-null and info is null, it is
     * asked for custom info before anything is sent.
     */
    ActionDispatcher contentProcessor;

    public FileImportInteractorImpl() {
        apiClient = SdkManager.getSdk();
    }

    @Override
    public void setBinder(BinderEntity binder) {
        this.binder = binder;
    }

    /**
     * Picks the binder that the content processor sees. It is the destination when the current
     * binder is temporary and a destination has been set, and the current binder otherwise. Needs
     * binder to be set.
     */
    final BinderEntity getCustomContentBinder() {
        if (binder.isTemp() && destinationBinder != null) {
            Log.i("Geotagging", "getBinderForCustomContent: replaced with destination board.");
            return destinationBinder;
        }
        return binder;
    }

    @Override
    public void setFileAllowedChecker(ChatActionHandler handler) {
        fileAllowedChecker = handler;
    }

    @Override
    public void release() {
        // Drops both gates and every pending waiter. The binder, destination and API client stay,
        // so later calls still send requests but skip the gates. A placeholder already returned
        // will no longer be answered through deferredRequests.
        fileAllowedChecker = null;
        contentProcessor = null;
        deferredRequests.clear();
    }
    /**
     * Cancel upload file task
     * @param file file to cancel
     */
    @Override
    public void cancelUploadFile(Document2 file, final Callback<Void> callback) {
        // The request names the binder and carries a one-item "files" list holding the document
        // id.
        ApiRequest req = new ApiRequest("CANCEL_UPLOAD_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        List<String> files = new ArrayList<>();
        files.add(file.getId());
        req.addArg("files", files);

        // The local upload record is removed before the server answers, so it is gone even if the
        // cancel request then fails.
        FileUploadingMgr.INSTANCE.removeByFileId(file.getId());

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                // This handler receives the response whatever its status. SUCCESS becomes
                // onSuccess(null); any other status is reported with the response's error code and
                // message.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null)
                        callback.onSuccess(null);
                } else {
                    if (callback != null)
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createWebNote2(Folder folder, String path, String name, int width, int height,
                               String extra, boolean suppressFeed, ChatInfo info, int revisionId, Callback<Document2> callback) {
        // Both checks throw before any gate runs, so a missing binder or an empty path surfaces
        // even when the checker would refuse later.
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Ask whether the file is allowed before creating it.
        if (fileAllowedChecker != null && info == null) {
            // The checker sees only the type, the size of the local file and its extension. If
            // measuring the size throws, the error is logged and the check goes on with no size
            // set.
            CommentBuilder ci = new CommentBuilder();
            ci.setType(ChatInfo.MessageType.File);
            try {
                File resourceFile = new File(path);
                long fileSize = FileUtilsCompat.sizeOf(resourceFile);
                ci.setFileSize(fileSize);
            } catch (Throwable t) {
                Log.w(TAG, "", t);
            }
            ci.setFileExtension(FileNames.getExtension(path));
            // ci becomes the info of the resumed call, and being non-null it lets that call skip
            // both gates.
            fileAllowedChecker.handleAction(ci,
                    new FileCreateCallback(this, folder, path, name, width, height, extra, suppressFeed, ci, revisionId, callback));
            return;
        }

        // Let the content processor supply custom info first.
        if (contentProcessor != null && info == null) {
            // The callback is built with a copy taken before dispatch, not with wrapper itself. If
            // copy or dispatch throws, the error is only logged, and the method returns without
            // sending and without calling callback.
            CommentBuilder wrapper = new CommentBuilder();
            wrapper.setType(ChatInfo.MessageType.File);
            try {
                CommentBuilder chatInfo = wrapper.copy();
                contentProcessor.dispatch(getCustomContentBinder(), wrapper,
                        new DocumentCallback(this, chatInfo, folder, path, name, width, height, extra, suppressFeed, revisionId, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        // Reached only when info is non-null, or when both gates are absent.
        ApiRequest req1 = new ApiRequest("CREATE_FILE");
        req1.setRequestId(UUID.randomUUID().toString());
        req1.setObjectId(binder.getObjectId());
        // The member flag is set only when the API client reports membership of this binder.
        if (apiClient.isMember(binder.getObjectId())) {
            req1.setMember(true);
        }
        req1.addArg("type", "web");
        req1.addArg("path", path);

        // A null name is sent as the empty string.
        if (name != null)
            req1.addArg("name", name);
        else
            req1.addArg("name", "");

        // -1 means no editor type; any other value, 0 included, is sent as "editor_type".
        if (revisionId != -1)
            req1.addArg("editor_type", revisionId);
        // Custom info is sent only when a gate has turned it on and filled it with non-empty text.
        if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo()))
            req1.addArg("custom_info", info.getCustomInfo());
        if (folder != null)
            req1.setFolderId(folder.getId());

        req1.addBooleanArg("supress_feed", suppressFeed);


        Log.i(TAG, "createWebNote(), req={}", req1);

        apiClient.startRequestAsync(req1, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                // Every create response goes through handleCreateFileResponse2, so callback learns
                // success, error or a pending message; this method itself returns nothing.
                handleCreateFileResponse2(response, callback);
            }
        });
    }

    @Override
    public void setDestination(BinderEntity destination, ActionDispatcher customContentProcessor) {
        // Both values are replaced together; a null processor turns the custom-info gate off.
        destinationBinder = destination;
        contentProcessor = customContentProcessor;
    }

    /**
     * Returns one of two things. It returns the real response when the request is sent before
     * this method returns. It returns ApiResponse.fromRequestId(requestId) while a gate or the
     * upload ids are still pending. The callback receives the outcome of the request.
     */
    @Override
    public ApiResponse uploadResourceFile2(String requestId, Folder folder, String path, String name, boolean suppressFeed, ChatInfo info, Callback<Document2> callback) {
        // Both checks throw before any gate runs.
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Ask whether the file is allowed before uploading it.
        if (fileAllowedChecker != null && info == null) {
            // Same check data as createWebNote2: the type, the local file size when it can be
            // measured, and the extension.
            CommentBuilder ci = new CommentBuilder();
            ci.setType(ChatInfo.MessageType.File);
            try {
                File resourceFile = new File(path);
                long fileSize = FileUtilsCompat.sizeOf(resourceFile);
                ci.setFileSize(fileSize);
            } catch (Throwable t) {
                Log.w(TAG, "", t);
            }
            ci.setFileExtension(FileNames.getExtension(path));
            // Set by startUpload only if the listener and the nested upload finish before
            // handleAction returns; otherwise it stays null.
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            fileAllowedChecker.handleAction(ci,
                    new ToggleListener() {
                        @Override
                        public void onToggled(boolean result) {
                            Log.i(TAG, "uploadResourceFile(), result={}", result);
                            if (result) {
                                // Run only when there is no content processor; with one,
                                // SecondaryShareCallback continues the upload with a copy of ci.
                                Runnable startUpload = () -> startUpload(requestId, folder, path, name, suppressFeed, ci, callback, resp);
                                if (contentProcessor != null) {
                                    try {
                                        ChatInfo chatInfo = ci.copy();
                                        contentProcessor.dispatch(getCustomContentBinder(), ci,
                                                new SecondaryShareCallback(FileImportInteractorImpl.this, chatInfo, requestId, folder, path, name, suppressFeed, callback, resp));
                                    } catch (Exception e) {
                                        Log.w(TAG, "", e);
                                    }
                                } else {
                                    startUpload.run();
                                }
                            } else {
                                if (callback != null) {
                                    // A refusal is reported as error 403. Nothing is sent, and a
                                    // waiter registered under requestId is left in place.
                                    callback.onError3(403, "file not allowed");
                                }
                            }
                        }

                        // Calls back into uploadResourceFile2 with ci, which is non-null, so both
                        // gates are skipped. The result is kept in resp for the synchronous
                        // return, and a waiter under requestId is answered and removed.
                        private void startUpload(String requestId, Folder folder, String path, String name, boolean suppressFeed, ChatInfo info, Callback<Document2> callback, AtomicReference<ApiResponse> resp) {
                            ApiResponse result = uploadResourceFile2(requestId, folder, path, name, suppressFeed, info, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        }
                    });
            // The response is only known here if the callbacks ran synchronously.
            if (resp.get() == null) {
                // Example: when the checker answers later on another thread, resp is still null
                // here. The caller then gets the placeholder for requestId, and the real response
                // goes to the waiter it registers with putDeferredRequest.
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }
        // Let the content processor supply custom info first.
        if (contentProcessor != null && info == null) {
            CommentBuilder wrapper = new CommentBuilder();
            wrapper.setType(ChatInfo.MessageType.File);
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            try {
                CommentBuilder chatInfo = wrapper.copy();
                // The lambda writes the processor's text into the copy, not into wrapper, and
                // calls back with that copy. Being non-null, the copy sends the nested call
                // straight to the upload-id step.
                contentProcessor.dispatch(getCustomContentBinder(), wrapper,
                        (str) -> {
                            Log.i("Geotagging", "uploadResourceFile(), customInfo={}", str);
                            chatInfo.setCustomInfo(str);
                            chatInfo.setCustomInfoEnabled(true);
                            ApiResponse result = uploadResourceFile2(requestId, folder, path, name, suppressFeed, chatInfo, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        });
            } catch (Exception e) {
                // A failure to copy or dispatch is only logged; resp stays null, so the
                // placeholder is returned.
                Log.w(TAG, "", e);
            }
            if (resp.get() == null) {
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }

        // gen is filled by the GET_UPLOAD_FEED_ID response handler, and the request below is
        // built and sent from that handler once it has run.
        UploadFeed gen = new UploadFeed();
        // Set only inside the upload-id handler, so it is non-null at the final return only if
        // that handler ran before requestUploadFeed returned.
        AtomicReference<ApiResponse> sent = new AtomicReference<>(null);
        requestUploadFeed(gen, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse feedResponse, String feedMessage) {
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", gen.uploadId, gen.uploadFileId);
        // Without both ids nothing is sent. A failed id request is reported to the callback.
        if(TextUtils.isEmpty(gen.uploadId) || TextUtils.isEmpty(gen.uploadFileId)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            // Only an ERROR status reaches the callback. A SUCCESS that lacks either id, or any
            // other status, ends here without a callback.
            if (callback != null && feedResponse.getStatus() == ApiResponse.ResponseStatus.ERROR)
                callback.onError3(feedResponse.getErrorCode(), feedResponse.getErrorMessage());
            return;
        }

        ApiRequest req2 = new ApiRequest("UPLOAD_ORIGINAL_FILE");

        // Reusing the given requestId lets the request, the placeholder and a deferred waiter
        // share one key; an empty id gets a fresh UUID.
        if(!TextUtils.isEmpty(requestId)){
            Log.d(TAG, "uploadResourceFile: request id is existing.");
            req2.setRequestId(requestId);
        }else{
            req2.setRequestId(UUID.randomUUID().toString());
        }

        req2.setObjectId(binder.getObjectId());
        req2.setUploadRequest(true);

        req2.addArg("path", path);

        if (name != null)
            req2.addArg("name", name);
        else
            req2.addArg("name", "");

        // Both ids come from the GET_UPLOAD_FEED_ID response, written into gen by
        // requestUploadFeed before this handler runs.
        req2.addArg("upload_id", gen.uploadId);
        req2.addArg("upload_file_id", gen.uploadFileId);

        if (folder != null)
            req2.setFolderId(folder.getId());
        if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo()))
            req2.addArg("custom_info", info.getCustomInfo());

        req2.addBooleanArg("supress_feed", suppressFeed);

        Log.i(TAG, "uploadResourceFile(), req={}", req2);

        // The immediate response is returned to the caller when the ids arrived synchronously. The
        // final status still reaches the callback through handleCreateFileResponse2.
        ApiResponse resp = apiClient.startRequestAsync(req2, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                handleCreateFileResponse2(response, callback);
            }
        });
        sent.set(resp);
        // A waiter put under requestId after the placeholder was returned gets the real response.
        DeferredFileUploading uploading = deferredRequests.remove(requestId);
        if (uploading != null) {
            uploading.respond(resp);
        }
            }
        });
        // Example: a synchronous id response sets sent, and the caller gets the immediate upload
        // response. An asynchronous one leaves sent null, so the caller gets
        // ApiResponse.fromRequestId(requestId), and the handler answers a waiter later.
        return sent.get() != null ? sent.get() : ApiResponse.fromRequestId(requestId);
    }

    @Override
    public void generateUploadFileFeed2(UploadFeed feed) {
        // A null feed is logged and ignored, with no request sent.
        if (feed == null) {
            Log.w(TAG, "<feed> cannot be null!");
            return;
        }

        // The no-op follow-up means a failed id request is reported to no one. The feed fields
        // change only once a successful response arrives, so they can't be read right after this
        // returns.
        requestUploadFeed(feed, (response, message) -> { });
    }

    /**
     * Sends GET_UPLOAD_FEED_ID, fills feed on success, and then passes every response on to next.
     * On any status other than success, or when there is no data, the fields keep whatever they
     * held before.
     */
    private void requestUploadFeed(UploadFeed feed, BinderService.RequestCallback next) {
        ApiRequest req = new ApiRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "generateUploadFileFeed(), req={}", req);
        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        // Both fields are overwritten with what the response holds under these
                        // keys. The uploaders treat an empty value in either field as failure.
                        feed.uploadId = data.getString("upload_feed_id");
                        feed.uploadFileId = data.getString("upload_file_id");
                    }
                }
                // next runs after the fields are written and on every status, so it can read them
                // directly and check the status itself.
                next.onError(response, message);
            }
        });
    }

    @Override
    public ApiResponse uploadResourceFileFromUri(String requestId, Folder folder, Uri uri, String name, boolean suppressFeed, ChatInfo info, Callback<Document2> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }
        if (uri == null) {
            throw new IllegalArgumentException("invalid uri!");
        }
        // The URI string is what the request later sends as "path"; the content is not read here.
        String dispatchedUrl = uri.toString();
        // FileInfo supplies the size and name the checker uses, since a URI has no local path to
        // measure.
        FileInfo fileInfo = FileInfo.from(SdkManager.getContext(), uri);
        Log.i(TAG, "uploadResourceFile: fileInfo={}", fileInfo);
        // Ask whether the file is allowed before uploading it.
        if (fileAllowedChecker != null && info == null) {
            CommentBuilder ci = new CommentBuilder();
            ci.setType(ChatInfo.MessageType.File);
            try {
                // If getSize throws, the error is logged and the check goes on with no size set.
                ci.setFileSize(fileInfo.getSize());
            } catch (Throwable t) {
                Log.w(TAG, "", t);
            }
            // The extension comes from the name in FileInfo, not from the URI text.
            ci.setFileExtension(FileNames.getExtension(fileInfo.getName()));
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            fileAllowedChecker.handleAction(ci,
                    new ToggleListener() {
                        @Override
                        public void onToggled(boolean result) {
                            Log.i(TAG, "uploadResourceFile(), result={}", result);
                            if (result) {

                                // Run only when there is no content processor; with one,
                                // FileShareCallback continues with a copy of ci.
                                Runnable startUpload = () -> startUpload(requestId, folder, uri, name, suppressFeed, ci, callback, resp);
                                if (contentProcessor != null) {
                                    try {
                                        ChatInfo chatInfo = ci.copy();
                                        contentProcessor.dispatch(getCustomContentBinder(), ci,
                                                new FileShareCallback(FileImportInteractorImpl.this, chatInfo, requestId, folder, uri, name, suppressFeed, callback, resp));
                                    } catch (Exception e) {
                                        Log.w(TAG, "", e);
                                    }
                                } else {
                                    startUpload.run();
                                }

                            } else {
                                if (callback != null) {
                                    callback.onError3(403, "file not allowed");
                                }
                            }
                        }

                        // The nested call gets a non-null ci and skips both gates. The result is
                        // kept in resp and given to a waiter under requestId, which removes that
                        // waiter.
                        private void startUpload(String requestId, Folder folder, Uri uri, String name, boolean suppressFeed, ChatInfo info, Callback<Document2> callback, AtomicReference<ApiResponse> resp) {
                            ApiResponse result = uploadResourceFileFromUri(requestId, folder, uri, name, suppressFeed, info, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        }
                    });
            // Non-null only when the check and the nested upload finished synchronously; otherwise
            // the placeholder is returned.
            if (resp.get() == null) {
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }
        // Let the content processor supply custom info first.
        if (contentProcessor != null && info == null) {
            CommentBuilder wrapper = new CommentBuilder();
            wrapper.setType(ChatInfo.MessageType.File);
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            try {
                CommentBuilder chatInfo = wrapper.copy();
                // The copy receives the processor's text and becomes the non-null info of the
                // nested call, so that call goes to the upload-id step.
                contentProcessor.dispatch(getCustomContentBinder(), wrapper,
                        (str) -> {
                            Log.i("Geotagging", "uploadResourceFile(), customInfo={}", str);
                            chatInfo.setCustomInfo(str);
                            chatInfo.setCustomInfoEnabled(true);
                            ApiResponse result = uploadResourceFileFromUri(requestId, folder, uri, name, suppressFeed, chatInfo, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        });
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            // resp stays null when dispatch answers later or throws, and then the placeholder is
            // returned.
            if (resp.get() == null) {
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }

        // Same two steps as the path upload: fetch the upload ids, then build and send the upload
        // from inside the id handler.
        UploadFeed gen = new UploadFeed();
        AtomicReference<ApiResponse> sent = new AtomicReference<>(null);
        requestUploadFeed(gen, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse feedResponse, String feedMessage) {
        Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", gen.uploadId, gen.uploadFileId);
        if(TextUtils.isEmpty(gen.uploadId) || TextUtils.isEmpty(gen.uploadFileId)) {
            Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
            if (callback != null && feedResponse.getStatus() == ApiResponse.ResponseStatus.ERROR)
                callback.onError3(feedResponse.getErrorCode(), feedResponse.getErrorMessage());
            return;
        }

        ApiRequest req2 = new ApiRequest("UPLOAD_ORIGINAL_FILE");

        if(!TextUtils.isEmpty(requestId)){
            Log.d(TAG, "uploadResourceFile: request id is existing.");
            req2.setRequestId(requestId);
        }else{
            req2.setRequestId(UUID.randomUUID().toString());
        }
        req2.setObjectId(binder.getObjectId());
        req2.setUploadRequest(true);

        req2.addArg("path", dispatchedUrl);

        // Unlike the path-based upload, the name is passed as given, null included.
        req2.addArg("name", name);

        req2.addArg("upload_id", gen.uploadId);
        req2.addArg("upload_file_id", gen.uploadFileId);

        if (folder != null)
            req2.setFolderId(folder.getId());
        if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo()))
            req2.addArg("custom_info", info.getCustomInfo());

        req2.addBooleanArg("supress_feed", suppressFeed);
        // Set to true only on this URI upload; the path-based upload never adds it.
        req2.addBooleanArg("use_file_descriptor", Boolean.TRUE);

        Log.i(TAG, "uploadResourceFile(), req={}", req2);

        ApiResponse resp = apiClient.startRequestAsync(req2, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                handleCreateFileResponse2(response, callback);
            }
        });
        sent.set(resp);
        // A waiter put under requestId after the placeholder was returned gets the real response.
        DeferredFileUploading uploading = deferredRequests.remove(requestId);
        if (uploading != null) {
            uploading.respond(resp);
        }
            }
        });
        // Real response when the id handler ran synchronously; otherwise the placeholder keyed by
        // requestId.
        return sent.get() != null ? sent.get() : ApiResponse.fromRequestId(requestId);
    }

    @Override
    public ApiResponse createUrlFile2(String requestId, Folder folder, String url, String name, boolean suppressFeed, ChatInfo info, Callback<Document2> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // Throws before the gate, so an empty URL never reaches the processor.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }

        // Let the content processor supply custom info first.
        if (contentProcessor != null && info == null) {
            CommentBuilder wrapper = new CommentBuilder();
            wrapper.setType(ChatInfo.MessageType.File);
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            try {
                CommentBuilder chatInfo = wrapper.copy();
                contentProcessor.dispatch(getCustomContentBinder(), wrapper,
                        new AttachmentCallback(this, chatInfo, requestId, folder, url, name, suppressFeed, callback, resp));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            if (resp.get() == null) {
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }


        ApiRequest req2 = new ApiRequest("CREATE_FILE");

        // A given requestId is reused so that a placeholder and a waiter match this request; an
        // empty one gets a fresh UUID.
        if(!TextUtils.isEmpty(requestId)){
            Log.d(TAG, "createUrlFile: request id is existing.");
            req2.setRequestId(requestId);
        }else{
            req2.setRequestId(UUID.randomUUID().toString());
        }
        req2.setObjectId(binder.getObjectId());
        if (apiClient.isMember(binder.getObjectId())) {
            req2.setMember(true);
        }
        // The link goes under "url" rather than "path".
        req2.addArg("type", "url");
        req2.addArg("url", url);
        // A null or empty name is left out entirely instead of being sent as the empty string.
        if (!TextUtils.isEmpty(name))
            req2.addArg("name", name);
        if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo()))
            req2.addArg("custom_info", info.getCustomInfo());
        if (folder != null)
            req2.setFolderId(folder.getId());

        req2.addBooleanArg("supress_feed", suppressFeed);

        Log.i(TAG, "createUrlFile(), req={}", req2);

        ApiResponse resp = apiClient.startRequestAsync(req2, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                handleCreateFileResponse2(response, callback);
            }
        });
        // Returned as is, with no waiter lookup on this path; waiters for requestId are answered
        // after the gate, when the resumed call finishes.
        return resp;
    }

    @Override
    public void putDeferredRequest(String requestId, DeferredFileUploading xUpload) {
        Log.d(TAG, "putDeferredRequest: requestId={}", requestId);
        // A second put under the same id replaces the earlier waiter. A waiter is answered only if
        // its response arrives after this put, and the entry is removed at that moment.
        deferredRequests.put(requestId, xUpload);
    }

    @Override
    public void createWhiteboardFile2(Folder folder, int width, int height, String name, boolean suppressFeed, ChatInfo info, Callback<Document2> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // Let the content processor supply custom info first.
        if (contentProcessor != null && info == null) {
            CommentBuilder wrapper = new CommentBuilder();
            wrapper.setType(ChatInfo.MessageType.File);
            try {
                CommentBuilder chatInfo = wrapper.copy();
                contentProcessor.dispatch(getCustomContentBinder(), wrapper,
                        (str) -> {
                            Log.i("Geotagging", "createWhiteboardFile(), customInfo={}", str);
                            chatInfo.setCustomInfo(str);
                            chatInfo.setCustomInfoEnabled(true);
                            createWhiteboardFile2(folder, width, height, name, suppressFeed, chatInfo, callback);
                        });
            } catch (Exception e) {
                // A failure to copy or dispatch is only logged; nothing is sent and callback is
                // not called.
                Log.w(TAG, "", e);
            }
            return;
        }

        ApiRequest req1 = new ApiRequest("CREATE_FILE");
        req1.setRequestId(UUID.randomUUID().toString());
        req1.setObjectId(binder.getObjectId());
        if (apiClient.isMember(binder.getObjectId())) {
            req1.setMember(true);
        }
        req1.addArg("type", "whiteboard");
        // A zero dimension falls back to a default: width 0 and height 600 send 768 by 600.
        // Non-zero values, negative ones included, pass through unchanged.
        req1.addArg("width", width != 0 ? width : 768);
        req1.addArg("height", height != 0 ? height : 1024);

        if (name != null)
            req1.addArg("name", name);
        else
            req1.addArg("name", "");

        if (folder != null)
            req1.setFolderId(folder.getId());

        req1.addBooleanArg("supress_feed", suppressFeed);

        if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo())) {
            req1.addArg("custom_info", info.getCustomInfo());
        }

        Log.i(TAG, "createWhiteboardFile(), req={}", req1);

        ApiResponse resp = apiClient.startRequestAsync(req1, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                handleCreateFileResponse2(response, callback);
            }
        });
        // If the immediate response already carries a file id, it is recorded so that
        // cancelUploadFile can later remove the record by that id.
        cacheFileIdFromResponse(req1, resp);
    }

    @Override
    public void createClipFile2(Folder folder, String url, String name, long width, long height, String bgImgUrl, String thumbnailUrl, long mediaLengthSec, boolean suppressFeed, ChatInfo info, Callback<Document2> callback) {

        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Ask whether the file is allowed before creating it.
        if (fileAllowedChecker != null && info == null) {
            CommentBuilder ci = new CommentBuilder();
            ci.setType(ChatInfo.MessageType.File);
            try {
                // The url is measured as a local file for the check. If sizeOf throws, the error
                // is logged and no size is set.
                File resourceFile = new File(url);
                long fileSize = FileUtilsCompat.sizeOf(resourceFile);
                ci.setFileSize(fileSize);
            } catch (Throwable t) {
                Log.w(TAG, "", t);
            }
            ci.setFileExtension(FileNames.getExtension(url));
            fileAllowedChecker.handleAction(ci, new ToggleListener() {
                @Override
                public void onToggled(boolean result) {
                    Log.i(TAG, "createVideoFile(), result={}", result);
                    if (result) {
                        // Run only when there is no content processor; with one, ClosureCallback
                        // resumes with a copy of ci.
                        Runnable startUpload = () -> startUpload(folder, url, name, width, height, bgImgUrl, thumbnailUrl, mediaLengthSec, suppressFeed, ci, callback);
                        if (contentProcessor != null) {
                            try {
                                ChatInfo chatInfo = ci.copy();
                                contentProcessor.dispatch(getCustomContentBinder(), ci,
                                        new ClosureCallback(FileImportInteractorImpl.this, chatInfo, folder, url, name, width, height, bgImgUrl, thumbnailUrl, mediaLengthSec, suppressFeed, callback));
                            } catch (Exception e) {
                                Log.w(TAG, "", e);
                            }
                        } else {
                            startUpload.run();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError3(403, "file not allowed");
                        }
                    }
                }

                // The nested call gets a non-null ci and skips both gates.
                private void startUpload(Folder folder, String url, String name, long width, long height, String bgImgUrl, String thumbnailUrl, long mediaLengthSec, boolean suppressFeed, ChatInfo info, Callback<Document2> callback) {
                    createClipFile2(folder, url, name, width, height, bgImgUrl, thumbnailUrl, mediaLengthSec, suppressFeed, info, callback);
                }
            });
            // Nothing is sent before the check answers; the whole result reaches the caller
            // through callback.
            return;
        }
        // Let the content processor supply custom info first.
        if (contentProcessor != null && info == null) {
            CommentBuilder wrapper = new CommentBuilder();
            wrapper.setType(ChatInfo.MessageType.File);
            try {
                CommentBuilder chatInfo = wrapper.copy();
                contentProcessor.dispatch(getCustomContentBinder(), wrapper,
                        (str) -> {
                            Log.i("Geotagging", "createClipFile(), customInfo={}", str);
                            chatInfo.setCustomInfo(str);
                            chatInfo.setCustomInfoEnabled(true);
                            // The copy carries the processor's text into the nested call, which
                            // goes straight to the request.
                            createClipFile2(folder, url, name, width, height, bgImgUrl, thumbnailUrl, mediaLengthSec, suppressFeed, chatInfo, callback);
                        });
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        ApiRequest req1 = new ApiRequest("CREATE_FILE");
        req1.setRequestId(UUID.randomUUID().toString());
        req1.setObjectId(binder.getObjectId());
        if (apiClient.isMember(binder.getObjectId())) {
            req1.setMember(true);
        }
        // Sent as an upload request of type "note", with the url as its "path".
        req1.setUploadRequest(true);
        req1.addArg("type", "note");
        req1.addArg("path", url);

        if (name != null)
            req1.addArg("name", name);
        else
            req1.addArg("name", "");

        // The thumbnail and background paths are optional and left out when empty. Width, height
        // and media length are always sent, even when they are zero.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            req1.addArg("thumbnail_path", thumbnailUrl);
        }
        if (!TextUtils.isEmpty(bgImgUrl)) {
            req1.addArg("background_path", bgImgUrl);
        }

        req1.addArg("width", width);
        req1.addArg("height", height);
        req1.addArg("media_length", mediaLengthSec);

        if (folder != null)
            req1.setFolderId(folder.getId());

        if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo()))
            req1.addArg("custom_info", info.getCustomInfo());

        req1.addBooleanArg("supress_feed", suppressFeed);

        Log.i(TAG, "createClipFile(), req={}", req1);

        ApiResponse resp = apiClient.startRequestAsync(req1, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                handleCreateFileResponse2(response, callback);
            }
        });
        // Records a file id from the immediate response, as the whiteboard and image paths also
        // do.
        cacheFileIdFromResponse(req1, resp);
    }

    @Override
    public ApiResponse createImageFile2(String requestId, Folder folder, String path, String name, long width, long height, String thumbPath, String originalPath, boolean suppressFeed, ChatInfo info, Callback<Document2> callback) {
        Log.d(TAG, "createImageFile()");
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // Throws before any gate runs.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Ask whether the file is allowed before creating it.
        if (fileAllowedChecker != null && info == null) {
            CommentBuilder ci = new CommentBuilder();
            ci.setType(ChatInfo.MessageType.File);
            try {
                File resourceFile = new File(path);
                long fileSize = FileUtilsCompat.sizeOf(resourceFile);
                ci.setFileSize(fileSize);
            } catch (Throwable t) {
                Log.w(TAG, "", t);
            }
            ci.setFileExtension(FileNames.getExtension(path));
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            fileAllowedChecker.handleAction(ci,
                    new ToggleListener() {
                        @Override
                        public void onToggled(boolean result) {
                            Log.i(TAG, "createImageFile(), result={}", result);
                            if (result) {
                                // Run only when there is no content processor; with one,
                                // CreateImageFileCallback resumes with a copy of ci and the shared
                                // resp.
                                Runnable startUpload = () -> startUpload(requestId, folder, path, name, width, height, thumbPath, originalPath, suppressFeed, ci, callback, resp);
                                if (contentProcessor != null) {
                                    try {
                                        ChatInfo chatInfo = ci.copy();
                                        contentProcessor.dispatch(getCustomContentBinder(), ci,
                                                new CreateImageFileCallback(FileImportInteractorImpl.this, chatInfo, requestId, folder, path, name, width, height, thumbPath, originalPath, suppressFeed, callback, resp));
                                    } catch (Exception e) {
                                        Log.w(TAG, "", e);
                                    }
                                } else {
                                    startUpload.run();
                                }

                            } else {
                                if (callback != null) {
                                    callback.onError3(403, "file not allowed");
                                }
                            }
                        }

                        // The nested call with non-null ci goes straight to the request. Its
                        // response is kept for the synchronous return and given to a waiter under
                        // requestId.
                        private void startUpload(String requestId, Folder folder, String path, String name, long width, long height, String thumbPath, String originalPath, boolean suppressFeed, ChatInfo info, Callback<Document2> callback, AtomicReference<ApiResponse> resp) {
                            ApiResponse result = createImageFile2(requestId, folder, path, name, width, height, thumbPath, originalPath, suppressFeed, info, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        }
                    });
            // Non-null only when the check and the nested call finished before handleAction
            // returned.
            if (resp.get() == null) {
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }
        // Let the content processor supply custom info first.
        if (contentProcessor != null && info == null) {
            CommentBuilder wrapper = new CommentBuilder();
            wrapper.setType(ChatInfo.MessageType.File);
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            try {
                CommentBuilder chatInfo = wrapper.copy();
                contentProcessor.dispatch(getCustomContentBinder(), wrapper,
                        (str) -> {
                            Log.i("Geotagging", "createImageFile(), customInfo={}", str);
                            chatInfo.setCustomInfo(str);
                            chatInfo.setCustomInfoEnabled(true);
                            // The non-null copy makes this nested call send the request directly.
                            ApiResponse result = createImageFile2(requestId, folder, path, name, width, height, thumbPath, originalPath, suppressFeed, chatInfo, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        });
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            // Placeholder unless the processor answered synchronously.
            if (resp.get() == null) {
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }

        ApiRequest req1 = new ApiRequest("CREATE_FILE");
        // A given requestId is reused so that the request, the placeholder and a waiter share one
        // key; an empty one gets a fresh UUID.
        if(!TextUtils.isEmpty(requestId)){
            Log.d(TAG, "createImageFile: request id is existing.");
            req1.setRequestId(requestId);
        }else{
            req1.setRequestId(UUID.randomUUID().toString());
        }
        req1.setObjectId(binder.getObjectId());
        if (apiClient.isMember(binder.getObjectId())) {
            req1.setMember(true);
        }
        // Marked as an upload of type "image"; width and height are always sent.
        req1.setUploadRequest(true);
        req1.addArg("type", "image");
        req1.addArg("width", width);
        req1.addArg("height", height);
        req1.addArg("path", path);

        if (name != null)
            req1.addArg("name", name);
        else
            req1.addArg("name", "");

        if (!TextUtils.isEmpty(thumbPath)) {
            req1.addArg("thumbnail_path", thumbPath);
        }
        if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo())) {
            req1.addArg("custom_info", info.getCustomInfo());
        }

        if (folder != null)
            req1.setFolderId(folder.getId());

        // The original path is optional and sent only when non-empty.
        if (!TextUtils.isEmpty(originalPath)) {
            req1.addArg("original_path", originalPath);
        }
        req1.addBooleanArg("supress_feed", suppressFeed);

        Log.i(TAG, "createImageFile(), req={}", req1);

        ApiResponse resp = apiClient.startRequestAsync(req1, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                handleCreateFileResponse2(response, callback);
            }
        });

        // The caller gets the same response that fed the cache, so a file id already present is
        // seen by both.
        cacheFileIdFromResponse(req1, resp);

        return resp;
    }

    private void cacheFileIdFromResponse(ApiRequest request, ApiResponse resp) {
        // Reads "file_id" from the response that startRequestAsync returned. Without data, or with
        // an empty id, the upload manager is left unchanged.
        ResponseData rd = resp.getData();
        if (rd != null) {
            String id = rd.getString("file_id");
            Log.d(TAG, "getFileIdFromPendingResponse: id={}", id);
            if (!TextUtils.isEmpty(id)) {
                // Keyed by the request and the id; cancelUploadFile later removes the record
                // through the same id.
                FileUploadingMgr.INSTANCE.put(request, id);
            }
        }
    }

    @Override
    public ApiResponse createLocationFile2(String requestId, Folder folder, String path, String name, long width, long height, String thumbPath, Map<String, String> metaData, boolean suppressFeed, ChatInfo info, Callback<Document2> callback) {
        if (binder == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Ask whether the file is allowed before creating it.
        if (fileAllowedChecker != null && info == null) {
            CommentBuilder ci = new CommentBuilder();
            ci.setType(ChatInfo.MessageType.File);
            try {
                File locationFile = new File(path);
                long fileSize = FileUtilsCompat.sizeOf(locationFile);
                ci.setFileSize(fileSize);
            } catch (Throwable t) {
                Log.w(TAG, "", t);
            }
            // The check sees the type, the local file size when it can be measured, and the
            // extension of path.
            ci.setFileExtension(FileNames.getExtension(path));
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            fileAllowedChecker.handleAction(ci,
                    new ToggleListener() {
                        @Override
                        public void onToggled(boolean result) {
                            Log.i(TAG, "createLocationFile(), result={}", result);
                            if (result) {
                                // Run only when there is no content processor; with one,
                                // finishUpload resumes with a copy of ci.
                                Runnable startUpload = () -> startUpload(requestId, folder, path, name, width, height, thumbPath, metaData, suppressFeed, ci, callback, resp);
                                if (contentProcessor != null) {
                                    try {
                                        ChatInfo chatInfo = ci.copy();
                                        contentProcessor.dispatch(getCustomContentBinder(), ci,
                                                (str) -> finishUpload(chatInfo, requestId, folder, path, name, width, height, thumbPath, metaData, suppressFeed, callback, resp, str));
                                    } catch (Exception e) {
                                        Log.w(TAG, "", e);
                                    }
                                } else {
                                    startUpload.run();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError3(403, "file not allowed");
                                }
                            }
                        }

                        // The nested call gets a non-null ci and skips both gates. The result is
                        // kept in resp and handed to a waiter under requestId.
                        private void startUpload(String requestId, Folder folder, String path, String name, long width, long height, String thumbPath, Map metaData, boolean suppressFeed, ChatInfo info, Callback<Document2> callback, AtomicReference<ApiResponse> resp) {
                            ApiResponse result = createLocationFile2(requestId, folder, path, name, width, height, thumbPath, metaData, suppressFeed, info, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        }

                        // Writes the processor's text into the copy, which must be a
                        // CommentBuilder for the cast, then resumes the way startUpload does.
                        private void finishUpload(ChatInfo chatInfo, String requestId, Folder folder, String path, String name, long width, long height, String thumbPath, Map metaData, boolean suppressFeed, Callback<Document2> callback, AtomicReference<ApiResponse> resp, String customInfo) {
                            Log.i("Geotagging", "createLocationFile(), customInfo={}", customInfo);
                            CommentBuilder wrapper = (CommentBuilder) chatInfo;
                            wrapper.setCustomInfo(customInfo);
                            wrapper.setCustomInfoEnabled(true);
                            ApiResponse result = createLocationFile2(requestId, folder, path, name, width, height, thumbPath, metaData, suppressFeed, chatInfo, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        }
                    });
            // Real response only if the check and the nested call finished synchronously;
            // otherwise the placeholder.
            if (resp.get() == null) {
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }
        // Let the content processor supply custom info first.
        if (contentProcessor != null  && info == null) {
            CommentBuilder wrapper = new CommentBuilder();
            wrapper.setType(ChatInfo.MessageType.File);
            AtomicReference<ApiResponse> resp = new AtomicReference<>(null);
            try {
                CommentBuilder chatInfo = wrapper.copy();
                contentProcessor.dispatch(getCustomContentBinder(), wrapper,
                        (str) -> {
                            Log.i("Geotagging", "createLocationFile(), customInfo={}", str);
                            chatInfo.setCustomInfo(str);
                            chatInfo.setCustomInfoEnabled(true);
                            // The copy, now non-null, makes this nested call send the request
                            // directly.
                            ApiResponse result = createLocationFile2(requestId, folder, path, name, width, height, thumbPath, metaData, suppressFeed, chatInfo, callback);
                            resp.set(result);
                            DeferredFileUploading uploading = deferredRequests.remove(requestId);
                            if (uploading != null) {
                                uploading.respond(result);
                            }
                        });
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            // Placeholder unless the processor answered before dispatch returned.
            if (resp.get() == null) {
                return ApiResponse.fromRequestId(requestId);
            } else {
                return resp.get();
            }
        }

        ApiRequest req1 = new ApiRequest("CREATE_FILE");
        // A given requestId is reused so that the placeholder and a waiter match this request; an
        // empty one gets a fresh UUID.
        if(!TextUtils.isEmpty(requestId)){
            Log.d(TAG, "createLocationFile: request id is existing.");
            req1.setRequestId(requestId);
        }else{
            req1.setRequestId(UUID.randomUUID().toString());
        }
        req1.setObjectId(binder.getObjectId());
        if (apiClient.isMember(binder.getObjectId())) {
            req1.setMember(true);
        }
        // A geo-location file; width and height are always sent.
        req1.addArg("type", "geo_location");
        req1.addArg("path", path);
        if (name != null)
            req1.addArg("name", name);
        else
            req1.addArg("name",  "");
        req1.addArg("width", width);
        req1.addArg("height", height);

        if (!TextUtils.isEmpty(thumbPath)) {
            req1.addArg("thumbnail_path", thumbPath);
        }

        // Example: the map {"k": "v"} becomes tags [{"name": "k", "string_value": "v"}], in
        // key-set order. A JSONException ends the loop, but the tags built so far are still sent.
        // A null map sends no "tags", while an empty map sends an empty list.
        if(metaData != null){
            List<JSONObject> tags = new ArrayList<>();
            Set<String> keySet = metaData.keySet();
            try {
                for (String key: keySet) {
                    JSONObject tagObj = new JSONObject();
                    tagObj.put("name", key);
                    tagObj.put("string_value", metaData.get(key));
                    tags.add(tagObj);
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }
            req1.addArg("tags", tags);
        }

        if (folder != null)
            req1.setFolderId(folder.getId());

        if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo()))
            req1.addArg("custom_info", info.getCustomInfo());
        req1.addBooleanArg("supress_feed", suppressFeed);

        Log.i(TAG, "createLocationFile(), req={}", req1);

        ApiResponse resp = apiClient.startRequestAsync(req1, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                handleCreateFileResponse2(response, callback);
            }
        });

        // Records an immediate file id and then returns the same response to the caller.
        cacheFileIdFromResponse(req1, resp);
        return resp;
    }

    private void handleCreateFileResponse2(ApiResponse response, Callback<Document2> cb) {
        Log.d(TAG, "handleCreateFileResponse(), response={}", response);
        ApiResponse.ResponseStatus entityStatus = response.getStatus();
        ResponseData entityData = response.getData();
        if (entityStatus == ApiResponse.ResponseStatus.SUCCESS) {
            String fid = null;
            Document2 file = null;
            if (entityData != null) {
                // The id arrives in one of two shapes: a list under "file_id", whose first
                // element's "item_id" is used, or a plain string under "file_id". Example: a list
                // [{item_id "a"}, {item_id "b"}] yields "a", and the rest is ignored.
                List<ResponseData> fileRds = entityData.getDataList("file_id");
                if (fileRds == null || fileRds.isEmpty())
                    fid = entityData.getString("file_id");
                else {
                    ResponseData rd = fileRds.get(0);
                    if (rd != null) {
                        fid = rd.getString("item_id");
                    }
                }
                Log.d(TAG, "handleCreateFileResponse(), id={}", fid);

                // With no non-empty id, success is still reported, but with a null document.
                if (!TextUtils.isEmpty(fid)) {
                    file = new Document2();
                    file.setId(fid);
                    // The document carries only its id and the binder's object id.
                    file.setObjectId(binder.getObjectId());
                }
            }

            if (cb != null) {
                cb.onSuccess(file);
            }

        } else if (entityStatus == ApiResponse.ResponseStatus.ERROR) {
            // The server's error code and message are passed through unchanged.
            if (cb != null) {
                cb.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        } else if (entityStatus == ApiResponse.ResponseStatus.PENDING) {
            // A PENDING response with a non-empty "fd" forwards its message, but only to callbacks
            // that also implement MessageCallback. Any other status, or PENDING without "fd",
            // calls nothing.
            if (entityData != null && !TextUtils.isEmpty(entityData.getString("fd"))) {
                if (cb instanceof BinderService.MessageCallback) {
                    String msg = response.getMessage();
                    ((BinderService.MessageCallback) cb).onMessage(msg);
                }
            }
        }
    }

    /**
     * Writes customInfo into chatInfo and enables it, then resumes creation. The cast throws
     * ClassCastException unless chatInfo is a CommentBuilder.
     */
    static void dispatchCreateWebFile(FileImportInteractorImpl interactor, ChatInfo chatInfo, Folder folder, String path, String name, int width, int height, String extra, boolean suppressFeed, int revisionId, Callback callback, String customInfo) {
        Log.i("Geotagging", "createWebFile(), customInfo={}", customInfo);
        CommentBuilder wrapper = (CommentBuilder) chatInfo;
        wrapper.setCustomInfo(customInfo);
        wrapper.setCustomInfoEnabled(true);
        // chatInfo is non-null, so this second call skips both gates and sends the
        // request. Passing null here would run dispatch again without end.
        interactor.createWebNote2(folder, path, name, width, height, extra, suppressFeed, chatInfo, revisionId, callback);
    }

    /**
     * Same steps for path uploads. The resumed call's response is also stored in resp for a
     * synchronous return and given to a waiter under requestId, which removes that waiter.
     */
    static void dispatchUploadResourceFile(FileImportInteractorImpl interactor, ChatInfo chatInfo, String requestId, Folder folder, String path, String name, boolean suppressFeed, Callback callback, AtomicReference resp, String customInfo) {
        Log.i("Geotagging", "uploadResourceFile(), customInfo={}", customInfo);
        CommentBuilder wrapper = (CommentBuilder) chatInfo;
        wrapper.setCustomInfo(customInfo);
        wrapper.setCustomInfoEnabled(true);
        ApiResponse result = interactor.uploadResourceFile2(requestId, folder, path, name, suppressFeed, chatInfo, callback);
        resp.set(result);
        DeferredFileUploading uploading = interactor.deferredRequests.remove(requestId);
        if (uploading != null) {
            uploading.respond(result);
        }
    }

    /**
     * URI upload version: fills and enables the custom info, resumes with the non-null chatInfo,
     * then stores the response and answers any waiter under requestId.
     */
    static void dispatchUploadUri(FileImportInteractorImpl interactor, ChatInfo chatInfo, String requestId, Folder folder, Uri uri, String name, boolean suppressFeed, Callback callback, AtomicReference resp, String customInfo) {
        Log.i("Geotagging", "uploadResourceFile(), customInfo={}", customInfo);
        CommentBuilder wrapper = (CommentBuilder) chatInfo;
        wrapper.setCustomInfo(customInfo);
        wrapper.setCustomInfoEnabled(true);
        ApiResponse result = interactor.uploadResourceFileFromUri(requestId, folder, uri, name, suppressFeed, chatInfo, callback);
        resp.set(result);
        DeferredFileUploading uploading = interactor.deferredRequests.remove(requestId);
        if (uploading != null) {
            uploading.respond(result);
        }
    }

    /**
     * URL file version: the resumed call sends at once, and its response goes to resp and to any
     * waiter under requestId.
     */
    static void dispatchCreateUrlFile(FileImportInteractorImpl interactor, ChatInfo chatInfo, String requestId, Folder folder, String url, String name, boolean suppressFeed, Callback callback, AtomicReference resp, String customInfo) {
        Log.i("Geotagging", "createUrlFile(), customInfo={}", customInfo);
        CommentBuilder wrapper = (CommentBuilder) chatInfo;
        wrapper.setCustomInfo(customInfo);
        wrapper.setCustomInfoEnabled(true);
        ApiResponse result = interactor.createUrlFile2(requestId, folder, url, name, suppressFeed, chatInfo, callback);
        resp.set(result);
        DeferredFileUploading uploading = interactor.deferredRequests.remove(requestId);
        if (uploading != null) {
            uploading.respond(result);
        }
    }

    /**
     * Clip version: fills the custom info and resumes. There is no response to store, so no waiter
     * is answered here.
     */
    static void onCreateClipFileResult(FileImportInteractorImpl interactor, ChatInfo chatInfo, Folder folder, String url, String name, long width, long height, String bgImgUrl, String thumbnailUrl, long mediaLengthSec, boolean suppressFeed, Callback callback, String customInfo) {
        Log.i("Geotagging", "createClipFile(), customInfo={}", customInfo);
        CommentBuilder wrapper = (CommentBuilder) chatInfo;
        wrapper.setCustomInfo(customInfo);
        wrapper.setCustomInfoEnabled(true);
        interactor.createClipFile2(folder, url, name, width, height, bgImgUrl, thumbnailUrl, mediaLengthSec, suppressFeed, chatInfo, callback);
    }

    /**
     * Image version: fills the custom info, resumes with the non-null chatInfo, keeps the response
     * in resp and answers a waiter under requestId.
     */
    static void continueCreateImageFile2(FileImportInteractorImpl interactor, ChatInfo chatInfo, String requestId, Folder folder, String path, String name, long width, long height, String thumbPath, String originalPath, boolean suppressFeed, Callback callback, AtomicReference resp, String customInfo) {
        Log.i("Geotagging", "createImageFile(), customInfo={}", customInfo);
        CommentBuilder wrapper = (CommentBuilder) chatInfo;
        wrapper.setCustomInfo(customInfo);
        wrapper.setCustomInfoEnabled(true);
        ApiResponse result = interactor.createImageFile2(requestId, folder, path, name, width, height, thumbPath, originalPath, suppressFeed, chatInfo, callback);
        resp.set(result);
        DeferredFileUploading uploading = interactor.deferredRequests.remove(requestId);
        if (uploading != null) {
            uploading.respond(result);
        }
    }
}
