/*
 * Connects one binder to a FileUploadView. It passes feed and member events to the view and
 * uploads local files, videos and images into the binder's folders. initialize must run before
 * attachView, because it builds the interactors and the shared BinderEntity that attachView and
 * the callbacks use; cleanup releases them again. Every upload first lists the target folder
 * through fetchSubFiles to get a unique name, then hands the file to the resource interactor. File
 * batches share the pendingUploads counter, which decides when the view is told the work is
 * finished.
 */
package app.servicerequest;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.ui.meet.ModelHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.FileUtils;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.chat.settings.ChatActionHandler;
import app.chat.settings.ToggleListener;
import app.livechat.MEPChatFeed;
import app.livechat.MEPClientDelegate;
import app.push.BinderNotificationManager;
import richtext.EmojiReplacer;
import app.contact.vcard.AsyncMessageTask;

import chat.ChatInfo;

import draft.ChatMessageDraft;
import files.FileInfo;

import app.thirdparty.ThirdPartyCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderPresenter implements BinderFileView, BinderItemInteractor.BinderItemListener, BinderInteractor.BinderListener, ChatActionHandler {

    /**
     * Log tag passed to every Log call in this class.
     */
    public static final String TAG = "l";

    /**
     * Null before attachView and after detachView; each view call is guarded, so callbacks
     * arriving while detached do nothing visible.
     */
    private FileUploadView view;

    /**
     * Set in initialize; its board id keys the entity below and the notifications cancelled in
     * releaseBinder.
     */
    private UserBinder binder;
    private BinderItemInteractor feedInteractor;
    /**
     * Built in initialize with only the binder's board id as object id, then shared by the feed,
     * file and resource interactors.
     */
    private BinderEntity binderEntity;
    private BinderInteractor binderInteractor;
    private FileImportInteractor resourceInteractor;
    private BinderContentInteractor2 fileInteractor;
    /**
     * Counts file uploads started by addAttachments and uploadFiles that have not yet succeeded or
     * failed; addMessage and sendMessage never change it.
     */
    private int pendingUploads = 0;

    /**
     * Of the listener callbacks, only onSyncStarted, onOfflineChanged, onLoaded, onChanged,
     * onConnected, onRemoved and onCompleted2 act; the rest only write a log line.
     */
    @Override
    public void onItemProgress(BoardUser user, long status) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate event) {
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void onSyncStarted() {
        // Drops the binder's caches and notifications before the sync delivers fresh data.
        releaseBinder();
    }

    @Override
    public void onBinderClosed() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onItemsUpdated(List<BoardUser> users) {
        Log.d(TAG, "onBinderMembersDeleted");
    }

    @Override
    public void onOfflineChanged(boolean isOffline) {
        // After cleanup the interactor is null and the whole refresh is skipped; the work is the
        // same whichever way the offline flag changed.
        if (feedInteractor != null) {
            // Re-subscribes first, so the feed and file reloads below read from the renewed
            // subscription.
            feedInteractor.subscribeAllFeeds(null);
            loadFeeds();

            refreshFiles();
        }
    }

    @Override
    public void onRequestFailed(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onItemsDeleted(List<BoardUser> users) {
        Log.d(TAG, "onBinderMembersCreated");
    }

    @Override
    public void onSyncFinished() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onLoaded(List<BinderFeed> binderFeeds) {
        releaseBinder();

        if (view != null) {
            // These feeds go to the view unfiltered, unlike onRemoved and loadFeeds, which keep
            // only the listed feed types.
            view.onItemsAdded(binderFeeds);
        }
    }

    @Override
    public void onBinderOpened() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onRequestWarning(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onComplete() {
        Log.d(TAG, "onBinderTooManyFeeds");
    }

    @Override
    public void onChanged(List<BinderFeed> binderFeeds) {
        if (view != null) {
            view.onItemsChanged(binderFeeds);
        }
        // Re-lists all the binder's files so the view's file list follows the changed feeds.
        refreshFiles();
    }

    @Override
    public void onStatusChanged(int streamId) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onConnected() {
        if (view != null) {
            view.onNoData();
        }
    }

    @Override
    public void onRemoved(List<BinderFeed> binderFeeds) {
        releaseBinder();

        // filterFeeds removes entries from the passed list in place, so the caller's list is
        // changed too and must be modifiable.
        binderFeeds = filterFeeds(binderFeeds);
        if (view != null) {
            view.onItemsRemoved(binderFeeds);
        }

        refreshFiles();
    }

    @Override
    public void onItemsLoaded(List<BoardUser> users) {
        Log.d(TAG, "onBinderMembersUpdated");
    }

    @Override
    public void onCompleted2() {
        if (view != null) {
            // Needs initialize to have run, since binderEntity is dereferenced; the long status is
            // narrowed to int, so values outside int range wrap.
            view.onCountChanged((int) binderEntity.getAcdSrStatus());
        }
    }

    @Override
    public void onRequestCanceled(int errorCode, String message) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    // Clears the cached state and the notifications of the current binder.
    private void releaseBinder() {
        UserBinder current = binder;
        if (current != null) {
            current.clearCaches();
        }
        if (binder != null) {
            // Cancels by board id, so this binder's notifications are cleared on each sync start,
            // load and removal.
            BinderNotificationManager.getInstance().cancelBinderNotifications(binder.getBoardId());
        }
    }

    /**
     * Returns true, after showing error 2050, when the type check on originalName fails; callers
     * stop on true.
     */
    private boolean rejectInvalidItem(AsyncMessageTask.ImageInfo item) {
        if (!UserCapUtil.isFileTypeAllowed(item.originalName)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Two stages: list the target folder to get a unique name, then upload by uri or url. Each
     * file lowers pendingUploads exactly once on a completed path. Example: a batch of 3 sets the
     * count to 3; two successes take it to 1, and a third result, success or failure, takes it to
     * 0 and finishes the view.
     */
    private void uploadFile(Folder target, FileInfo fileInfo, final Callback<Document2> callback) {
        this.fetchSubFiles(target, fileInfo.getName(), new Callback<String>() {
            @Override
            public void onSuccess(String uniqueUrl) {
                Callback<Document2> uploadCallback = new Callback<Document2>() {
                    @Override
                    public void onSuccess(Document2 o) {
                        Log.d(TAG, "uploadResourceFile onCompleted");

                        --pendingUploads;
                        // Uses <= rather than == so the view is still finished if the count has
                        // gone below zero.
                        if (pendingUploads <= 0 && view != null) {
                            view.onFinished();
                        }

                        if (callback != null) {
                            callback.onSuccess(o);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "upload onError(), errorCode={}, message={}", errorCode, message);

                        --pendingUploads;
                        onUploadFailed(errorCode, message);

                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                };

                // A uri takes precedence over a url; the unique name may be null when
                // fetchSubFiles ran without a file interactor.
                if (fileInfo.getUri() != null) {
                    resourceInteractor.uploadResourceFileFromUri(null, target, fileInfo.getUri(), uniqueUrl, false, null, uploadCallback);
                } else if (!TextUtils.isEmpty(fileInfo.getUrl())) {
                    resourceInteractor.uploadResourceFile2(null, target, fileInfo.getUrl(), uniqueUrl, false, null, uploadCallback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);

                // The upload never started, so the count is lowered here instead; the per-file
                // callback is not invoked on this path.
                --pendingUploads;
                onUploadFailed(errorCode, message);
            }
        });
    }

    @Override
    public void addAttachments(Folder target, List<String> filePathList) {
        // Empty paths and paths for which fromPath returns null are skipped, so the list can be
        // shorter than the input.
        List<FileInfo> fileList = new ArrayList<>(filePathList.size());
        for (String data : filePathList) {
            if (TextUtils.isEmpty(data)) {
                continue;
            }

            FileInfo fi = FileInfo.fromPath(data);

            // A nameless file gets a random UUID as its name, so unique naming in fetchSubFiles
            // has a base to work from.
            if ((fi != null) && TextUtils.isEmpty(fi.getName())) {
                // set a temp name for file
                fi.setName(UUID.randomUUID().toString());
            }

            if (fi != null) {
                fileList.add(fi);
            }
        }

        // Just return if total usage exceeds limit
        if (UserCapUtil.checkTotalCloudUsage(fileList)) {
            // The whole batch is dropped with no view call, and the counter is untouched because
            // it is raised only after this check.
            return;
        }

        // if file size exceed limit
        if (FileUtils.totalExceedsLimit(fileList)) {
            // Going over the size limit only shows progress; the uploads still go ahead.
            if (view != null) {
                view.showProgress();
            }
        }

        // Added to, not assigned, so the count also covers uploads of earlier batches still
        // running. Every upload lowers it exactly once, either in the upload callbacks or in the
        // listing failure, and the view is told it is finished when the count reaches zero.
        pendingUploads += fileList.size();
        // uploadFile starts asynchronous work and returns at once; for an empty list no callback
        // fires, so onFinished is never sent.
        for (FileInfo fi : fileList) {
            uploadFile(target, fi, null);
        }
    }

    @Override
    public void addItems(List<AsyncMessageTask.ImageInfo> model, Folder current) {
        // A null list is logged and ignored; each image is then handled by sendMessage on its own,
        // so rejecting one does not stop the rest.
        if (model == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        if (model.size() > 0) {
            for (AsyncMessageTask.ImageInfo item : model) {
                sendMessage(item, current);
            }
        }
    }

    @Override
    public void addMessage(AsyncMessageTask.VideoInfo item, Folder current) {
        // Without a uri nothing happens and the view gets no call.
        if (item != null && item.uri != null) {
            // Checks the file type by path, showing error 2050 on rejection; an over-size video
            // returns silently.
            if (rejectEmpty(item.getPath())) {
                return;
            } else if (UserCapUtil.checkUploadSizeLimit(item.getSize())) {
                // Don't allow uploading file that is larger than the upload size limit.
                return;
            }

            // create video file
            // if file size exceed limit
            if (FileUtils.sumExceedsLimit(new long[]{item.getSize()})) {
                // Progress is shown only above the size limit, but the success and error paths
                // below call onFinished either way.
                if (view != null) {
                    view.showProgress();
                }
            }
            fetchSubFiles(current, item.getName(), new Callback<String>() {
                @Override
                public void onSuccess(String uniqueUrl) {
                    // An empty unique name or a released resource interactor ends the flow
                    // silently, with no onFinished.
                    if (!TextUtils.isEmpty(uniqueUrl) && resourceInteractor != null) {
                        Callback<Document2> uploadCallback = new Callback<Document2>() {
                            @Override
                            public void onSuccess(Document2 o) {
                                if (view != null) {
                                    view.onFinished();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                                // Video failures at either stage go through reportError, which
                                // ends progress and shows the error; pendingUploads is not
                                // involved.
                                reportError(errorCode, message);
                            }
                        };
                        if (item.uri != null) {
                            resourceInteractor.uploadResourceFileFromUri(null, current, item.uri, uniqueUrl, false, null, uploadCallback);
                        } else if (!TextUtils.isEmpty(item.path)) {
                            resourceInteractor.uploadResourceFile2(null, current, item.path, uniqueUrl, false, null, uploadCallback);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                    reportError(errorCode, message);
                }
            });
        }
    }

    @Override
    public void uploadFiles(Folder target, List<Uri> filePathList) {
        List<FileInfo> fileList = new ArrayList<>(filePathList.size());
        List<String> fileNames = new ArrayList<>();
        // get FileInfo from uri
        for (Uri uri : filePathList) {
            // Null uris are skipped; getDocumentFile's result is dereferenced directly, so it must
            // be non-null for every uri given.
            if (uri != null) {
                FileInfo fi = FileUris.getDocumentFile(ApplicationDelegate.getContext(), uri);
                if (TextUtils.isEmpty(fi.getName())) {
                    // set a temp name for file
                    fi.setName(UUID.randomUUID().toString());
                }
                fileList.add(fi);
                fileNames.add(fi.getFileName());
            }
        }

        // Type checking is done on getFileName for the whole batch at once; one disallowed name
        // rejects every file before the usage check.
        boolean allowed = UserCapUtil.areFileTypesAllowed(fileNames);
        if (!allowed) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        // Just return if total usage exceeds limit
        if (UserCapUtil.checkTotalCloudUsage(fileList)) {
            return;
        }

        // if file size exceed limit
        if (FileUtils.totalExceedsLimit(fileList)) {
            if (view != null) {
                view.showProgress();
            }
        }

        // Same counting as addAttachments: added to, so batches already running stay in the total.
        pendingUploads += fileList.size();
        for (FileInfo fi : fileList) {
            uploadFile(target, fi, null);
        }
    }

    @Override
    public void sendMessage(final AsyncMessageTask.ImageInfo item, final Folder current) {
        // The type check reads originalName and the size check reads fileName; either failing ends
        // the call, and only the type failure shows an error.
        if (rejectInvalidItem(item) || UserCapUtil.isFileSizeExceeded(item.fileName)) {
            return;
        }

        // The unique name is based on the last path segment of fileName, since resolveFileName is
        // given no temporary name.
        fetchSubFiles(current, resolveFileName(item.fileName, null), new Callback<String>() {
            @Override
            public void onSuccess(String uniqueUrl) {
                if (TextUtils.isEmpty(uniqueUrl)) {
                    return;
                }

                if (resourceInteractor != null) {
                    // A GIF mime type sets keepOriginal on the caller's item, so the mime type is
                    // passed on; otherwise it is passed only if the item already asked to keep the
                    // original, and null otherwise.
                    if (!TextUtils.isEmpty(item.mimeType) && AndroidUtils.isGifMime(item.mimeType)) {
                        item.keepOriginal = true;
                    }
                    resourceInteractor.createImageFile2(null, current, item.fileName, uniqueUrl, item.width,
                            item.height, item.description, item.keepOriginal ? item.mimeType : null, false, null, new Callback<Document2>() {
                        @Override
                        public void onSuccess(Document2 com) {
                            // Image success is only logged; the view gets no onFinished or other
                            // call.
                            Log.d(TAG, "createImageFile onCompleted");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showError(errorCode, message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    /**
     * Used by the video path; ends progress before showing the error, and does neither while
     * detached.
     */
    private void reportError(int errorCode, String message) {
        if (view != null) {
            view.onFinished();
            view.showError(errorCode, message);
        }
    }

    /**
     * Same check as rejectInvalidItem but on a plain name string: returns true after showing error
     * 2050 when the type is not allowed.
     */
    private boolean rejectEmpty(String item) {
        if (!UserCapUtil.isFileTypeAllowed(item)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps only feeds of the five listed types, removes the rest from the given list and returns
     * that same list. Example: types [200, 300, 104] leave [200, 104].
     */
    private List<BinderFeed> filterFeeds(List<BinderFeed> binderFeeds) {
        Iterator<BinderFeed> iterator = binderFeeds.iterator();
        while (iterator.hasNext()) {
            BinderFeed feed = iterator.next();
            if (200 == feed.getType() ||
                    102 == feed.getType() ||
                    250 == feed.getType() ||
                    104 == feed.getType() ||
                    1502 == feed.getType()) {
                continue;
            } else {
                iterator.remove();
            }
        }
        return binderFeeds;
    }

    /**
     * Load feeds data into chat list.
     */
    private void loadFeeds() {
        if (feedInteractor != null) {
            // Errors are only logged, and a null result is ignored, so the view is then left with
            // its previous list.
            feedInteractor.queryItems(0L, 1000, null, new Callback<Collection<BinderFeed>>() {
                @Override
                public void onSuccess(Collection<BinderFeed> com) {
                    if (com == null) {
                        return;
                    }
                    // The cast needs the interactor to deliver a List; any other Collection would
                    // throw ClassCastException.
                    List<BinderFeed> binderFeeds = filterFeeds((List<BinderFeed>) com);
                    if (view != null) {
                        view.onItemsLoaded(binderFeeds);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "loadFeedsBy, error={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void showMessage(final String message) {
        if (feedInteractor != null) {
            String feed = message;
            // replaceAll treats each key as a regular expression and each value as a replacement
            // pattern, and replacements run in the map's iteration order, so an earlier
            // replacement can change what a later key matches.
            for (Map.Entry<String, String> e : EmojiReplacer.getReplacements().entrySet()) {
                feed = feed.replaceAll(e.getKey().toString(), e.getValue().toString());
            }
            // The original text is sent as the raw message only when a replacement changed it;
            // otherwise null is sent. The message must be non-null.
            String rawMessage = feed.equals(message) ? null : message;
            feedInteractor.sendTextMessage(feed, rawMessage, null, null, new Callback<BinderFeed>() {
                @Override
                public void onSuccess(BinderFeed com) {
                    Log.d(TAG, "sendTextMessage onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    private static void loadBinderData(ThirdPartyCallback mentionViewModel, ChatMessageDraft draft, Attachable ab) {
        // Wraps the draft's message text in MEPChatFeed and the attachable in ModelHolder, then
        // passes both to onAction with a null first argument.
        mentionViewModel.onAction(null, new MEPChatFeed(draft.getMessage()), new ModelHolder(ab));
    }

    @Override
    public void showItem(final BinderFeed feed) {
        if (feed == null) {
            return;
        }
        if (feedInteractor != null) {
            // Passes false to setItemHidden, so the feed is made visible; a null feed is ignored.
            feedInteractor.setItemHidden(feed, false, new Callback<Void>() {
                @Override
                public void onSuccess(Void com) {
                    Log.d(TAG, "deleteFeed onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void updateItem(final BinderFeed feed, final String content) {
        if (feedInteractor != null) {
            String replacedContent = content;
            for (Map.Entry<String, String> e : EmojiReplacer.getReplacements().entrySet()) {
                replacedContent = replacedContent.replaceAll(e.getKey().toString(), e.getValue().toString());
            }
            // Unlike showMessage, an unchanged text sends an empty string as the raw message, not
            // null.
            String rawMessage = replacedContent.equals(content) ? "" : content;
            feedInteractor.updateTextMessage(feed, replacedContent, rawMessage, null, false, null, null, null, new Callback<Void>() {
                @Override
                public void onSuccess(Void com) {
                    // skip empty Override method
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void handleAction(ChatInfo attachment, ToggleListener listener) {
        // The size check runs first, so content failing both checks takes the size branch; either
        // rejection switches the toggle off, and only full acceptance switches it on.
        if (!AndroidUtils.isContentSizeAccepted(attachment)) {
            if (listener != null) { // Reset toggle status.
                listener.onToggled(false);
            }

            if (view != null) {
                view.showNotSupportedError();
            }
        } else if (!AndroidUtils.isContentTypeAccepted(attachment)) {
            if (listener != null) { // Reset toggle status.
                listener.onToggled(false);
            }

            if (view != null) {
                view.onLoadStarted();
            }
        } else {
            if (listener != null) { // Accept and proceed.
                listener.onToggled(true);
            }
        }
    }

    @Override
    public void detachView() {
        // Only the view is dropped; listeners and interactors stay registered, and their callbacks
        // reach no view until the next attachView.
        this.view = null;
    }

    @Override
    public void attachView(FileUploadView view) {
        // Needs initialize first, because binderInteractor is dereferenced here; the load that
        // follows reports back through the listener methods above.
        this.view = view;
        // register listener.
        binderInteractor.addBinderListener(this);
        binderInteractor.loadUserBinder(binder, null);
    }

    @Override
    public void showErrorCode(final int code) {
        if (binderInteractor != null) {
            // The description comes from binderEntity, which initialize fills with only the object
            // id.
            binderInteractor.updateACDRequest(code, BinderUtil.getBinderTitle(binder), binderEntity.getDescription(), false, new Callback<Void>() {
                @Override
                public void onSuccess(Void com) {
                    // Only a successful update with code 40 tells the view the request is solved;
                    // other codes succeed silently.
                    if (code == 40 && view != null) {
                        view.onRequestSolved();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void initialize(UserBinder binder) {
        // Steps run in order: the entity is keyed by the binder's board id before the feed, file
        // and resource interactors are bound to it.
        this.binder = binder;
        // Create an interactor for binders.
        this.feedInteractor = new BinderFeedsInteractor();
        this.binderEntity = new BinderEntity();
        this.binderEntity.setObjectId(binder.getBoardId());
        this.feedInteractor.addItemsListener(this.binderEntity, this);
        this.feedInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
        // subscribe feed data
        ThirdPartyCallback mentionViewModel = MEPClientDelegate.getThirdPartyCallback();
        if (mentionViewModel != null) {
            // The lambda keeps the callback fetched here, so a later change in MEPClientDelegate
            // is not seen by this subscription.
            feedInteractor.subscribe((draft, ab) -> loadBinderData(mentionViewModel, draft, ab));
        } else {
            feedInteractor.subscribe(null);
        }

        // Create an binder interactor.
        this.binderInteractor = new BinderInteractor2();

        this.fileInteractor = new BinderFileFolderInteractor();
        fileInteractor.initializeWithDefaults(binderEntity, null, null);

        // Create an resource interactor.
        this.resourceInteractor = new FileImportInteractorImpl();
        // Passes this presenter, which implements BinderFileView, as the interactor's checker for
        // allowed files.
        this.resourceInteractor.setFileAllowedChecker(this);
        this.resourceInteractor.setBinder(binderEntity);
        this.resourceInteractor.setDestination(null,
                MEPClientDelegate.getChatContentHandler());
    }

    @Override
    public void cleanup() {
        // Each interactor is released and set to null, so a second cleanup does nothing. Later
        // calls then take their null branches: fetchSubFiles yields a null name, refreshFiles
        // reports null, and attachView would throw.
        if (this.binderInteractor != null) {
            this.binderInteractor.clearListeners();
            this.binderInteractor = null;
        }

        if (this.feedInteractor != null) {
            this.feedInteractor.cleanup();
            this.feedInteractor = null;
        }

        if (this.resourceInteractor != null) {
            this.resourceInteractor.release();
            this.resourceInteractor = null;
        }

        if (this.fileInteractor != null) {
            this.fileInteractor.clearState();
            this.fileInteractor = null;
        }
    }

    private void refreshFiles() {
        // Both a missing interactor and a listing error give the view null, so the view must treat
        // null as having no file list.
        if (fileInteractor == null) {
            if (view != null) {
                view.onFilesLoaded(null);
            }
            return;
        }
        // List all the files from this binder.
        fileInteractor.subscribeFiles(null, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> files) {
                // Notify the listener.
                if (view != null) {
                    view.onFilesLoaded(files);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onFilesLoaded(null);
                }
            }
        });
    }

    private static String resolveFileName(String filePath, String tempName) {
        // A non-empty tempName wins; otherwise the text after the last separator is used. Example:
        // "/sdcard/DCIM/a.jpg" gives "a.jpg", "a.jpg" has no separator and is returned whole, and
        // empty input gives "".
        if (!TextUtils.isEmpty(tempName)) {
            return tempName;
        } else if (!TextUtils.isEmpty(filePath)) {
            tempName = filePath;
            int index = filePath.lastIndexOf(File.separator);
            if (index >= 0) {
                tempName = filePath.substring(index + 1);
            }
            return tempName;
        }
        return "";
    }

    private void onUploadFailed(int errorCode, String message) {
        // Called after the count was lowered, so the last failing upload finishes the view; each
        // failure shows its error while a view is attached.
        if (pendingUploads <= 0 && view != null) {
            view.onFinished();
        }

        if (view != null) {
            view.showError(errorCode, message);
        }
    }

    // fetch all files for before upload, because need get unique url
    private void fetchSubFiles(Folder target, final String filePath, final Callback<String> callback) {
        // Without a file interactor, success is reported at once with a null name; uploadFile
        // passes it on, while addMessage and sendMessage stop on an empty name.
        if (fileInteractor == null) {
            callback.onSuccess(null);
            return;
        }

        fileInteractor.subscribeFiles(target, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> docs) {
                // The name is derived from filePath and the documents already in the target
                // folder, so it is based on that folder's contents.
                String uniqueUrl = BinderFileUtil.makeUniqueNameAmong(filePath, docs);
                callback.onSuccess(uniqueUrl);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onError(errorCode, message);
            }
        });
    }
}
