/*
 * Runs file, folder and signature operations for one binder as asynchronous server requests, and
 * turns the replies into entity objects for callbacks and listeners. Most one-shot operations
 * build an ApiRequest with a random UUID as its request id, send it through startRequestAsync, and
 * inspect the reply status in a single handler to pick the success or error path. The three
 * subscribe methods register a handler under a fresh id with fetchData and then send a subscribing
 * list request. The first reply fills a cache and answers the caller, and later replies become
 * add, update and delete notifications. Copying files can first route each file through an
 * ActionDispatcher and only send the copy request once every per-file result has come back.
 * initialize must run before the request methods, and clearState ends the subscriptions and drops
 * the listeners.
 */
package com.belrazo.binder.model.interactor;

import org.greenrobot.eventbus.EventBus;
import android.text.TextUtils;

import chat.ChatInfo;
import chat.CommentBuilder;
import app.chat.settings.ActionDispatcher;
import app.payload.TaggedPayload;
import app.upload.FileUploadingMgr;
import app.util.CollectionUtils;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One instance serves one binder at a time: initialize stores the binder and listeners, the
 * subscribe methods start live lists, and clearState ends them, while the one-shot methods can be
 * called in any order after initialize.
 */
public class BinderFileFolderInteractor implements BinderContentInteractor2
{
    private static final String TAG = "BinderFileFolderInteractorImpl";

    /**
     * Set only by initialize; apart from createFile, the methods dereference it without a null
     * check, so a call made before initialize throws a NullPointerException.
     */
    private BinderEntity binder;
    /**
     * Taken from SdkManager when the instance is constructed, so a later change in what getSdk
     * returns does not affect this instance.
     */
    private BinderService requestManager = SdkManager.getSdk();
    /**
     * The folder given to the last subscribeFiles call, null for the binder root. It decides when
     * fileCache is reset and which new files are cached, and deleteFolder sends it as the request
     * item id.
     */
    private Folder currentFolder;
    /**
     * Decides whether the folder of type 20 is reported in folder lists; handleFoldersUpdate and
     * handleFoldersResponse record that folder in transactionsFolder whether or not it is shown.
     */
    private boolean showAttachments;
    /**
     * Each id is non-null only while its subscription is active; it doubles as the request id of
     * the subscribing request, and the matching unsubscribe method hands it to setSessionToken and
     * then clears it.
     */
    private String fileSubscriptionId, folderSubscriptionId, signatureSubscriptionId;
    /**
     * Maps file id to the Document2 shared with listeners for the current folder. The first list
     * reply and qualifying ADD events fill it, and UPDATE, DELETE and page events are reported
     * only for ids found here.
     */
    private Map<String, Document2> fileCache = new HashMap<>();
    /**
     * Maps signature id to SignatureFile; filled by signature list replies and ADD events, and
     * only cached ids are reported for UPDATE and DELETE.
     */
    private Map<String, SignatureFile> signatureCache = new HashMap<>();
    /**
     * Last folder of type 20 seen in a folder reply, kept even when showAttachments hides it from
     * the lists; clearState resets it to null.
     */
    private Folder transactionsFolder;
    /**
     * When set, copyFiles first dispatches one chat item per file through it before sending the
     * copy request; when null, the copy request is sent straight away.
     */
    private ActionDispatcher copier;
    /**
     * Receives file, page and folder change notifications from the subscriptions; when it is null
     * those notifications are dropped.
     */
    private BinderFilesListener fileListener;
    private SignatureFilesListener signatureListener;

    /**
     * Static entry point that lets code outside this class feed a finished per-file dispatch back
     * into the private onFileCopied, passing every argument through unchanged.
     */
    public static void collectCopiedFile(BinderFileFolderInteractor interactor, ChatInfo chatInfo, List copiedFiles, int fileSize, List<Document2> files, String destBinderId, Folder destFolder, List<String> fileNames, boolean isEmail, boolean sendMsg, Callback<List<Document2>> callback, String customInfo) {
        interactor.onFileCopied(chatInfo, copiedFiles, fileSize, files, destBinderId, destFolder, fileNames, isEmail, sendMsg, callback, customInfo);
    }

    /**
     * Same as initialize with showTransactions set to true, so the type 20 folder is included in
     * folder lists.
     */
    @Override
    public void initializeWithDefaults(BinderEntity binder, BinderFilesListener fileListener, SignatureFilesListener signatureFilesListener) {
        this.initialize(binder, true, fileListener, signatureFilesListener);
    }

    /**
     * Only stores its arguments; no request is sent and no subscription starts until a subscribe
     * method is called. Calling it again replaces the binder and listeners but leaves the caches
     * and subscriptions as they are.
     */
    @Override
    public void initialize(BinderEntity binder, boolean showTransactions, BinderFilesListener listener, SignatureFilesListener signatureFilesListener) {
        Log.d(TAG, "init: showAttachments={}", showTransactions);
        this.binder = binder;
        this.showAttachments = showTransactions;
        this.fileListener = listener;
        this.signatureListener = signatureFilesListener;
    }

    public Folder getTransactionsFolder() {
        return this.transactionsFolder;
    }

    @Override
    public void setCopier(ActionDispatcher copier) {
        this.copier = copier;
    }

    /**
     * The subscriptions are ended first, using the stored ids, and the listeners are nulled
     * afterwards, so any update that still arrives reaches a handler that finds no listener.
     * binder, currentFolder and both caches keep their values.
     */
    @Override
    public void clearState() {
        this.unsubscribeFolders();
        this.unsubscribeFiles();
        this.unsubscribeSignatureFiles();
        this.fileListener = null;
        this.signatureListener = null;
        this.transactionsFolder = null;
        this.copier = null;
    }

    /**
     * Builds one new file from existing pages. An empty or null page list, or a missing binder,
     * only logs a warning and returns without calling the callback, so callers cannot count on a
     * reply in those cases.
     */
    @Override
    public void createFile(List<Page> pages, String fileName, Folder folder, final Callback<Void> callback) {
        if (pages != null && !pages.isEmpty()) {
            if (this.binder == null) {
                Log.w(TAG, "createFile(), no binder object!");
            } else {
                ApiRequest req = new ApiRequest("BOARD_CREATE_FILE_WITH_PAGES");
                String correlation_id = UUID.randomUUID().toString();
                req.setRequestId(correlation_id);
                req.setObjectId(this.binder.getObjectId());
                // An empty or null name leaves out dest_file_name, and a null folder leaves out
                // dest_folder, so the server applies its own choices for whichever is missing.
                if (!TextUtils.isEmpty(fileName)) {
                    req.addDataItem("dest_file_name", fileName);
                }

                if (folder != null) {
                    req.addDataItem("dest_folder", folder);
                }

                // The initial capacity of 5 is only a sizing hint; the list grows to hold one id
                // per page, in the order of the input list.
                List<String> pageIds = new ArrayList(5);

                Page ep;
                // The loop body casts the next element and the update clause then adds its id, so
                // every page contributes exactly one id and a null page would throw here.
                for (Iterator it = pages.iterator(); it.hasNext(); pageIds.add(ep.getId())) {
                    ep = (Page) it.next();
                }

                req.addDataItem("pages", pageIds);
                Log.i(TAG, "createFile(), req={}", req);
                // The handler's one method gets every reply, success or not, and the status check
                // decides which path runs; on success the callback gets null because no new file
                // object is built.
                this.requestManager.startRequestAsync(req, new BinderService.RequestCallback() {
                    @Override
                    public void onError(ApiResponse response, String error) {
                        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        } else {
                            Log.e(BinderFileFolderInteractor.TAG, "createFile(), errorCode={}, message={}", response.getErrorCode(), response.getErrorMessage());
                            if (callback != null) {
                                callback.onError3(response.getErrorCode(), response.getErrorMessage());
                            }
                        }

                    }
                });
            }
        } else {
            Log.w(TAG, "createFile(), <pages> cannot be empty!");
        }
    }

    /**
     * Copies into another binder with no renaming and no custom info, passing isEmail as true and
     * sendMsg as false, so the server request asks for the feed to be suppressed.
     */
    @Override
    public void copyFilesToBinder(List<Document2> files, UserBinder binder, Folder destFolder, Callback<List<Document2>> callback) {
        this.copyFiles(files, binder.getBoardId(), destFolder, null, true, false, null, callback);
    }

    /**
     * Runs in two phases. With a copier set and no customInfo, each file is first dispatched as a
     * chat item, and onFileCopied calls this method again with the collected items once all have
     * returned. With no copier, or on that second call, the BOARD_COPY_FILE request is sent. An
     * empty file list or an empty destination id only logs a warning and never calls the callback.
     */
    @Override
    public void copyFiles(List<Document2> files, final String destBinderId, Folder destFolder, List<String> fileNames, final boolean isEmail, final boolean sendMsg, List<ChatInfo> customInfo, final Callback<List<Document2>> callback) {
        if (CollectionUtils.isEmpty(files)) {
            Log.w(TAG, "copyFiles(), <files> cannot be empty!");
        } else if (TextUtils.isEmpty(destBinderId)) {
            Log.w(TAG, "copyFiles: destBinderId cannot be empty!");
        } else {
            final int fileSize = files.size();
            // On the re-entry from onFileCopied, customInfo is the collected list and so is not
            // null, which sends control to the request branch instead of dispatching again.
            if (this.copier != null && customInfo == null) {
                final List<ChatInfo> copiedList = new ArrayList(fileSize);

                for (int i = 0; i < fileSize; ++i) {
                    ActionCallback actionCallback = null;
                    // Each file gets its own builder, set up as a file message carrying that
                    // file's current custom info.
                    CommentBuilder builder = new CommentBuilder();
                    builder.setType(ChatInfo.MessageType.File);
                    builder.setCustomInfo(files.get(i).getCustomInfo());

                    try {
                        // The builder itself goes to the dispatcher while this copy, taken before
                        // dispatch, goes into ActionCallback together with the shared copiedList
                        // and all the copy arguments needed to resume copyFiles later.
                        CommentBuilder snapshot = builder.copy();
                        actionCallback = new ActionCallback(this, snapshot, copiedList, fileSize, files, destBinderId, destFolder, fileNames, isEmail, sendMsg, callback);
                        this.copier.dispatch(this.resolveBinderForChat(destBinderId), builder, actionCallback);
                    } catch (Exception ex) {
                        Log.w(TAG, "", ex);
                    }
                }
            } else {
                // Null entries are skipped here, so the server receives only the ids of non-null
                // files, in input order.
                List<String> fids = new ArrayList();
                Iterator it = files.iterator();

                while (it.hasNext()) {
                    Document2 file = (Document2) it.next();
                    if (file != null) {
                        fids.add(file.getId());
                    }
                }

                // A separate interactor loads the source binder's account for the length of the
                // request; the response handler below clears its listeners whether the copy
                // succeeded or failed.
                final BinderInteractor interactor = new BinderInteractor2();
                interactor.loadAccount(this.binder.getObjectId(), null);
                ApiRequest req = new ApiRequest("BOARD_COPY_FILE");
                String correlation_id = UUID.randomUUID().toString();
                req.setRequestId(correlation_id);
                req.setObjectId(this.binder.getObjectId());
                if (destFolder != null) {
                    req.addDataItem("to_folder_id", destFolder.getId());
                }

                req.addDataItem("to_board_id", destBinderId);
                // The server's feed flag is the inverse of sendMsg, so sendMsg=false gives
                // supress_feed=true, while isEmail is passed through unchanged as
                // enable_supress_feed_new.
                req.addParam("supress_feed", !sendMsg);
                req.addParam("enable_supress_feed_new", isEmail);
                req.addDataItem("files", fids);
                if (!CollectionUtils.isEmpty(fileNames)) {
                    req.addDataItem("file_names", fileNames);
                }

                // The copy always takes annotations along and never takes comments; neither is
                // controlled by a parameter.
                req.addDataItem("copy_annotations", Boolean.valueOf(true));
                req.addDataItem("copy_comments", Boolean.valueOf(false));
                // The array follows the order of customInfo. On the re-entry path that is
                // copiedList, which is in the order the dispatch results arrived rather than
                // necessarily the input file order.
                if (customInfo != null && !customInfo.isEmpty()) {
                    String[] ar_customInfo = new String[customInfo.size()];

                    for (int i = 0; i < ar_customInfo.length; ++i) {
                        ar_customInfo[i] = customInfo.get(i).getCustomInfo();
                    }

                    req.addDataItem("custom_info", ar_customInfo);
                }

                Log.i(TAG, "copyFiles(), req={}", req);
                this.requestManager.startRequestAsync(req, new BinderService.RequestCallback() {
                    @Override
                    public void onError(ApiResponse response, String error) {
                        // On success each child of files becomes a new Document2 that has only its
                        // id and the destination binder id as object id; a reply without data or
                        // files yields an empty list, never null.
                        List copied;
                        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                            copied = new ArrayList();
                            ResponseData responseData = response.getData();
                            if (responseData != null) {
                                List<ResponseData> fileList = responseData.getChildren("files");
                                if (fileList != null) {
                                    Iterator it = fileList.iterator();

                                    while (it.hasNext()) {
                                        ResponseData data = (ResponseData) it.next();
                                        String id = data.getString("id");
                                        Document2 file = new Document2();
                                        file.setId(id);
                                        file.setObjectId(destBinderId);
                                        copied.add(file);
                                    }
                                }
                            }

                            if (callback != null) {
                                callback.onSuccess(copied);
                            }
                        } else if (callback != null) {
                            callback.onError3(response.getErrorCode(), response.getErrorMessage());
                        }

                        // Runs after the callback on both the success and error paths, so the
                        // helper interactor stops listening once this reply has been handled.
                        interactor.clearListeners();
                    }
                });
            }

        }
    }

    /**
     * Turns one push from the file subscription into listener calls. Entries are sorted by
     * operation into file and page lists that are created lazily, and nothing is reported for a
     * null response, a failed status or a missing listener.
     */
    private void handleFilesUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                ResponseData responseData = response.getData();
                List<ResponseData> files;
                List<Document2> files4Add = null;
                List<Document2> files4Update = null;
                List<Document2> files4Delete = null;
                List<Page> pages4Add = null;
                List<Page> pages4Update = null;
                List<Page> pages4Delete = null;
                if (responseData != null && (files = responseData.getChildren("files")) != null) {
                    for (ResponseData data : files) {
                        String id = data.getString("id");
                        String operation = data.getString("operation");
                        Document2 file;
                        // An id already in the cache reuses the cached object. A new one is cached
                        // only when it lies in the current folder, but it is reported as added
                        // either way.
                        if ("ADD".equals(operation)) {
                            file = this.fileCache.get(id);
                            if (file == null) {
                                file = new Document2();
                                file.setId(id);
                                file.setObjectId(this.binder.getObjectId());
                                // Example: while subscribed to folder A, an ADD for a file outside
                                // A is still passed to onFilesAdded, but a later UPDATE for that
                                // id finds no cache entry and is ignored.
                                if (file.isInFolder(this.currentFolder)) {
                                    this.fileCache.put(id, file);
                                }
                            }

                            if (files4Add == null) {
                                files4Add = new ArrayList();
                            }

                            files4Add.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            // Only cached files are reported as updated, and the cached object is
                            // changed in place, so listeners holding it see the new status and
                            // progress.
                            file = this.fileCache.get(id);
                            if (file != null) {
                                if (files4Update == null) {
                                    files4Update = new ArrayList();
                                }

                                files4Update.add(file);
                                ResponseData event = data.getChild("event");
                                // Only FILE_UPLOAD events change the file. Each known
                                // upload_status sets its own status value: UPLOADING also copies
                                // the reported progress, DONE also sets progress to 100, and any
                                // other status leaves the file unchanged.
                                if (event != null && "FILE_UPLOAD".equals(event.getString("name"))) {
                                    String status = event.getString("upload_status");
                                    float progress;
                                    if ("UPLOADING".equals(status)) {
                                        // The event number is narrowed to float before it is
                                        // stored as progress.
                                        progress = (float) event.getNumber("progress");
                                        file.setStatus(10);
                                        file.setProgress(progress);
                                    } else if ("DONE".equals(status)) {
                                        file.setStatus(30);
                                        file.setProgress(100.0F);
                                    } else if ("ERROR".equals(status)) {
                                        file.setStatus(40);
                                    } else if ("CONVERT_INVALID_PASSWORD".equals(status)) {
                                        file.setStatus(80);
                                    }
                                }
                            }
                        } else if ("DELETE".equals(operation)) {
                            // A deleted file is reported only if cached, and its cache entry is
                            // not removed here.
                            file = this.fileCache.get(id);
                            if (file != null) {
                                if (files4Delete == null) {
                                    files4Delete = new ArrayList();
                                }

                                files4Delete.add(file);
                            }
                        } else {
                            Page page;
                            String pageId;
                            // Page events are keyed by the parent file id plus page_id. They are
                            // reported only when the parent file is cached, and each one produces
                            // a new Page rather than a cached one.
                            if ("PAGE_CREATE".equals(operation)) {
                                file = this.fileCache.get(id);
                                if (file != null) {
                                    if (pages4Add == null) {
                                        pages4Add = new ArrayList();
                                    }

                                    pageId = data.getString("page_id");
                                    page = new Page();
                                    page.setId(pageId);
                                    page.setObjectId(this.binder.getObjectId());
                                    pages4Add.add(page);
                                }
                            } else if ("PAGE_UPDATE".equals(operation)) {
                                file = this.fileCache.get(id);
                                if (file != null) {
                                    if (pages4Update == null) {
                                        pages4Update = new ArrayList();
                                    }

                                    pageId = data.getString("page_id");
                                    page = new Page();
                                    page.setId(pageId);
                                    page.setObjectId(this.binder.getObjectId());
                                    pages4Update.add(page);
                                }
                            } else if ("PAGE_DELETE".equals(operation)) {
                                file = this.fileCache.get(id);
                                if (file != null) {
                                    if (pages4Delete == null) {
                                        pages4Delete = new ArrayList();
                                    }

                                    pageId = data.getString("page_id");
                                    page = new Page();
                                    page.setId(pageId);
                                    page.setObjectId(this.binder.getObjectId());
                                    pages4Delete.add(page);
                                }
                            }
                        }
                    }
                }

                // Listener calls run in a fixed order: file order, page order, added, updated and
                // deleted files, then added, updated and deleted pages, with empty groups skipped.
                // Order changes carry no data, and onFileOrderUpdated always receives null.
                if (this.fileListener != null) {
                    if (responseData != null && responseData.hasKey("file_order_update")) {
                        this.fileListener.onFileOrderUpdated(null);
                    }

                    if (responseData != null && responseData.hasKey("page_order_update")) {
                        this.fileListener.onPageOrderUpdated();
                    }

                    if (files4Add != null && !files4Add.isEmpty()) {
                        this.fileListener.onFilesAdded(files4Add);
                    }

                    if (files4Update != null && !files4Update.isEmpty()) {
                        this.fileListener.onFilesUpdated(files4Update);
                    }

                    if (files4Delete != null && !files4Delete.isEmpty()) {
                        this.fileListener.onFilesDeleted(files4Delete);
                    }

                    if (pages4Add != null && !pages4Add.isEmpty()) {
                        this.fileListener.onPagesAdded(pages4Add);
                    }

                    if (pages4Update != null && !pages4Update.isEmpty()) {
                        this.fileListener.onPagesUpdated(pages4Update);
                    }

                    if (pages4Delete != null && !pages4Delete.isEmpty()) {
                        this.fileListener.onPagesDeleted(pages4Delete);
                    }
                }
            }

        }
    }

    /**
     * Handles the first reply of the file subscription. The data field is read as a plain array of
     * file ids, each id becomes a Document2 of this binder, and each goes into fileCache and the
     * list passed to the callback.
     */
    private void handleFilesResponse(ApiResponse response, Callback<List<Document2>> callback) {
        if (response == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<Document2> files = new ArrayList();
                String[] ids = response.getStringArray("data");
                if (ids != null) {
                    String[] idArray = ids;
                    int count = ids.length;

                    for (int index = 0; index < count; ++index) {
                        String id = idArray[index];
                        Document2 file = new Document2();
                        file.setId(id);
                        file.setObjectId(this.binder.getObjectId());
                        files.add(file);
                        // An id already cached is overwritten with the new object, so earlier
                        // objects for that id are no longer the ones updated by later events.
                        this.fileCache.put(id, file);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(files);
                }
            } else if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * Does nothing when no file subscription is active; otherwise the stored id goes to
     * setSessionToken and the field is cleared so a second call is a no-op.
     */
    private void unsubscribeFiles() {
        if (!TextUtils.isEmpty(this.fileSubscriptionId)) {
            this.requestManager.setSessionToken(this.fileSubscriptionId);
            this.fileSubscriptionId = null;
        }

    }

    /**
     * Starts a live file list for one folder, or for the root when folder is null, replacing any
     * earlier file subscription of this instance. The callback gets the first list through
     * handleFilesResponse, and later changes go to fileListener.
     */
    @Override
    public void subscribeFiles(Folder folder, final Callback<List<Document2>> callback) {
        // The first test alone decides most cases: the cache is cleared whenever a different
        // Folder object is passed. Example: passing the same object twice keeps the cache, while a
        // new Folder object for the same folder clears it.
        if (folder != this.currentFolder || folder != null && !folder.equals(this.currentFolder)) {
            this.fileCache.clear();
        }

        this.currentFolder = folder;
        // The old subscription must be ended before the id field is replaced below, because
        // unsubscribeFiles reads that field to find what to end.
        this.unsubscribeFiles();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        this.fileSubscriptionId = UUID.randomUUID().toString();
        // The callback is registered under the id before setLoginRequest sends the request, so the
        // first reply already finds it. onRequestFailed goes to handleFilesResponse, which fills
        // the cache and answers the caller. onResponse goes to handleFilesUpdate, which only
        // notifies fileListener.
        this.requestManager.fetchData(this.fileSubscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse response, String action) {
                BinderFileFolderInteractor.this.handleFilesUpdate(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response, String action) {
                BinderFileFolderInteractor.this.handleFilesResponse(response, callback);
            }
        });
        // The request reuses the subscription id, so replies are routed to the handler registered
        // above with fetchData.
        request.setRequestId(this.fileSubscriptionId);
        if (folder != null) {
            request.setItemId(folder.getId());
        }

        request.setObjectId(this.binder.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "files");
        Log.i(TAG, "subscribeSubFiles(), req={}", request);
        this.requestManager.setLoginRequest(request);
    }

    /**
     * Deletes the given files in one request. An empty or null list only logs a warning and never
     * calls the callback. On success the callback runs first, and then an EventBus event carrying
     * the deleted files' sequence numbers is posted.
     */
    @Override
    public void deleteFiles(List<Document2> files, final Callback<Void> callback) {
        if (files != null && !files.isEmpty()) {
            ApiRequest req = new ApiRequest("DELETE_FILE");
            String correlation_id = UUID.randomUUID().toString();
            req.setRequestId(correlation_id);
            req.setObjectId(this.binder.getObjectId());
            // The request is marked as a member request only when the request manager reports the
            // current user as a member of this binder.
            if (this.requestManager.isMember(this.binder.getObjectId())) {
                req.setMemberRequest(true);
            }

            List<String> fids = new ArrayList();
            final List<Long> tagged = new ArrayList();

            Document2 file;
            // The body adds each file's id, and the update clause then adds its sequence, so fids
            // and tagged stay index-aligned, one entry per file.
            for (Iterator it = files.iterator(); it.hasNext(); tagged.add(file.getSequence())) {
                file = (Document2) it.next();
                fids.add(file.getId());
            }

            req.addDataItem("files", fids);
            Log.i(TAG, "deleteFiles(), req={}", req);
            this.requestManager.startRequestAsync(req, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }

                        // The payload is built from the binder id, the fixed code 508 and the
                        // sequence list captured when the request was built, and it is posted only
                        // on success.
                        TaggedPayload payload = TaggedPayload.ofExtra(BinderFileFolderInteractor.this.binder.getObjectId(), 508, tagged);
                        EventBus.getDefault().post(payload);
                    } else if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        } else {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
        }
    }

    /**
     * Moves files to another folder, another binder, or both. An empty list only logs a warning
     * and never calls the callback.
     */
    @Override
    public void moveFiles(List<Document2> files, UserBinder destBinder, Folder destFolder, List<String> fileNames, final Callback<Void> callback) {
        if (files.isEmpty()) {
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
        } else {
            ApiRequest req = new ApiRequest("BOARD_MOVE_FILE");
            String correlation_id = UUID.randomUUID().toString();
            req.setRequestId(correlation_id);
            req.setObjectId(this.binder.getObjectId());
            if (destFolder != null) {
                req.addDataItem("to_folder_id", destFolder.getId());
            }

            // With no destination binder the move stays inside the current binder, so a
            // folder-only move passes null here.
            if (destBinder != null) {
                req.addDataItem("to_board_id", destBinder.getBoardId());
            } else {
                req.addDataItem("to_board_id", this.binder.getObjectId());
            }

            List<String> fids = new ArrayList();

            Document2 file;
            for (Iterator it = files.iterator(); it.hasNext(); fids.add(file.getId())) {
                file = (Document2) it.next();
            }

            req.addDataItem("files", fids);
            // File names are sent only when the list has entries; the server is left to pair them
            // with the files.
            if (!CollectionUtils.isEmpty(fileNames)) {
                req.addDataItem("file_names", fileNames);
            }

            Log.i(TAG, "moveFiles(), req={}", req);
            this.requestManager.startRequestAsync(req, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Fills the caller's list in place from a folder list reply. Nothing is added on failure, and
     * a folder of type 20 is added only when it is not empty.
     */
    private void parseSubFolders(List<Folder> folders, ApiResponse response, String action) {
        if (response.isSuccessful()) {
            String[] ids = response.getStringArray("data");
            if (ids != null) {
                String[] idArray = ids;
                int count = ids.length;

                for (int index = 0; index < count; ++index) {
                    String id = idArray[index];
                    Folder folder = new Folder();
                    folder.setId(id);
                    folder.setObjectId(this.binder.getObjectId());
                    if (folder.getFolderType() != 20 || !folder.isEmpty()) {
                        folders.add(folder);
                    }
                }
            }
        }

    }

    /**
     * Returns the list at once, before the request completes; it is empty at return and receives
     * the folders only when the reply is handled. Callers have to read it after that point.
     */
    public List<Folder> retrieveSubFolders(Folder folder) {
        final List<Folder> folders = new ArrayList();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        String correlation_id = UUID.randomUUID().toString();
        request.setRequestId(correlation_id);
        if (folder != null) {
            request.setItemId(folder.getId());
        }

        request.setObjectId(this.binder.getObjectId());
        request.addDataItem("property", "folders");
        Log.d(TAG, "retrieveSubFolders(), req={}", request);
        this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                BinderFileFolderInteractor.this.parseSubFolders(folders, response, error);
            }
        });
        return folders;
    }

    /**
     * Creates a folder under parentFolder, or at the root when parentFolder is null. An empty name
     * throws before any request is sent.
     */
    @Override
    public void createFolder(String folderName, Folder parentFolder, final Callback<Folder> callback) {
        if (TextUtils.isEmpty(folderName)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        } else {
            ApiRequest request = new ApiRequest("CREATE_FOLDER");
            String correlation_id = UUID.randomUUID().toString();
            request.setRequestId(correlation_id);
            request.setObjectId(this.binder.getObjectId());
            request.addDataItem("name", folderName);
            if (parentFolder != null) {
                request.setItemId(parentFolder.getId());
            }

            this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        // A success reply without data still calls onSuccess, but with a null
                        // folder, so the callback must accept null.
                        Folder folder = null;
                        ResponseData data = response.getData();
                        if (data != null) {
                            String folderId = data.getString("folder_id");
                            folder = new Folder();
                            folder.setId(folderId);
                            folder.setObjectId(BinderFileFolderInteractor.this.binder.getObjectId());
                        }

                        if (callback != null) {
                            callback.onSuccess(folder);
                        }
                    } else if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Deletes one folder. A null folder throws before any request is sent.
     */
    @Override
    public void deleteFolder(Folder folder, boolean permanently, final Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        } else {
            ApiRequest request = new ApiRequest("DELETE_FOLDER");
            String correlation_id = UUID.randomUUID().toString();
            request.setRequestId(correlation_id);
            // The request's item id is the subscribed currentFolder, not the folder being deleted;
            // that folder's id goes in folder_id, so both values come from different places.
            if (this.currentFolder != null) {
                request.setItemId(this.currentFolder.getId());
            }

            request.setObjectId(this.binder.getObjectId());
            request.addDataItem("folder_id", folder.getId());
            // The permanently flag is sent as the server's recursively option.
            request.addDataItem("recursively", permanently);
            this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Asks the server whether a file with this name exists in parentFolder, or in the root when it
     * is null. An empty name sends no request and reports error 404 straight away.
     */
    @Override
    public void checkFileExists(String fileName, Folder parentFolder, final Callback<Boolean> callback) {
        if (TextUtils.isEmpty(fileName)) {
            if (callback != null) {
                callback.onError3(404, "File Not Found");
            }

        } else {
            ApiRequest request = new ApiRequest("IS_FILE_EXIST");
            String correlation_id = UUID.randomUUID().toString();
            request.setRequestId(correlation_id);
            request.setObjectId(this.binder.getObjectId());
            if (parentFolder != null) {
                request.addDataItem("parent_folder_id", parentFolder.getId());
            }

            request.addDataItem("name", fileName);
            Log.i(TAG, "checkFileExists(), req={}", request);
            this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        ResponseData data = response.getData();
                        if (callback != null) {
                            // A success reply without data is reported as false rather than as an
                            // error.
                            callback.onSuccess(data != null ? Boolean.valueOf(data.getBoolean("is_exist")) : false);
                        }
                    } else {
                        Log.e(BinderFileFolderInteractor.TAG, "checkFileExists(), errorCode={}, message={}", response.getErrorCode(), response.getErrorMessage());
                        if (callback != null) {
                            callback.onError3(response.getErrorCode(), response.getErrorMessage());
                        }
                    }

                }
            });
        }
    }

    /**
     * Does nothing when no folder subscription is active; otherwise the stored id goes to
     * setSessionToken and is cleared.
     */
    private void unsubscribeFolders() {
        if (!TextUtils.isEmpty(this.folderSubscriptionId)) {
            this.requestManager.setSessionToken(this.folderSubscriptionId);
            this.folderSubscriptionId = null;
        }

    }

    /**
     * Starts a live sub-folder list under folder, or under the root when folder is null, replacing
     * the previous folder subscription; there is no folder cache, so nothing is cleared first. The
     * first reply goes to the callback, and later changes go to fileListener.
     */
    @Override
    public void subscribeFolders(Folder folder, final Callback<List<Folder>> callback) {
        this.unsubscribeFolders();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        this.folderSubscriptionId = UUID.randomUUID().toString();
        this.requestManager.fetchData(this.folderSubscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse response, String action) {
                BinderFileFolderInteractor.this.handleFoldersUpdate(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response, String action) {
                BinderFileFolderInteractor.this.handleFoldersResponse(response, callback);
            }
        });
        request.setRequestId(this.folderSubscriptionId);
        if (folder != null) {
            request.setItemId(folder.getId());
        }

        request.setObjectId(this.binder.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "folders");
        Log.i(TAG, "subscribeSubFolders(), req={}", request);
        this.requestManager.setLoginRequest(request);
    }

    /**
     * Renames a folder. A null folder counts as the root and throws, as does an empty name, both
     * before any request is sent.
     */
    @Override
    public void renameFolder(Folder folder, String name, final Callback<Void> callback) {
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        } else if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        } else {
            ApiRequest request = new ApiRequest("UPDATE_FOLDER");
            String correlation_id = UUID.randomUUID().toString();
            request.setRequestId(correlation_id);
            request.setObjectId(this.binder.getObjectId());
            request.addDataItem("name", name);
            request.setItemId(folder.getId());
            this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Turns one push from the folder subscription into listener calls. A new Folder is built for
     * every entry, with no cache, and entries whose operation is not ADD, UPDATE or DELETE are
     * dropped.
     */
    private void handleFoldersUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<Folder> addedFolders = new ArrayList();
                List<Folder> updatedhFolders = new ArrayList();
                List<Folder> deletedFolders = new ArrayList();
                ResponseData data = response.getData();
                if (data != null) {
                    List<ResponseData> folders = data.getChildren("folders");
                    if (folders != null) {
                        Iterator it = folders.iterator();

                        while (it.hasNext()) {
                            ResponseData temp = (ResponseData) it.next();
                            String id = temp.getString("id");
                            Folder folder = new Folder();
                            folder.setId(id);
                            folder.setObjectId(this.binder.getObjectId());
                            String op = temp.getString("operation");
                            // A type 20 folder is stored in transactionsFolder for every
                            // operation, even DELETE, and is left out of all three lists when
                            // showAttachments is false.
                            if (folder.getFolderType() == 20) {
                                this.transactionsFolder = folder;
                                if (!this.showAttachments) {
                                    continue;
                                }
                            }

                            if ("ADD".equals(op)) {
                                addedFolders.add(folder);
                            } else if ("UPDATE".equals(op)) {
                                updatedhFolders.add(folder);
                            } else if ("DELETE".equals(op)) {
                                deletedFolders.add(folder);
                            }
                        }
                    }
                }

                // The lists are always created, so only emptiness decides whether each listener
                // call runs; calls go in added, updated, deleted order.
                if (this.fileListener != null) {
                    if (!addedFolders.isEmpty()) {
                        this.fileListener.onFoldersAdded(addedFolders);
                    }

                    if (!updatedhFolders.isEmpty()) {
                        this.fileListener.onFoldersUpdated(updatedhFolders);
                    }

                    if (!deletedFolders.isEmpty()) {
                        this.fileListener.onFoldersDeleted(deletedFolders);
                    }
                }
            }

        }
    }

    /**
     * Handles the first reply of the folder subscription, reading data as a plain array of folder
     * ids and passing the built folders to the callback.
     */
    private void handleFoldersResponse(ApiResponse response, Callback<List<Folder>> callback) {
        if (response == null) {
            Log.w(TAG, "handleFoldersResponse(), no response content!");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<Folder> folders = new ArrayList();
                String[] ids = response.getStringArray("data");
                if (ids != null) {
                    String[] idArray = ids;
                    int count = ids.length;

                    for (int index = 0; index < count; ++index) {
                        String id = idArray[index];
                        Folder folder = new Folder();
                        folder.setId(id);
                        folder.setObjectId(this.binder.getObjectId());
                        // An empty type 20 folder is skipped and not recorded. A non-empty one is
                        // recorded in transactionsFolder, then listed only when showAttachments is
                        // true. Example: with showAttachments false, the callback misses that
                        // folder but getTransactionsFolder returns it.
                        if (folder.getFolderType() == 20) {
                            if (folder.isEmpty()) {
                                Log.d(TAG, "handleFoldersResponse: attachments folder is empty");
                                continue;
                            }

                            Log.d(TAG, "handleFoldersResponse: transactions folder is found");
                            this.transactionsFolder = folder;
                            if (!this.showAttachments) {
                                continue;
                            }
                        }

                        folders.add(folder);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(folders);
                }
            } else if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * Fetches the signature list once, without subscribing; the reply still goes through
     * handleSignatureFilesResponse, so it also adds to signatureCache.
     */
    @Override
    public void retrieveSignatureFiles(final Callback<List<SignatureFile>> callback) {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        String correlation_id = UUID.randomUUID().toString();
        request.setRequestId(correlation_id);
        request.setObjectId(this.binder.getObjectId());
        request.addDataItem("property", "signatures");
        Log.i(TAG, "retrieveSignatureFiles(), req={}", request);
        this.requestManager.startRequestAsync(request, (response, action) -> this.handleSignatureFilesRetrieved(callback, response, action));
    }

    /**
     * Renames a file or a signature file. An empty name throws before any request is sent, and the
     * request type and field name depend on whether the file is a SignatureFile.
     */
    @Override
    public void renameFile(Document2 file, String newName, final Callback<Void> callback) {
        if (TextUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        } else {
            ApiRequest request;
            if (file instanceof SignatureFile) {
                request = new ApiRequest("UPDATE_BOARD_SIGNATURE");
            } else {
                request = new ApiRequest("FILE_PAGE");
            }

            String correlation_id = UUID.randomUUID().toString();
            request.setRequestId(correlation_id);
            request.setItemId(file.getId());
            // The object id comes from the file rather than from this binder, so the request
            // targets whatever binder the file object names.
            request.setObjectId(file.getObjectId());
            if (file instanceof SignatureFile) {
                request.addDataItem("name", newName);
            } else {
                request.addDataItem("new_name", newName);
            }

            Log.i(TAG, "renameFile(), req={}", request);
            this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse response, String error) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Unlike the file and folder list handlers, this one reads the ids from the signatures
     * children of the data object, caching each signature and passing the list to the callback.
     */
    private void handleSignatureFilesResponse(ApiResponse response, Callback<List<SignatureFile>> callback) {
        if (response == null) {
            Log.w(TAG, "handleSignatureFilesResponse(), no response content!");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<SignatureFile> files = new ArrayList();
                ResponseData responseData = response.getData();
                if (responseData != null) {
                    List<ResponseData> signaturesList = responseData.getChildren("signatures");
                    if (signaturesList != null) {
                        Iterator it = signaturesList.iterator();

                        while (it.hasNext()) {
                            ResponseData data = (ResponseData) it.next();
                            String id = data.getString("id");
                            SignatureFile file = new SignatureFile();
                            file.setId(id);
                            file.setObjectId(this.binder.getObjectId());
                            files.add(file);
                            this.signatureCache.put(id, file);
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccess(files);
                }
            } else if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }

        }
    }

    /**
     * Does nothing when no signature subscription is active; otherwise the stored id goes to
     * setSessionToken and is cleared.
     */
    private void unsubscribeSignatureFiles() {
        if (!TextUtils.isEmpty(this.signatureSubscriptionId)) {
            this.requestManager.setSessionToken(this.signatureSubscriptionId);
            this.signatureSubscriptionId = null;
        }

    }

    /**
     * Clears the signature cache on every call, then replaces any earlier signature subscription.
     * The first reply goes to the callback through handleSignatureFilesResponse, and later changes
     * go to signatureListener.
     */
    @Override
    public void subscribeSignatureFiles(final Callback<List<SignatureFile>> callback) {
        this.signatureCache.clear();
        this.unsubscribeSignatureFiles();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        this.signatureSubscriptionId = UUID.randomUUID().toString();
        this.requestManager.fetchData(this.signatureSubscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse response, String action) {
                BinderFileFolderInteractor.this.handleSignatureFilesUpdate(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response, String action) {
                BinderFileFolderInteractor.this.handleSignatureFilesResponse(response, callback);
            }
        });
        request.setRequestId(this.signatureSubscriptionId);
        request.setObjectId(this.binder.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "signatures");
        Log.i(TAG, "subscribeSignatureFiles(), req={}", request);
        this.requestManager.setLoginRequest(request);
    }

    /**
     * Turns one push from the signature subscription into signatureListener calls, grouping
     * entries into lazily created add, update and delete lists; operations other than these three
     * are ignored.
     */
    private void handleSignatureFilesUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleSignatureFilesUpdate(), no response content!");
        } else {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                ResponseData responseData = response.getData();
                List<SignatureFile> files4Add = null;
                List<SignatureFile> files4Update = null;
                List<SignatureFile> files4Delete = null;
                List<ResponseData> signaturesList;
                if (responseData != null && (signaturesList = responseData.getChildren("signatures")) != null) {
                    for (ResponseData data : signaturesList) {
                        String id = data.getString("id");
                        String operation = data.getString("operation");
                        SignatureFile file;
                        // Unlike file ADD events, a new signature is cached whatever its location,
                        // so later UPDATE and DELETE events for it are reported.
                        if ("ADD".equals(operation)) {
                            file = this.signatureCache.get(id);
                            if (file == null) {
                                file = new SignatureFile();
                                file.setId(id);
                                file.setObjectId(this.binder.getObjectId());
                                this.signatureCache.put(id, file);
                            }

                            if (files4Add == null) {
                                files4Add = new ArrayList();
                            }

                            files4Add.add(file);
                        } else if ("UPDATE".equals(operation)) {
                            file = this.signatureCache.get(id);
                            if (file != null) {
                                if (files4Update == null) {
                                    files4Update = new ArrayList();
                                }

                                files4Update.add(file);
                            }
                        } else if ("DELETE".equals(operation)) {
                            file = this.signatureCache.get(id);
                            if (file != null) {
                                if (files4Delete == null) {
                                    files4Delete = new ArrayList();
                                }

                                files4Delete.add(file);
                            }
                        }
                    }
                }

                if (this.signatureListener != null) {
                    if (files4Add != null && !files4Add.isEmpty()) {
                        this.signatureListener.onSignatureFilesAdded(files4Add);
                    }

                    if (files4Update != null && !files4Update.isEmpty()) {
                        this.signatureListener.onSignatureFilesUpdated(files4Update);
                    }

                    if (files4Delete != null && !files4Delete.isEmpty()) {
                        this.signatureListener.onSignatureFilesDeleted(files4Delete);
                    }
                }
            }

        }
    }

    /**
     * Requests public view links for files and pages with the feed suppressed. The reply goes to
     * handlePublicUrlResponse, which hands the URLs to the callback.
     */
    @Override
    public void getPublicViewUrl(List<Document2> files, List<Page> pages, final RecordingUrlRequest callback) {
        ApiRequest request = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        String ca = UUID.randomUUID().toString();
        request.setRequestId(ca);
        request.setObjectId(this.binder.getObjectId());
        request.addParam("supress_feed", true);
        List fids;
        // A null list leaves its key out, but an empty list is still sent as an empty array;
        // emailPublicViewUrl leaves out empty lists as well.
        if (files != null) {
            fids = new ArrayList();

            Document2 file;
            for (Iterator it = files.iterator(); it.hasNext(); fids.add(file.getId())) {
                file = (Document2) it.next();
            }

            request.addDataItem("files", fids);
        }

        if (pages != null) {
            fids = new ArrayList();

            Page page;
            for (Iterator it = pages.iterator(); it.hasNext(); fids.add(page.getId())) {
                page = (Page) it.next();
            }

            request.addDataItem("pages", fids);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", request);
        this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                BinderFileFolderInteractor.this.handlePublicUrlResponse(response, callback);
            }
        });
    }

    /**
     * Emails public view links for folders, files and pages. Each group is sent only when it has
     * entries, and the callback gets null on success.
     */
    @Override
    public void emailPublicViewUrl(List<Folder> folders, List<Document2> files, List<Page> pages, List<String> emails, final String message, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        String ca = UUID.randomUUID().toString();
        request.setRequestId(ca);
        request.setObjectId(this.binder.getObjectId());
        List fids;
        if (folders != null && !folders.isEmpty()) {
            fids = new ArrayList();

            Folder folder;
            for (Iterator it = folders.iterator(); it.hasNext(); fids.add(folder.getId())) {
                folder = (Folder) it.next();
            }

            request.addDataItem("folders", fids);
        }

        if (files != null && !files.isEmpty()) {
            fids = new ArrayList();

            Document2 file;
            for (Iterator it = files.iterator(); it.hasNext(); fids.add(file.getId())) {
                file = (Document2) it.next();
            }

            request.addDataItem("files", fids);
        }

        if (pages != null && !pages.isEmpty()) {
            fids = new ArrayList();

            Page page;
            for (Iterator it = pages.iterator(); it.hasNext(); fids.add(page.getId())) {
                page = (Page) it.next();
            }

            request.addDataItem("pages", fids);
        }

        // The address list is sent as given, with no check for null or empty, while message is
        // added only when it is not empty.
        request.addDataItem("emails", emails);
        if (!TextUtils.isEmpty(message)) {
            request.addDataItem("message", message);
        }

        Log.i(TAG, "emailPublicViewUrl(), req={}", request);
        this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Wraps the single file in a one-element list and reuses getPublicViewUrl with no pages.
     */
    @Override
    public void requestFilePublicUrl(Document2 file, RecordingUrlRequest callback) {
        List<Document2> files = Arrays.asList(new Document2[]{file});
        this.getPublicViewUrl(files, null, callback);
    }

    /**
     * A null folder only logs a warning and never calls the callback; otherwise the call is
     * delegated as a one-element list.
     */
    @Override
    public void requestFolderPublicUrl(Folder folder, RecordingUrlRequest callback) {
        if (folder == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folder> cannot be null!");
        } else {
            List<Folder> folders = Arrays.asList(new Folder[]{folder});
            this.requestFoldersPublicUrl(folders, callback);
        }
    }

    /**
     * With an empty list no folders key is sent at all, yet the request still goes out with the
     * feed suppressed.
     */
    public void requestFoldersPublicUrl(List<Folder> folders, RecordingUrlRequest callback) {
        ApiRequest request = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setObjectId(this.binder.getObjectId());
        request.addParam("supress_feed", true);
        if (!folders.isEmpty()) {
            List<String> folderIds = new ArrayList();

            Folder folder;
            for (Iterator it = folders.iterator(); it.hasNext(); folderIds.add(folder.getId())) {
                folder = (Folder) it.next();
            }

            request.addDataItem("folders", folderIds);
        }

        Log.i(TAG, "requestPublicViewUrl(), req={}", request);
        this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                BinderFileFolderInteractor.this.handlePublicUrlResponse(response, callback);
            }
        });
    }

    /**
     * On success the three URL strings are read from the data object; if there is no data, all
     * three reach the callback as null. Failures use the callback's onError rather than onError3.
     */
    private void handlePublicUrlResponse(ApiResponse response, RecordingUrlRequest callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String url = null;
            String pictureUrl = null;
            String downloadUrl = null;
            ResponseData data = response.getData();
            if (data != null) {
                url = data.getString("url");
                pictureUrl = data.getString("picture_url");
                downloadUrl = data.getString("download_url");
            }

            if (callback != null) {
                callback.onSuccess(url, pictureUrl, downloadUrl);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }

    }

    /**
     * Cancels one upload on the server using a one-element file id list, after removing the upload
     * from FileUploadingMgr.
     */
    @Override
    public void cancelUpload(Document2 file, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("CANCEL_UPLOAD_FILE");
        String uuid = UUID.randomUUID().toString();
        request.setRequestId(uuid);
        request.setObjectId(this.binder.getObjectId());
        List<String> fileIds = new ArrayList();
        fileIds.add(file.getId());
        request.addDataItem("files", fileIds);
        //体检上传类中移除掉本次上传
        FileUploadingMgr.INSTANCE.removeByFileId(file.getId());
        // The local removal has already happened at this point, so it stands whatever the server
        // answers.
        this.requestManager.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String error) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * The snapshot taken in copyFiles is a CommentBuilder, which is why chatInfo can be cast back
     * to one here. It is marked completed and carries the customInfo returned for its file.
     */
    private void onFileCopied(ChatInfo chatInfo, List copiedList, int fileSize, List<Document2> files, String destBinderId, Folder destFolder, List<String> fileNames, boolean isEmail, boolean sendMsg, Callback<List<Document2>> callback, String customInfo) {
        // Runs once per dispatched file, and every call appends to the same copiedList created in
        // copyFiles.
        Log.i("Geotagging", "copyFiles: customInfo={}", customInfo);
        ((CommentBuilder) chatInfo).setCustomInfo(customInfo);
        ((CommentBuilder) chatInfo).setCustomInfoEnabled(true);
        copiedList.add(chatInfo);
        // Example: copying 3 files creates 3 dispatches; the first two returns only grow the list
        // to 1 and 2, and the third makes it equal to fileSize, which triggers the real copy
        // request.
        if (copiedList.size() == fileSize) {
            Log.i("Geotagging", "copyFiles: size reached");
            // customInfo is now the non-null collected list, so copyFiles skips the dispatch phase
            // and sends BOARD_COPY_FILE carrying one custom info string per collected item.
            this.copyFiles(files, destBinderId, destFolder, fileNames, isEmail, sendMsg, copiedList, callback);
        }

    }

    /**
     * Picks the binder that the copy's chat items are dispatched for. It is normally the current
     * binder, but when that binder is a content library and a destination id is given, a new
     * BinderEntity for the destination is used instead.
     */
    private BinderEntity resolveBinderForChat(String destBinderId) {
        BinderEntity source = this.binder;
        if (this.binder.isContentLibrary() && !TextUtils.isEmpty(destBinderId)) {
            Log.i("Geotagging", "getBinderForChatContent: replaced with destination board.");
            source = new BinderEntity(destBinderId);
        }

        return source;
    }

    /**
     * Adapts the argument order of the lambda in retrieveSignatureFiles to
     * handleSignatureFilesResponse; the action string is not used.
     */
    private void handleSignatureFilesRetrieved(Callback<List<SignatureFile>> callback, ApiResponse response, String action) {
        this.handleSignatureFilesResponse(response, callback);
    }
}
