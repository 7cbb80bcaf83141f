/*
 * Creates a service request binder from a chosen channel template, then uploads the user's
 * attached files into it and reports progress and errors to a BinderContract.BinderListener view.
 * initialize must run before attachView, which loads and filters the channel templates.
 * onEntityAction may read the template binder to build role variables, and createServiceRequest
 * then creates the binder. When files are attached, the new binder is loaded and onOfflineChanged
 * sets up the file interactors and starts one upload per file. The fields requests, binder and
 * pendingCount carry this state between asynchronous callbacks.
 */
package app.servicerequest;

import android.text.TextUtils;

import app.chat.settings.ChatActionHandler;
import app.chat.settings.ToggleListener;
import app.feed.CoreManager;
import app.binder.support.InteractorFactory;
import app.livechat.MEPClientDelegate;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.SRChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Variable;
import com.belrazo.binder.model.interactor.ViewTokenInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.FileUtils;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import chat.ChatInfo;

import files.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays three roles: the entity-action listener that drives creation, the binder listener that
 * receives load events, and the chat action handler that accepts or rejects content.
 */
public class SRCreatePresenter implements BinderContract.EntityActionListener, BinderInteractor.BinderListener, ChatActionHandler {

    private static final String TAG = "SRCreatePresenter";

    /**
     * Null before attachView and after detachView; every use is null-checked, so callbacks that
     * arrive late are dropped.
     */
    private BinderContract.BinderListener view;

    /**
     * Created in initialize and used by attachView to fetch channel templates; cleanup releases it
     * but keeps the reference.
     */
    private SRChannelListInteractorImpl channelInteractor;
    /**
     * Loads the created binder; this presenter registers on it as a listener, so onOfflineChanged
     * follows the load.
     */
    private BinderInteractor binderPresenter;
    /**
     * The binder returned by creation; it is stored only when files are waiting, and
     * onOfflineChanged reads its board id.
     */
    private UserBinder binder;
    /**
     * Sends the uploads; it is null until onOfflineChanged and again after cleanup, and while null
     * each file is counted as done without being sent.
     */
    private FileImportInteractor binderInteractor;
    /**
     * Files waiting for the binder to be created and loaded; non-null from createServiceRequest
     * until onOfflineChanged submits them.
     */
    private List<FileInfo> requests;
    /**
     * Lists a folder's existing files so that each upload gets a distinct name; null until
     * onOfflineChanged.
     */
    private BinderFileFolderInteractor fileInteractor;
    // Number of file uploads that have not finished yet
    private int pendingCount = 0;

    /**
     * Checks the collected file paths against the allowed types first; on failure the whole batch
     * is rejected with error 2050 and nothing is sent. The upload branch runs only when
     * checkTotalCloudUsage returns false. An oversized total only warns the view through
     * onFilesTooLarge; the uploads still go ahead.
     */
    private void submitRequests(Folder folder, List<FileInfo> data) {
        List<String> fileNames = new ArrayList<>();
        for (FileInfo fileInfo : data) {
            fileNames.add(fileInfo.getFilePath());
        }
        if (!UserCapUtil.areFileTypesAllowed(fileNames)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        if (!UserCapUtil.checkTotalCloudUsage(data)) {
            if (FileUtils.totalExceedsLimit(data)) {
                if (view != null) {
                    view.onFilesTooLarge();
                }
            }
            // The counter is set to the batch size before any upload starts, so a callback that
            // fires synchronously cannot reach zero early. Example: with 3 files, if the first
            // finishes at once the count drops to 2 and nothing is reported yet.
            pendingCount = data.size();
            for (FileInfo fileInfo : data) {
                uploadAttachment(folder, fileInfo, null);
            }
        }
    }

    /**
     * Resolves a distinct file name in the folder, then uploads. Success and failure each
     * decrement pendingCount once. Success goes through finishIfDone and failure through
     * reportError, and the optional callback then gets the same result.
     */
    private void uploadAttachment(final Folder folder, final FileInfo fileInfo, Callback<Document2> callback) {
        loadSubFiles(folder, fileInfo.getFileName(), new Callback<String>() {
            @Override
            public void onCompleted(String filename) {
                // loadSubFiles reports null when there is no folder interactor or the listing
                // failed; the file is skipped but still counted as done, so the batch can finish.
                if (TextUtils.isEmpty(filename) || binderInteractor == null) {
                    pendingCount --;
                    finishIfDone();
                    return;
                }
                Callback<Document2> cb = new Callback<Document2>() {
                    @Override
                    public void onCompleted(Document2 file) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        // Decrementing before finishIfDone lets the last successful upload trigger
                        // onUploadFinished and onSaveSuccess.
                        pendingCount --;
                        finishIfDone();
                        if (callback != null) {
                            callback.onCompleted(file);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                        // A failure goes through reportError instead of finishIfDone, so a batch
                        // whose last upload fails ends without onSaveSuccess.
                        pendingCount --;
                        reportError(errorCode, errorMessage);
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }

                    }
                };
                // A Uri takes precedence over a local path when both are set; either way the name
                // from loadSubFiles is used.
                if (fileInfo.getUri() != null) {
                    binderInteractor.uploadResourceFileFromUri(null, folder, fileInfo.getUri(), filename, false, null, cb);
                } else if (!TextUtils.isEmpty(fileInfo.getLocalPath())) {
                    binderInteractor.uploadResourceFile2(null, folder, fileInfo.getLocalPath(), filename, false, null, cb);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                pendingCount --;
                reportError(errorCode, errorMessage);
            }
        });
    }

    /**
     * When this was the last pending upload, closes the batch as finishIfDone does but hides
     * loading instead of reporting success; the error is shown in both cases. Example: with two
     * files, if the first fails while one is still pending, only showError runs; if the second
     * then succeeds, finishIfDone reports onSaveSuccess.
     */
    private void reportError(int errorCode, String errorMessage) {
        if (pendingCount <= 0) {
            if (view != null) {
                view.onUploadFinished();
                view.hideLoading();
            }
        }

        if (view != null) {
            view.showError(errorCode, errorMessage);
        }
    }

    /**
     * Clears only the view; running uploads continue and their results are dropped.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * This override and the other logging-only overrides in this class change no state.
     */
    @Override
    public void onItemsLoaded(List<BoardUser> data) {
        Log.d(TAG, "onBinderMembersUpdated");
    }

    @Override
    public void onBinderOpened() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onBinderClosed() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onSyncStarted() {
        Log.d(TAG, "onBinderUpToDate");
    }

    @Override
    public void onSyncFinished() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    /**
     * Reached only after loadBinder, which createServiceRequest calls after storing binder, so
     * binder is non-null here. Only the first call after a request is created builds the
     * interactors and submits the stored requests.
     */
    @Override
    public void onOfflineChanged(boolean offline) {
        if (requests == null) {
            return;
        }
        // Builds the upload interactor for the newly created binder, identified by its board id,
        // and registers this presenter, a ChatActionHandler, as its file-allowed checker.
        binderInteractor = InteractorFactory.getInstance().createFileInteractor();
        BinderEntity binderEntity = new BinderEntity();
        binderEntity.setObjectId(binder.getBoardId());
        binderInteractor.setBinder(binderEntity);
        binderInteractor.setFileAllowedChecker(this);
        binderInteractor.setDestination(null, MEPClientDelegate.getChatContentHandler());
        // The folder interactor shares the same binder entity, so name clashes are checked against
        // the binder that receives the uploads.
        fileInteractor = new BinderFileFolderInteractor();
        fileInteractor.initializeWithDefaults(binderEntity, null, null);
        // A null folder is passed on unchanged to the folder listing and to every upload.
        submitRequests(null, requests);
        requests = null;
    }

    @Override
    public void onItemsUpdated(List<BoardUser> data) {
        Log.d(TAG, "onBinderMembersDeleted");
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onBinderDeleted");
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    /**
     * Releases the interactors. Nulling the upload and folder interactors makes any later upload
     * step skip sending and count its file as done. channelInteractor is released but its
     * reference is kept.
     */
    @Override
    public void cleanup() {
        if (channelInteractor != null) {
            channelInteractor.cleanup();
        }

        if (binderPresenter != null) {
            binderPresenter.cleanup();
            binderPresenter = null;
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }
    }

    @Override
    public void onItemProgress(BoardUser data, long percent) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onRequestWarning(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onStatusChanged(int status) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate update) {
        Log.d(TAG, "onUserEnterBinder");
    }

    /**
     * Shows loading, then either reads the template binder through its view token to derive role
     * variables, or creates the request directly when the template has no board id. A missing
     * binder or workflow, or a read error, ends in onSaveError.
     */
    @Override
    public void onEntityAction(BinderTemplate entity, String folderName, String validDays, List<FileInfo> requests) {
        if (view != null) {
            view.showLoading();
            view.onSaveStarted();
        }
        if (!TextUtils.isEmpty(entity.getTemplateBoardId())) {
            ViewTokenInteractor interactor = new ViewTokenInteractor();
            interactor.init(entity.getTemplateBoardViewToken());
            interactor.readBinder(null, new Callback<BinderEntity>() {
                @Override
                public void onCompleted(BinderEntity binderEntity) {
                    Log.d(TAG, "readBinder: success");
                    if (binderEntity != null) {
                        Workflow workflow = binderEntity.getWorkflow();
                        if (workflow != null) {
                            Map<String, String> map = workflow.getRoleLabels();
                            String templateVariableName = entity.getTemplateVariableName();
                            // The role-label keys become the creation variables, with the template
                            // variable bound to the current user.
                            Map<String, String> templateMap = buildTemplateMap(map, templateVariableName);
                            // Also writes the user's email into the matching workflow variable
                            // before collecting the automation roles.
                            List<Variable> list = filterAutomationRoles(workflow, templateVariableName);
                            createServiceRequest(entity, folderName, validDays, requests, null, entity.getTemplateBoardId(), templateMap, list);
                        } else if (view != null) {
                            view.onSaveError(null);
                        }
                    } else {
                        if (view != null) {
                            view.onSaveError(null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "readBinder: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.onSaveError(errorMessage);
                    }
                }
            });
        } else {
            createServiceRequest(entity, folderName, validDays, requests, null, null, null, null);
        }
    }

    /**
     * Changes the workflow's own Variable objects: the one named templateVariableName gets the
     * current user's email when that email is non-empty. Only variables of type
     * AutomationRoleEmail are returned, so the email set here reaches createServiceRequest only if
     * that variable has this type.
     */
    private List<Variable> filterAutomationRoles(Workflow workflow, String templateVariableName) {
        List<Variable> variables = workflow.getVariables();
        List<Variable> roleVariables = new ArrayList<>();
        // Returns a new empty list rather than null.
        if (variables.isEmpty()) {
            return roleVariables;
        }
        Iterator<Variable> iterator = variables.iterator();
        // The email is read once, before the loop, and reused for every variable.
        String email = MyProfileInteractorImpl.getInstance().getSettings().getEmail();
        while (iterator.hasNext()) {
            Variable variable = iterator.next();
            if (variable.getName().equals(templateVariableName)) {
                if (!TextUtils.isEmpty(email)) {
                    variable.setString_value(email);
                }
            }
            String type = variable.getType();
            if (type.equals("AutomationRoleEmail")) {
                roleVariables.add(variable);
            }
        }
        return roleVariables;
    }

    /**
     * Only the keys of the role-label map are used; its values are ignored. Example: keys Client
     * and Agent with templateVariableName Client give Client mapped to the current user id and
     * Agent mapped to the string ${Agent}.
     */
    private Map<String, String> buildTemplateMap(Map<String, String> map, String templateVariableName) {
        Set<String> varNames = map.keySet();
        Map<String, String> templateMap = new HashMap<>();
        for (String name : varNames) {
            if (TextUtils.equals(name, templateVariableName)) {
                templateMap.put(name, MyProfileInteractorImpl.getInstance().getSettings().getUserId());
            } else {
                // A role that does not match keeps a ${name} placeholder.
                templateMap.put(name, String.format("${%s}", name));
            }
        }
        return templateMap;
    }

    @Override
    public void onRequestCanceled(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    /**
     * Size is checked before type, so content that fails both reports only the size rejection. The
     * listener gets false on either rejection and true otherwise; a null listener just gets no
     * reply.
     */
    @Override
    public void handleAction(ChatInfo info, ToggleListener listener) {
        if (!AndroidUtils.isContentSizeAccepted(info)) {
            if (listener != null) {
                listener.onToggled(false);
            }
            if (view != null) {
                view.onContentSizeRejected();
            }
            return;
        } else if (!AndroidUtils.isContentTypeAccepted(info)) {
            if (listener != null) {
                listener.onToggled(false);
            }
            if (view != null) {
                view.onContentTypeRejected();
            }
            return;
        }
        if (listener != null) {
            listener.onToggled(true);
        }
    }

    @Override
    public void onItemsDeleted(List<BoardUser> data) {
        Log.d(TAG, "onBinderMembersCreated");
    }

    @Override
    public void onCompleted2() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    /**
     * Must run before attachView, which calls channelInteractor without a null check.
     */
    @Override
    public void initialize(Void params) {
        channelInteractor = new SRChannelListInteractorImpl();
        binderPresenter = new BinderInteractorImpl();
    }

    /**
     * Stores the view first, then loads the channel templates for the user's binder description
     * and filters them before passing them to onEntitiesLoaded.
     */
    @Override
    public void attachView(BinderContract.BinderListener view) {
        this.view = view;
        channelInteractor.queryItems(MyProfileInteractorImpl.getInstance().getBinderDescription(), new Callback<List<BinderTemplate>>() {
            @Override
            public void onCompleted(List<BinderTemplate> data) {
                Log.d(TAG, "retrieveSRChannels: ");
                // Deactivated relations are removed through the iterator, so only active ones
                // count in the template filter below.
                List<UserRelation> relations = CoreManager.getInstance().getSyncManager().getMemberList();
                Iterator<UserRelation> iterator = relations.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().isDeactivated()) {
                        iterator.remove();
                    }
                }
                // Drop deleted channels, and restricted ones while any relation remains
                Iterator<BinderTemplate> iterator1 = data.iterator();
                while (iterator1.hasNext()) {
                    BinderTemplate temp = iterator1.next();
                    if (temp.isDeleted()) {
                        iterator1.remove();
                    } else if (temp.isUnassignedClientOnly() && relations.size() > 0) {
                        iterator1.remove();
                    }
                }
                // Reads the field rather than the shadowing parameter, so a detach before the
                // reply suppresses the update.
                if (SRCreatePresenter.this.view != null) {
                    SRCreatePresenter.this.view.onEntitiesLoaded(data);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, errorMsg);
                if (SRCreatePresenter.this.view != null) {
                    SRCreatePresenter.this.view.showError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Stores the files before the asynchronous create so that onOfflineChanged can find them. On
     * completion, a null binder reports onSaveError, and a binder with no files reports
     * onSaveSuccess at once. Otherwise the binder is kept and loaded, and the uploads start from
     * onOfflineChanged.
     */
    private void createServiceRequest(BinderTemplate srChannel, final String name,
                                      final String validTime, List<FileInfo> fileInfoList,
                                      String folderId, String boardId, Map<String, String> variables, List<Variable> roleVariables) {
        Log.d(TAG, "createServiceRequest: ");
        requests = fileInfoList;
        // folderId is null from both shown callers; boardId, variables and roleVariables are set
        // only on the template path.
        InteractorFactory.getInstance().getBinderInteractor().createBinderWithOptions(
                name,
                validTime,
                srChannel.getSequence(),
                false,
                true,
                folderId,
                boardId,
                variables,
                roleVariables,
                new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder item) {
                        // An empty file list is handled like no files and ends in onSaveSuccess.
                        if (item == null || requests == null || requests.size() <= 0) {
                            if (view != null) {
                                if (item == null) {
                                    view.onSaveError(null);
                                } else {
                                    view.onSaveSuccess();
                                }
                            }
                            return;
                        }
                        binder = item;
                        // Registering before loadUserBinder lets the load's listener callbacks
                        // reach this presenter.
                        binderPresenter.addBinderListener(SRCreatePresenter.this);
                        binderPresenter.loadUserBinder(item, null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.onSaveError(errorMessage);
                        }
                    }
                });
    }

    /**
     * Reports completion and success once no uploads remain; the <= test also holds if the count
     * goes below zero.
     */
    private void finishIfDone() {
        if (pendingCount <= 0) {
            if (view != null) {
                view.onUploadFinished();
                view.onSaveSuccess();
            }
        }
    }

    /**
     * Answers only through onCompleted: a name from makeUniqueNameAmong on success, or null when
     * there is no folder interactor or the listing fails, which uploadAttachment treats as skip
     * and count.
     */
    private void loadSubFiles(final Folder folder, final String filename, final Callback<String> callback) {
        if (fileInteractor == null) {
            callback.onCompleted(null);
            return;
        }
        fileInteractor.subscribeFiles(folder, new Callback<List<Document2>>() {
            @Override
            public void onCompleted(List<Document2> files) {
                // The new name is derived from the requested filename and the files currently in
                // the folder.
                String filename_new = BinderFileUtil.makeUniqueNameAmong(filename, files);
                callback.onCompleted(filename_new);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                // A listing error is reported as a null name rather than through onError, so the
                // caller's onError path is not used from here.
                callback.onCompleted(null);
            }
        });
    }
}
