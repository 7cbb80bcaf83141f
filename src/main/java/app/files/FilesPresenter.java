/*
 * Backs a board's file and folder screen: it tracks the folder on show, passes entity change
 * events to the attached BinderView, and starts copy, move, delete, rename, share, email and pin
 * operations through interactors. initialize must run first, because it registers with the
 * EventBus and creates the board interactor, the pin manager and the folder manager; attachView
 * then adds board listeners and loads the account, and cleanup releases all of it. Most operations
 * build a new BinderFileFolderInteractor bound to the current board info, and their callbacks
 * check view for null because detachView may already have cleared it. Copy and move work in two
 * steps: a setter stores the pending file list, then an EventBus ActionResult supplies the target
 * board, the folder and the names. Share requests fill the selection lists, and the email public
 * link event reads them.
 */
package app.files;

import app.ui.BasePresenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.binder.support.InteractorFactory;
import app.feed.PinManager;
import app.feed.model.ActionResult;
import app.feed.model.FeedAction;
import app.flags.FlagManager;
import app.livechat.MEPClientDelegate;
import app.resources.ChatFeature;
import app.util.LocalBoardUtils;

import com.google.gson.Gson;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.RecordingUrlRequest;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.alerts.BinderEntityListener;
import com.belrazo.mepsdk.alerts.FolderManager;
import com.belrazo.mepsdk.alerts.NotificationItemListener;
import com.belrazo.mepsdk.api.MoxoHttpClient;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import model.DocuSignResponse;
import util.FileNames;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.parceler.Parcels;
import util.StringUtils2;

/**
 * Implements several listener and provider interfaces so one instance can serve all of them;
 * initialize passes this instance twice to FolderManager, as its two listener arguments.
 */
public class FilesPresenter extends BasePresenter<BinderView, BinderEntity> implements BinderActionView,
        AttachmentProvider, BinderProvider, BinderInteractor.CommentListener, BinderEntityListener, NotificationItemListener {
    private static final String TAG = "FilesPresenter";

    /**
     * Created in initialize and set to null by cleanup; onFileSelected and onError2 check for
     * null, so they do nothing after cleanup. onBinderRemoved reads its folder and file maps after
     * calling openFolder.
     */
    private FolderManager uploadManager;
    /**
     * Created in initialize for the board's object id; cleanup calls reset on it but keeps the
     * reference, so only onMessageSent's null check guards a call made before initialize.
     */
    private PinManager pinManager;
    /**
     * Created in initialize and set to null in cleanup; onOfflineChanged and onDocumentSigned
     * check for null, while most other methods assume initialize has run.
     */
    private BinderInteractor binderInteractor;
    /**
     * Taken from the "tags" entry of the fetchOwnerCap response; while it is null, isEditable and
     * canCopyMove both return true.
     */
    private Map<String, String> tags;
    /**
     * Replaced on every onBinderRemoved call, which passes the previous value to
     * view.onFolderMoved; hidePicker and onError2 work relative to it.
     */
    private Folder currentFolder;
    private BinderEntity currentBinder;
    private String boardId;
    private BinderView view;
    /**
     * Filled from the "has_board_owner_delegate" entry of fetchOwnerCap and returned by isLoading.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * True only while the tag API_BELRAZO_SOCIAL_SUSPENDED holds "1"; when set, canDelete returns
     * false before any other check.
     */
    private boolean socialSuspended;
    /**
     * Set once onError2 starts a local board sync, so later calls on the same local board start no
     * second sync; only cleanup resets it.
     */
    private boolean syncingLocalBoard;

    /**
     * Created the first time shareFiles needs a remote conversion and reused by later calls,
     * keeping the board info it was given at that time.
     */
    private BinderContentInteractor2 fileOperations;
    /**
     * Item shared by the type-2 email event; set in onFileDeleted and cleared once emailPublicViewUrl
     * answers.
     */
    private Resource pendingShareItem;

    /**
     * Number of completions shareFiles still waits for; only countDown changes it after the
     * initial assignment.
     */
    private int pendingCount;
    /**
     * Set by onEntitiesDeleted and consumed by copyFilesToFolder; every outcome of the copy clears
     * it, so a second code 125 event without a new list returns at once.
     */
    private List<Document2> pendingCopyFiles;
    /**
     * Set by setPendingMoveFiles and consumed by moveFilesToFolder, which clears it on success, on
     * failure and when the target binder is null.
     */
    private List<Document2> pendingMoveFiles;

    /**
     * A share request for a single file or folder makes that item the only entry across these
     * three lists; the type 3 email event sends the lists and then clears them.
     */
    private List<Document2> selectedFiles = new ArrayList<>();
    private List<Folder> selectedFolders = new ArrayList<>();
    private List<Page> selectedItems = new ArrayList<>();

    /**
     * Written from the subscribeElements callback and read by getAttachments.
     */
    private AtomicReference<List<Element2>> elements = new AtomicReference<>();
    /** Shared by getAttachments calls: each subscribeElements drops the list request of the call before. */
    private final PageProfileInteractor attachmentListInteractor = new PageProfileInteractorImpl();

    /**
     * Requests members and then, inside the member callback, teams, so the view gets a single list
     * with members first and teams after. An error in either request is ignored, so after a team
     * failure setMembers is not called at all.
     */
    private void loadFiles() {
        if (binderInteractor != null) {
            binderInteractor.subscribeMembers(false, new Callback<List<BoardUser>>() {
                @Override
                public void onSuccess(final List<BoardUser> boardUserList) {
                    binderInteractor.subscribeTeams(new Callback<List<BoardUser>>() {
                        @Override
                        public void onSuccess(List<BoardUser> boardUsers) {
                            // Appends into the list object that subscribeMembers delivered instead
                            // of building a new one.
                            boardUserList.addAll(boardUsers);
                            if (view != null) {
                                view.setMembers(boardUserList);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                        }
                    });

                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                }
            });
        }
    }

    /**
     * Handles ActionResult code 125. The target folder comes from the parcelled BinderFolderVO and
     * may be null; the payload holds the target binder. When the current board differs from the
     * target, a separate BinderInteractor2 is opened on the target and the copy starts only from
     * its onOfflineChanged callback; otherwise the copy runs at once on the current board.
     */
    private void handleFolderCopyEvent(final ActionResult result) {
        BinderFolderVO folderVO = Parcels.unwrap(result.getExtras().getParcelable("BinderFolderVO"));
        final Folder binderFolder = folderVO != null ? folderVO.toBinderFolder() : null;
        final UserBinder binder = (UserBinder) result.getPayload();

        BinderEntity currentBoard = this.binderInteractor.getBinderInfo();
        BinderEntity targetBoard = new BinderEntity(binder.getBoardId());
        // Compares the current board with an entity built from the target's board id; a null
        // current board also takes the same-board branch.
        if (currentBoard != null && !currentBoard.equals(targetBoard)) {
            Log.d(TAG, "onSubscribeEvent: different binder, loading target binder...");
            final BinderInteractor targetBoardInteractor = new BinderInteractor2(targetBoard);
            targetBoardInteractor.addBinderListener(new BinderInteractor.BinderListenerAdapter() {
                @Override
                public void onOfflineChanged(boolean repaired) {
                    copyToTargetFolder(result, binderFolder, binder, targetBoardInteractor);
                }

                @Override
                public void onRequestFailed(int errorCode, String errorMessage) {
                    // A failure or warning while loading the target clears the pending list and
                    // ends the progress indicator, so no copy is left waiting.
                    pendingCopyFiles = null;
                    hideProgress();
                    if (view != null) {
                        view.hideLoading();
                    }
                }

                @Override
                public void onRequestWarning(int errorCode, String errorMessage) {
                    pendingCopyFiles = null;
                    hideProgress();
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
            // The listener is added before loading starts, so the load's callbacks reach it.
            targetBoardInteractor.loadUserBinder(binder, null);
        } else {
            Log.d(TAG, "onSubscribeEvent: same binder, ignore to load it.");
            ArrayList<String> fileNames = result.getExtras().getStringArrayList(
                    "arg_file_list");
            // No callback is passed here because no temporary target interactors exist that would
            // need to be released.
            copyFilesToFolder(binder, binderFolder, fileNames, null);
        }
    }

    /**
     * Handles ActionResult code 112. Email addresses are collected from the ContactInfo payload,
     * and a null payload gives an empty list. Type 3 emails the current selection lists; type 2
     * emails pendingShareItem; any other type only leaves selection mode.
     */
    private void handleEmailPublicLinkEvent(ActionResult result) {
        final int type = result.getExtras().getInt("email_public_link_type");
        List<ContactInfo> contactInfos = (List<ContactInfo>) result.getPayload();
        List<String> emails = new ArrayList<>();
        if (contactInfos != null) {
            for (ContactInfo contactInfo : contactInfos) {
                emails.add(contactInfo.getEmail2());
            }
        }

        if (view != null) {
            view.leaveSelectionMode();
        }
        if (type == 3) {
            // With nothing selected, no request is made and the lists stay as they are.
            if (selectedFolders.isEmpty() && selectedFiles.isEmpty() && selectedItems.isEmpty()) {
                return;
            }
            BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
            // Binds to currentBinder, the entity given to initialize, rather than to the
            // interactor's board info as the other operations do.
            contentInteractor.initializeWithDefaults(currentBinder, null, null);
            contentInteractor.emailPublicViewUrl(selectedFolders, selectedFiles, selectedItems, emails, null, new Callback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                    // The lists are cleared on success and on error alike, so the next share
                    // starts from an empty selection.
                    selectedFiles.clear();
                    selectedFolders.clear();
                    selectedItems.clear();
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    selectedFiles.clear();
                    selectedFolders.clear();
                    selectedItems.clear();
                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode,
                            errorMessage);
                }
            });
        } else if (type == 2) {
            // Does nothing until onFileDeleted has stored a resource; both outcomes clear it, so
            // each stored resource is emailed at most once.
            if (pendingShareItem != null) {
                binderInteractor.emailPublicViewUrl(pendingShareItem, emails, null, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        pendingShareItem = null;
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode,
                                errorMessage);
                        pendingShareItem = null;
                    }
                });
            }
        }
    }

    /**
     * Stops at the first entry with the suspension key; any value other than "1", null included,
     * clears the flag. A list that lacks the key leaves the flag and the view untouched.
     */
    private void updateSocialSuspended(List<KeyValue> keyValueList) {
        if (keyValueList != null) {
            for (KeyValue kv : keyValueList) {
                if (kv.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(kv.getValue());
                    if (view != null) {
                        view.onPermissionsChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fetches the board's bots and gives them to view.showAttachments; errors are ignored.
     */
    private void loadBinderMembers() {
        binderInteractor.fetchBots(new Callback<List<Bot>>() {
            @Override
            public void onSuccess(List<Bot> botList) {
                if (view != null) {
                    view.showAttachments(botList);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Each field is overwritten only when its key is present in the response, so a missing key
     * keeps the earlier value.
     */
    private void loadBinderSettings() {
        binderInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if (response.containsKey("has_board_owner_delegate")) {
                    hasBoardOwnerDelegate = (Boolean) response.get("has_board_owner_delegate");
                }
                if (response.containsKey("tags")) {
                    tags = (Map<String, String>) response.get("tags");
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Feeds the board's tag list to updateSocialSuspended; the listener methods onCommentsAdded,
     * onCommentsRemoved and onCommentsChanged apply the same check to later key-value changes.
     */
    private void loadSuspensionStatus() {
        binderInteractor.subscribeTags(new Callback<List<KeyValue>>() {
            @Override
            public void onSuccess(List<KeyValue> keyValueList) {
                updateSocialSuspended(keyValueList);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Fallback for a failed public URL request in onDocumentSigned. If the resource has its own
     * URL, that URL is shown anyway; only when it is empty does the view get the error.
     */
    private void handleShareUrlResult(Document2 file, Resource fileItem, int errorCode,
                                      String errorMessage) {
        if (view != null) {
            String url = fileItem.getUrl();
            if (TextUtils.isEmpty(url)) {
                view.onError(errorCode, errorMessage);
            } else {
                String name = fileItem.getFullFileName();
                // A SignatureFile is named from its sanitized display name plus ".pdf"; other
                // files keep the resource's full file name.
                if (file instanceof SignatureFile) {
                    name = FileNames.sanitize(((SignatureFile) file).getDisplayName()) + ".pdf";
                }
                view.showPageInfo(url, name, fileItem.getResourceFile());
            }
        }
    }

    /**
     * Needs both a target binder and a pending list; when either is missing, the list is cleared
     * and nothing is sent. The failure path shows the empty state rather than an error message.
     */
    private void moveFilesToFolder(final UserBinder binder, Folder binderFolder, List<String> names) {
        if (binder == null || pendingMoveFiles == null) {
            pendingMoveFiles = null;
            return;
        }
        if (view != null) {
            view.leaveSelectionMode();
        }
        showProgress();
        BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
        contentInteractor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
        // Replaces the requested names with the result of makeUniqueNames, computed from the
        // pending files and the names that were asked for.
        names = BinderFileUtil.makeUniqueNames(pendingMoveFiles, names);
        contentInteractor.moveFiles(pendingMoveFiles, binder, binderFolder, names, new Callback<Void>() {
            @Override
            public void onSuccess(Void response) {
                pendingMoveFiles = null;
                hideProgress();
                if (view != null) {
                    view.onFilesMoved(binder);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                pendingMoveFiles = null;
                hideProgress();
                if (view != null) {
                    view.showEmptyState();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode,
                        errorMessage);
            }
        });
    }

    /**
     * Shared by the same-board and the cross-board copy. The optional callback is told the outcome
     * after the view, which is how copyToTargetFolder learns when to release the target
     * interactors.
     */
    private void copyFilesToFolder(final UserBinder binder, Folder binderFolder, List<String> names,
                                   final Callback<Void> callback) {
        if (binder == null || pendingCopyFiles == null) {
            pendingCopyFiles = null;
            return;
        }
        showProgress();
        BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
        // The download-right feature flag is read when the copy starts and passed to copyFiles.
        boolean downloadRight = FlagManager.getInstance().isEnabled(
                ChatFeature.DOWNLOAD_RIGHT);
        contentInteractor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
        contentInteractor.setCopier(MEPClientDelegate.getChatContentHandler());
        names = BinderFileUtil.makeUniqueNames(pendingCopyFiles, names);
        contentInteractor.copyFiles(pendingCopyFiles, binder.getBoardId(), binderFolder, names, downloadRight, false, null, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> boardMediaPages) {
                pendingCopyFiles = null;
                hideProgress();
                if (view != null) {
                    view.onFilesCopied(binder);
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                pendingCopyFiles = null;
                hideProgress();
                if (view != null) {
                    view.hideLoading();
                }
                if (callback != null) {
                    callback.onError3(errorCode, errorMessage);
                }
                Log.e(TAG, "Error when copyFiles: errorCode = {}, message = {}", errorCode,
                        errorMessage);
            }
        });
    }

    /**
     * Runs once the target board has loaded. It binds a new folder interactor to the target board
     * and subscribes to binderFolder; only when that succeeds are the names read from the extras
     * and the copy started. The local callback releases both target interactors whatever the
     * outcome.
     */
    private void copyToTargetFolder(ActionResult result, final Folder binderFolder, final UserBinder binder,
                                    BinderInteractor targetBoardInteractor) {
        Log.d(TAG, "copyToTargetFolder: ");
        final BinderContentInteractor2 targetBoardFolderInteractor = new BinderFileFolderInteractor();
        final Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.d(TAG, "copyToTargetFolder: unload target board.");
                targetBoardFolderInteractor.clearState();
                targetBoardInteractor.clearListeners();
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.d(TAG, "copyToTargetFolder: unload target board.");
                targetBoardFolderInteractor.clearState();
                targetBoardInteractor.clearListeners();
            }
        };

        BinderEntity targetBoard = new BinderEntity(binder.getBoardId());
        targetBoardFolderInteractor.initialize(targetBoard, false, null, null);
        targetBoardFolderInteractor.subscribeFolders(binderFolder, new Callback<List<Folder>>() {
            @Override
            public void onSuccess(List<Folder> binderItems) {
                Log.d(TAG, "subscribeSubFolders: binderFolder={}", binderFolder);

                ArrayList<String> fileNames = result.getExtras().getStringArrayList(
                        "arg_file_list");
                copyFilesToFolder(binder, binderFolder, fileNames, callback);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.d(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, errorMessage);
                // A failed folder subscription releases the target interactors, clears the pending
                // list and ends progress, so the copy is abandoned.
                callback.onError3(errorCode, errorMessage);
                pendingCopyFiles = null;
                hideProgress();
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Recursive: true only when this folder and every descendant hold no files. A folder whose
     * only content is an empty subfolder counts as empty, while one file three levels down makes
     * it non-empty.
     */
    private boolean isFolderEmpty(Folder binderFolder) {
        List<Document2> boardMediaPageList = binderFolder.getFiles();
        if (boardMediaPageList != null && !boardMediaPageList.isEmpty()) {
            return false;
        }
        for (Folder subBinderFolder : binderFolder.getFolders()) {
            if (!isFolderEmpty(subBinderFolder)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onSearchResults(String url, List<Page> results, boolean isLocal) {
        if (results == null || results.isEmpty()) {
            return;
        }

        Page page = results.get(0);
        Document2 file = page.getFile();
        String fileName = file != null ? file.getName() : "";
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(page.getSequence());
        }
        if (page.getPageType() == 70) {
            fileName += ".mp4";
        }
        if (page.getPageType() == 20) {
            fileName += ".html";
        }
        if (!isLocal) {
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }
            fileName += ".pdf";
        }

        final String finalFileName = fileName;
        if (this.view != null) {
            this.view.showProgress();
        }
        BinderContentInteractor2 binderContentInteractor2 = new BinderFileFolderInteractor();
        binderContentInteractor2.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
        // The null first argument and the page list request a URL for these pages rather than for
        // whole files.
        binderContentInteractor2.getPublicViewUrl(null, results, new RecordingUrlRequest() {
            @Override
            public void onSuccess(final String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);

                // For example, boardId "B1", url "/p" and a download URL ending "?x=1&t=abc" give
                // domain + "/board/B1/p&t=abc".
                String domain = ApplicationDelegate.getInstance().getDomainUrl();
                // reuse the access token ("&t=...") of the download url for the board page url
                final String pdfLoadUrl = domain + "/" + "board" + "/" + boardId + url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                if (view != null) {
                    view.hideProgress();
                    view.showPageInfo(pdfLoadUrl, finalFileName, file);
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code,
                        message);
                if (view != null) {
                    view.hideProgress();
                    view.onError(code, message);
                }
            }
        });
    }

    @Override
    public void onEntitiesAdded(List<? extends Document2> boardMediaPages) {
        Log.d(TAG, "onBinderFilesUpdated: ");
        if (view != null) {
            view.onEntitiesUpdated(boardMediaPages);
        }
    }

    @Override
    public void onSignatureSaved(SignatureFile file, String message) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", file, message);
        showProgress();
        binderInteractor.declineSignatureFile(file, message, new Callback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideProgress();
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                hideProgress();
                if (view != null) {
                    if (errorCode == 400 && "item object not found".equals(errorMessage)) {
                        view.dismissDialog();
                    } else {
                        view.showError();
                    }
                }
            }
        });
    }

    @Override
    public void onBinderRemoved(Folder binderFolder) {
        Folder preFolder = this.currentFolder;
        this.currentFolder = binderFolder;
        if (view != null) {
            view.onBinderAdded(binderFolder);
            view.onFolderMoved(preFolder, binderFolder);
            if (binderFolder != null && binderFolder.getFolderType() == 30) {
                view.setLoading(false);
                view.onBinderUpdated(binderFolder);
            } else if (binderFolder != null && binderFolder.getFolderType() == 20) {
                view.setLoading(false);
                view.onBinderUpdated(binderFolder);
            } else {
                view.setLoading(true);
                view.onBinderUpdated(null);
            }
            uploadManager.openFolder(binderFolder);

            view.hideProgress();
            // A type 30 folder with no files sends the view back to the null folder. For example,
            // opening an empty type 30 folder calls this method again with null, and that call
            // reaches setFiles because null has no type.
            if (currentFolder != null && currentFolder.getFolderType() == 30 &&
                    uploadManager.getFiles().isEmpty()) {
                onBinderRemoved(null);
            } else {
                // Copies the map values into new lists before handing them to the view.
                view.setFiles(new ArrayList<>(uploadManager.getFolders().values()),
                        new ArrayList<>(uploadManager.getFiles().values()));
            }
        }
    }

    @Override
    public void onEntitiesRemoved(List<? extends Document2> boardMediaPages) {
        Log.d(TAG, "onBinderFilesCreated: ");
        if (view != null) {
            view.onFilesAdded(boardMediaPages);
        }
    }

    @Override
    public void onBinderRenamed(Folder binderFolder, String newName) {
        BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
        contentInteractor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
        contentInteractor.renameFolder(binderFolder, newName, new Callback<Void>() {
            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "renameFolder(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void deleteFolder(Folder binderFolder) {
        showProgress();
        if (isFolderEmpty(binderFolder)) {
            BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
            contentInteractor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
            contentInteractor.deleteFolder(binderFolder, true, new Callback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    hideProgress();
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteFolder(), errorCode={}, message={}", errorCode, errorMessage);
                    hideProgress();
                }
            });
        } else {
            hideProgress();
            if (view != null) {
                view.showLoading();
            }
        }
    }

    @Override
    public void deleteFiles(List<Document2> boardMediaPageList) {
        // When the first entry is a SignatureFile, only that entry is deleted, through the board
        // interactor; other lists go to deleteFiles as a whole. Results in both branches are only
        // logged.
        if (boardMediaPageList != null && boardMediaPageList.get(0) instanceof SignatureFile) {
            binderInteractor.deleteSignatureFile(boardMediaPageList.get(0), new Callback<Void>() {
                @Override
                public void onSuccess(Void response) {

                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        } else if (boardMediaPageList != null) {
            BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
            contentInteractor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
            contentInteractor.deleteFiles(boardMediaPageList, new Callback<Void>() {
                @Override
                public void onSuccess(Void response) {
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onCommentsAdded(List<KeyValue> comments) {
        updateSocialSuspended(comments);
    }

    @Override
    public void setPendingMoveFiles(List<Document2> pendingMoveFiles) {
        this.pendingMoveFiles = pendingMoveFiles;
    }

    @Override
    public void onEntitiesUpdated(List<? extends Document2> files) {
        Log.d(TAG, "onBinderFilesDeleted: ");
        if (view != null) {
            view.onFilesDeleted(files);
        }
    }

    @Override
    public void onCommentsRemoved(List<KeyValue> comments) {
        updateSocialSuspended(comments);
    }

    @Override
    public void onItemsLoaded(List<? extends Folder> folders) {
        Log.d(TAG, "onBinderFoldersCreated: ");
        if (view != null) {
            view.onFoldersAdded(folders);
        }
    }

    /**
     * The extension of file.getFileName(), when it has one, is appended after a dot: "plan" and
     * "a.pdf" give "plan.pdf". None leaves newName as it is.
     */
    @Override
    public void onFileRenamed(Document2 file, String newName) {
        BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
        contentInteractor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
        // The extension comes from the stored file name, not from newName, so entering "plan.txt"
        // for "a.pdf" gives "plan.txt.pdf".
        String extension = FileNames.getExtension(file.getFileName());
        contentInteractor.renameFile(file, !StringUtils2.isEmpty(extension) ? (newName + "." + extension) : newName, new Callback<Void>() {
            @Override
            public void onSuccess(Void response) {

            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onCommentsChanged(List<KeyValue> comments) {
        updateSocialSuspended(comments);
    }

    @Override
    public void onItemsRemoved(List<? extends Folder> folders) {
        Log.d(TAG, "onBinderFoldersDeleted: ");
        if (view != null) {
            view.onItemsDeleted(folders);
        }
    }

    @Override
    public void onFileSelected(Document2 file) {
        if (uploadManager != null) {
            uploadManager.getSignatureInteractor().cancelUpload(file, new Callback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG, "cancelUploadingFile(), success!");
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onItemRemoved(Folder binderFolder) {
        Log.d(TAG, "onCurrentFolderDeleted: ");
        onBinderRemoved(binderFolder.getParent());
    }

    @Override
    public boolean isEditable() {
        return tags == null || !tags.containsKey("Show_Share")
                || tags.get("Show_Share").equals("1");
    }

    @Override
    public void onItemsUpdated(List<? extends Folder> folders) {
        Log.d(TAG, "onBinderFoldersUpdated: ");
        if (view != null) {
            view.onItemsMoved(folders);
        }
    }

    @Override
    public void cleanup() {
        if (uploadManager != null) {
            uploadManager.cleanup();
            uploadManager = null;
        }
        if (binderInteractor != null) {
            binderInteractor.clearListeners();
            binderInteractor = null;
        }
        if (pinManager != null) {
            pinManager.reset();
        }
        currentFolder = null;
        boardId = null;
        pendingCopyFiles = null;
        pendingMoveFiles = null;

        selectedFiles = new ArrayList<>();
        selectedFolders = new ArrayList<>();
        selectedItems = new ArrayList<>();
        elements.set(null);
        attachmentListInteractor.clearListeners();

        syncingLocalBoard = false;

        // Pairs with the register call in initialize, so no further ActionResult events reach
        // onSubscribeEvent after cleanup.
        EventBus.getDefault().unregister(this);
    }

    /**
     * elements holds the last list delivered by subscribeElements. The value returned is whatever is
     * stored when subscribeElements returns.
     */
    @Override
    public List<Element2> getAttachments(Page page) {
        // Points the shared interactor at this page before subscribing, so the element list that
        // comes back belongs to it.
        attachmentListInteractor.registerListener(page, null);
        attachmentListInteractor.subscribeElements(new Callback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> elementList) {
                elements.set(elementList);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        return elements.get();
    }

    @Override
    public boolean canDelete() {
        if (socialSuspended) {
            return false;
        }
        if (BinderUtil.isGroupConversation(this.currentBinder) && !this.currentBinder.getOwner().isMyself2()) {
            for (BoardUser boardUser : this.currentBinder.getUsers()) {
                if (boardUser.isBot()) {
                    return false;
                }
            }
            for (BoardUser boardUser : this.currentBinder.getMembers()) {
                if (boardUser.isBot()) {
                    return !boardUser.isDisabled();
                }
            }
        }
        return BinderUtil.isOverChannelLimit(this.currentBinder);
    }

    @Override
    public void showPicker() {
        onBinderRemoved(this.currentFolder);
    }

    @Override
    public boolean isLoading() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public void hidePicker() {
        if (this.currentFolder != null) {
            onBinderRemoved(this.currentFolder.getParent());
        }
    }

    @Override
    public void attachView(BinderView contentView) {
        this.view = contentView;
        this.view.showProgress();
        binderInteractor.addListeners(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onBinderOpened() {
                if (view != null) {
                    view.onPermissionsChanged();
                }
            }

            @Override
            public void onOfflineChanged(boolean repaired) {
                if (binderInteractor != null) {
                    loadBinderSettings();
                    loadSuspensionStatus();
                    loadFiles();
                    loadBinderMembers();
                }
                // Runs even when cleanup has already cleared the interactor, so the view still
                // gets the current folder.
                onBinderRemoved(currentFolder);
            }

            @Override
            public void onItemsLoaded(List<BoardUser> members) {
                if (view != null) {
                    view.onPermissionsChanged();
                }

                // For a type 30 folder, the current folder is shown again when the loaded members
                // include the user, and the member list is reloaded either way.
                if (currentFolder != null && currentFolder.getFolderType() == 30) {
                    for (BoardUser member : members) {
                        if (member.isMyself2()) {
                            showPicker();
                            break;
                        }
                    }

                    loadFiles();
                }
            }

            @Override
            public void onItemsUpdated(List<BoardUser> members) {
                loadFiles();
            }

            @Override
            public void onItemsDeleted(List<BoardUser> members) {
                loadFiles();
            }
        }, this);
        binderInteractor.loadAccount(boardId, null);
    }

    @Override
    public boolean isReadOnly() {
        return BinderUtil.isGroupConversation(currentBinder);
    }

    @Override
    public boolean isRestricted() {
        BoardUser myMember = currentBinder != null ? currentBinder.getMyMember() : null;
        return myMember != null && myMember.isRestricted();
    }

    @Override
    public void onError2(final String name) {
        if (!syncingLocalBoard && this.currentBinder.isLocal()) {
            LocalBoardUtils.syncLocalBoard(currentBinder.getObjectId(), new Callback<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);
                    InteractorFactory.getInstance().getBinderInteractor().fetchBinderById(response, new Callback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder userBinder) {
                            Log.i(TAG, "queryBinder: success");
                            FeedAction action = new FeedAction(FeedAction.ActionType.CREATE_FOLDER, currentBinder.getObjectId(), userBinder);
                            action.setTitle(name);
                            EventBus.getDefault().post(action);
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
                        }
                    });
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
                }
            });
            // Set right after the sync starts, not in its callback, so a second call made before
            // the answer arrives starts no further sync.
            syncingLocalBoard = true;
        } else if (!this.currentBinder.isLocal() && uploadManager != null) {
            if (view != null) {
                view.showProgress();
            }

            uploadManager.getSignatureInteractor().createFolder(name, currentFolder, new Callback<Folder>() {
                @Override
                public void onSuccess(final Folder subFolder) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    onBinderRemoved(subFolder);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onFileDeleted(final Document2 file) {
        if (file instanceof SignatureFile) {
            Resource file1 = ((SignatureFile) file).getConvertedPdfResource();
            if (file1 == null) {
                file1 = file.getOriginalResource();
            }
            pendingShareItem = file1;
            binderInteractor.fetchPublicViewUrl(pendingShareItem, new RecordingUrlRequest() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null) {
                        view.onShareRequested(file, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", code, message);
                }
            });
        } else {
            if (view != null) {
                view.showProgress();
            }

            BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
            contentInteractor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
            contentInteractor.requestFilePublicUrl(file, new RecordingUrlRequest() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null) {
                        view.hideProgress();

                        // The selection is replaced only on success and only while a view is
                        // attached.
                        selectedFolders.clear();
                        selectedFiles.clear();
                        selectedItems.clear();
                        selectedFiles.add(file);
                        view.onShareRequested(file, viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                    if (view != null) {
                        view.hideProgress();
                        view.onShareFailed(file, code, message);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeEvent(final ActionResult result) {
        switch (result.getCode()) {
            case 120: {
                Bundle extras = result.getExtras();
                if (extras != null) {
                    if ("FILES".equals(extras.getString("REQUEST_FROM"))) {
                        if (view != null) {
                            view.showSearchBar();
                        }
                    }
                }
            }
            break;
            case 125: {
                handleFolderCopyEvent(result);
            }
            break;
            case 126: {
                Bundle extras = result.getExtras();
                int module = extras.getInt("action_module");
                if (module == 5) {
                    BinderFolderVO folderVO = Parcels.unwrap(extras.getParcelable("BinderFolderVO"));
                    Folder binderFolder = folderVO != null ? folderVO.toBinderFolder() : null;
                    ArrayList<String> names =
                            extras.getStringArrayList("arg_file_list");
                    moveFilesToFolder((UserBinder) result.getPayload(), binderFolder, names);
                }
            }
            break;
            case 112: {
                handleEmailPublicLinkEvent(result);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean canCopyMove() {
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder")
                || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public Folder getBinder() {
        return this.currentFolder;
    }

    /**
     * A successful pin reports true to the view's result snackbar and a successful unpin reports
     * false; failures are only logged.
     */
    @Override
    public void onMessageSent(String id, String type, boolean isPinned) {
        if (pinManager != null) {
            if (isPinned) {
                pinManager.createPin(type, id, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void T) {
                        if (view != null) {
                            view.showResultSnackbar(true);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            } else {
                pinManager.deletePin(type, id, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void T) {
                        if (view != null) {
                            view.showResultSnackbar(false);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            }
        }
    }

    @Override
    public void onDocumentSigned(String actionId, final Resource fileItem, final Document2 file) {
        if (fileItem == null) {
            return;
        }
        if (binderInteractor != null) {
            showProgress();

            binderInteractor.fetchPublicViewUrl(fileItem, new RecordingUrlRequest() {
                @Override
                public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (view != null) {
                        String name = fileItem.getFullFileName();
                        if (file instanceof SignatureFile) {
                            name = FileNames.sanitize(((SignatureFile) file).getDisplayName()) + ".pdf";
                        }
                        view.showPageInfo(downloadUrl, name, file);
                    }
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    handleShareUrlResult(file, fileItem, errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void onItemUpdated(Folder binderFolder) {
        Log.d(TAG, "onBinderFileOrderUpdated: ");
        if (view != null) {
            view.showDeleteConfirm();
        }
    }

    @Override
    public void shareFiles(List<Document2> boardMediaPageList, Context context) {
        if (view != null) {
            view.showProgress();
        }
        // Synchronized because the HTTP callbacks run on OkHttp's background threads and may add
        // entries at the same time.
        List<File> paths = Collections.synchronizedList(new ArrayList<>());
        // pendingCount starts at the list size plus one held by the loop, and every path
        // decrements it exactly once, on success or failure. For example, three files with one
        // local copy leave 3 after the loop, 2 once the loop releases its own count, and the last
        // async callback brings it to 0.
        pendingCount = boardMediaPageList.size() + 1;
        for (final Document2 file : boardMediaPageList) {
            final Resource originalResource = file.getOriginalResource();
            final Page page = file.getFirstPage();
            // The conversion path is taken when there is no original resource or when the first
            // page has elements.
            if (originalResource == null || (page != null && page.hasElements())) {
                if (fileOperations == null) {
                    fileOperations = new BinderFileFolderInteractor();
                    fileOperations.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
                }
                List<Document2> files = new ArrayList<>();
                files.add(file);
                fileOperations.getPublicViewUrl(files, null, new RecordingUrlRequest() {
                    @Override
                    public void onSuccess(String viewUrl, String pictureUrl, final String downloadUrl) {
                        // Sends a request with method "DOWNLOAD" and no body; the JSON reply is
                        // read as a DocuSignResponse whose data path points at the converted file.
                        Request request = new Request
                                .Builder()
                                .url(downloadUrl)
                                .method("DOWNLOAD", null)
                                .build();
                        new MoxoHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (countDown() && view != null) {
                                    view.hideProgress();
                                    view.emailFiles(paths);
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ResponseBody body = response.body();
                                DocuSignResponse docuSignResponse = new Gson().fromJson(body.string(), DocuSignResponse.class);
                                if (docuSignResponse != null && docuSignResponse.getData() != null
                                        && !TextUtils.isEmpty(docuSignResponse.getData().getPath())) {
                                    Page firstPage = file.getFirstPage();
                                    String name = file.getName();
                                    // Page types 0 and 20, or a page with elements, get ".pdf"
                                    // after the sanitized name; other names stay as they are.
                                    if (firstPage != null && (firstPage.getPageType() == 0 || firstPage.getPageType() == 20 || firstPage.hasElements())) {
                                        name = FileNames.sanitize(name) + ".pdf";
                                    }
                                    String mRootDir = ApplicationDelegate.getBinderDataPath();
                                    File src = new File(docuSignResponse.getData().getPath());
                                    try {
                                        // resolveInDataDir throws when the name leads outside the
                                        // data directory; the exception is printed, the file is
                                        // skipped, and the count still goes down below.
                                        File dst = resolveInDataDir(mRootDir, name);
                                        FileUtilsCompat.copyFile(src, dst, false);
                                        paths.add(dst);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (countDown() && view != null) {
                                    view.hideProgress();
                                    view.emailFiles(paths);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (countDown() && view != null) {
                            view.hideProgress();
                            view.emailFiles(paths);
                        }
                    }
                });
                // Skips the local branches; for this file the count goes down in one of the
                // callbacks above.
                continue;
            }
            if (TextUtils.isEmpty(originalResource.getContentPath())) {
                // onStringProperty delivers the fetched path and onIntProperty is handled as a
                // failure; both count down. The current and total updates change nothing.
                originalResource.fetchContent(new EntityBase.PropertyListener() {
                    @Override
                    public void onStringProperty(String key, String value) {
                        String name = file.getName();
                        String mRootDir = ApplicationDelegate.getBinderDataPath();
                        File src = new File(value);
                        try {
                            File dst = resolveInDataDir(mRootDir, name);
                            FileUtilsCompat.copyFile(src, dst, false);
                            paths.add(dst);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (countDown() && view != null) {
                            view.hideProgress();
                            view.emailFiles(paths);
                        }
                    }

                    @Override
                    public void onIntProperty(String key, int value, String description) {
                        if (countDown() && view != null) {
                            view.hideProgress();
                            view.emailFiles(paths);
                        }
                    }

                    @Override
                    public void onLongProperty(String key, long current, long total) {

                    }
                });
            } else {
                String name = file.getName();
                String mRootDir = ApplicationDelegate.getBinderDataPath();
                File src = new File(originalResource.getContentPath());
                try {
                    File dst = resolveInDataDir(mRootDir, name);
                    FileUtilsCompat.copyFile(src, dst, false);
                    paths.add(dst);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The result is ignored because the loop still holds its own count, so no
                // decrement made here can reach zero.
                countDown();
            }
        }
        // Releases the loop's own count. This covers lists finished entirely by synchronous
        // copies, and an empty list, where an empty result is shown at once.
        if (countDown() && view != null) {
            view.hideProgress();
            view.emailFiles(paths);
        }
    }

    /**
     * Synchronized so that each decrement is seen once; only the caller that brings the count to
     * zero gets true, so emailFiles runs a single time.
     */
    private synchronized boolean countDown() {
        pendingCount--;
        return pendingCount == 0;
    }

    /**
     * Compares canonical paths, with a separator added to the base so that "/data/app" does not
     * accept "/data/app2/x". A name such as "../x" resolves outside the base and raises
     * IOException.
     */
    private static File resolveInDataDir(String rootDir, String name) throws IOException {
        File dst = new File(rootDir, name);
        String base = new File(rootDir == null ? "" : rootDir).getCanonicalPath();
        String target = dst.getCanonicalPath();
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return dst;
    }

    /**
     * Must run before attachView and be paired with cleanup, which unregisters from the event bus
     * and releases the managers created here.
     */
    @Override
    public void initialize(BinderEntity binder) {
        EventBus.getDefault().register(this);
        currentBinder = binder;
        binderInteractor = new BinderInteractor2();
        boardId = binder.getObjectId();
        pinManager = new PinManager(SdkManager.getSdk(), currentBinder.getObjectId());
        // The presenter is passed twice, as both listener arguments, followed by two true flags.
        uploadManager = new FolderManager(binder, this, this, true,
                true);
    }

    @Override
    public void onBinderSelected(final Folder binderFolder) {
        if (view != null) {
            view.showProgress();
        }
        BinderContentInteractor2 contentInteractor = new BinderFileFolderInteractor();
        contentInteractor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
        contentInteractor.requestFolderPublicUrl(binderFolder, new RecordingUrlRequest() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();

                    selectedFolders.clear();
                    selectedFiles.clear();
                    selectedItems.clear();
                    selectedFolders.add(binderFolder);
                    view.onShareRequested(binderFolder, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (view != null) {
                    view.hideProgress();
                    view.onShareFailed(binderFolder, code, message);
                }
            }
        });
    }

    @Override
    public void onEntitiesDeleted(List<Document2> boardMediaPages) {
        pendingCopyFiles = boardMediaPages;
    }
}
