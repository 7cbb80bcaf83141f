/*
 * Drives a binder feed screen by linking a view to interactors for the binder, its messages,
 * files, imports, participants and workflow steps. The call order is initialize(), then
 * attachBinderView(), then the BinderListener callbacks. initialize() registers on the EventBus
 * and creates the binder interactor. attachBinderView() resolves the binder id, rebuilds the
 * per-binder interactors and loads the account. Later binder events such as onOfflineChanged and
 * onSyncStarted build the draft flow, the workflow subscriptions and the owner capabilities. The
 * file-creating methods first resolve a unique name, then import, and then send the server
 * response either straight away or through a deferred request into onFilesReady. cleanup() tears
 * all of this down and unregisters from the EventBus.
 */
package app.feed2;

import app.ApplicationDelegate;
import app.ui.BasePresenter;

import android.net.Uri;
import android.text.TextUtils;

import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import draft.ChatMessageDraft;
import files.FileInfo;
import app.contact.vcard.AsyncMessageTask;
import app.feed.PinManager;
import app.feed.model.ActionResult;
import util.FileNames;
import app.livechat.MEPChatFeed;
import app.livechat.MEPClientDelegate;
import app.thirdparty.ThirdPartyCallback;
import app.push.BinderNotificationManager;
import kotlin.Unit;
import richtext.EmojiReplacer;

import apimodel.ApiResponse;
import apimodel.ResponseData;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.DeferredFileUploading;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.ActivitiesListener;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor;
import com.belrazo.binder.model.interactor.BinderWorkflowStepInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.MessageCallback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.ParticipantInteractor;
import com.belrazo.binder.model.interactor.ReminderInteractor;
import com.belrazo.binder.model.interactor.WorkflowInteractor;
import com.belrazo.binder.model.interactor.WorkflowLibraryInteractor;
import com.belrazo.binder.model.interactor.WorkflowListener;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.ModelHolder;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.FileUtils;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * T is the view type and K is the type held in baseObject. The presenter passes itself as the
 * listener to its interactors, so binder, item and participant events come back to the methods
 * below. Subclasses extend behaviour through onFilesReady, createBinderInteractor and
 * createFlowInteractor.
 */
public abstract class BinderPresenter<T extends FeedView, K extends EntityBase> extends BasePresenter<T,BoardItem>
        implements ParticipantInteractor.ParticipantActionListener,
        BinderInteractor.BinderListener,
        BinderItemInteractor.BinderItemListener,
        ParticipantInteractor.ParticipantListener {
    /**
     * Shared log tag, also used by the helper classes of this package for their log lines.
     */
    static final String TAG = "c";

    /**
     * When non-empty, this id wins over the flow's binder id and the Task's binder id in
     * attachBinderView, and over binderObject's id in markBinderAccessed.
     */
    private String overrideBinderId = null;

    /**
     * Created in initialize() and set to null by cleanup(), so any callback that runs after
     * cleanup sees null here.
     */
    protected BinderInteractor binderInteractor;
    /**
     * Rebuilt by initFlow() on each attempt and bound to draftFlow.
     */
    protected ParticipantInteractor flowInteractor;
    /**
     * Package-visible because UrlPreviewParseListener reaches it through the presenter to store a
     * fetched link preview.
     */
    protected BinderItemInteractor messageInteractor;
    /**
     * resolveFileName, resolveFileNames, uploadFiles and uploadLocalUris use this without a null
     * check. Either initialize() with a flow or attachBinderView() with a resolvable binder id
     * must have run first.
     */
    private BinderContentInteractor2 fileInteractor;
    /**
     * Replaced together with binderObject in attachBinderView. The callbacks of the create methods
     * re-check it for null, because cleanup can run while a name is still being resolved.
     */
    protected FileImportInteractor fileImportInteractor;

    /**
     * Looked up from SharedCache by binder id. It is used only to give the import interactor a
     * checker for allowed files.
     */
    private ChatController chatController;

    /**
     * Public because CopyFilesCallback reads its object id as the copy destination.
     * attachBinderView replaces it with a fresh entity for the resolved binder id.
     */
    public BinderEntity binderObject;
    /**
     * Created lazily by setPin for the binder id current at that moment. cleanup() only resets it,
     * so a later setPin reuses the same manager.
     */
    private PinManager pinInteractor;
    /**
     * Either the item passed to initialize() or the item that loadBaseObjectFlow fetches. initFlow
     * does nothing while this is null.
     */
    protected BoardItem flow;
    //the copy of the flow, make changes on it
    protected BoardItem draftFlow;
    /**
     * Set by selectActivity and consumed by sendPendingMessage, which clears it afterwards.
     */
    protected BinderFeed selectedActivity;

    /**
     * Exists only for workflow binders. It is rebuilt on every onOfflineChanged and watches the
     * steps for removal, hiding and changes.
     */
    private WorkflowInteractor flowStepInteractor;
    /**
     * Subscribes to the activities of a single step. It is created only when baseObject is a mock
     * that belongs to a workflow step.
     */
    private WorkflowLibraryInteractor stepActivityInteractor;
    /**
     * Becomes true after a successful initFlow refresh. While it is false, onSyncStarted retries
     * initFlow.
     */
    private boolean flowValid;
    /**
     * Filled from fetchOwnerCap. It keeps its previous value when the result lacks the key.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Owner tags from fetchOwnerCap. While this is null, the show and allow checks below return
     * true.
     */
    private Map<String, String> tags;
    /**
     * Together with flowSkipped, decides whether markBinderAccessed marks the binder's unread
     * items as read.
     */
    protected boolean flowPending;
    protected boolean flowSkipped = false;
    /**
     * Maps an upload request id to a Document2 built from a pending URI-upload response.
     * onFileDescriptorCompleted finishes and removes the entry, and cleanup() clears the map.
     */
    protected Map<String, Document2> requestFiles = new HashMap<>();

    /**
     * Public entity that the screen is about. initFlow and the workflow step listener may replace
     * it with a base object taken from the flow or the step.
     */
    public K baseObject;

    /**
     * Replaced as a whole by refreshMembers after both members and teams arrive, then passed to
     * the view in showShareResult.
     */
    protected List<BoardUser> members = new ArrayList<>();

    /**
     * Filled once by getCachedStep. It is not reset when baseObject is reassigned later, so the
     * first step found stays in use.
     */
    private WorkflowStep cachedStep = null;

    /**
     * A mock baseObject is taken to stand for a workflow step. Only in that case does a changed
     * step replace baseObject, and only then are the step's own activities subscribed.
     */
    protected boolean isWorkflowStep() {
        return baseObject != null && baseObject.isMock();
    }

    /**
     * Asks a BinderTransaction, Task or SignatureFile for its step. Any other type, or a null
     * baseObject, yields null, and the lookup runs again on the next call because the cache is
     * still empty.
     */
    private WorkflowStep getCachedStep() {
        if (cachedStep == null) {
            if (baseObject instanceof BinderTransaction) {
                cachedStep = ((BinderTransaction) baseObject).getWorkflowStep();
            } else if (baseObject instanceof Task) {
                cachedStep = ((Task) baseObject).getWorkflowStep();
            } else if (baseObject instanceof SignatureFile) {
                cachedStep = ((SignatureFile) baseObject).getWorkflowStep();
            }
        }
        return cachedStep;
    }

    /**
     * Wraps the draft's chat and the attached object for the host's third-party callback. The
     * first argument is always passed as null.
     */
    private static void startMeetingCall(ThirdPartyCallback l, ChatMessageDraft d, Attachable b) {
        // The chat feed wraps the draft's message, and ModelHolder wraps the attached object,
        // before both go to the callback.
        MEPChatFeed chatFeed = new MEPChatFeed(d.getMessage());
        ModelHolder chatTask = new ModelHolder(b);
        l.onAction(null, chatFeed, chatTask);
    }

    /**
     * Two chained requests: members first, then teams. The view is updated only when both succeed.
     * A failure in either one is only logged, and the members field keeps its old list.
     */
    private void refreshMembers() {
        if (binderInteractor != null) {
            binderInteractor.subscribeMembers(false, new Callback<List<BoardUser>>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveMembers errorCode={},message={}",
                            errorCode, message);
                }

                @Override
                public void onSuccess(final List<BoardUser> members) {
                    // The teams request is issued only from inside the members success callback,
                    // so teams are never fetched when the member fetch fails.
                    binderInteractor.subscribeTeams(new Callback<List<BoardUser>>() {
                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "subscribeTeams errorCode={},message={}",
                                    errorCode, message);
                        }

                        @Override
                        public void onSuccess(List<BoardUser> teams) {
                            // Here members is the onSuccess parameter of the outer callback, not
                            // the field, so the teams are appended to the freshly delivered member
                            // list.
                            members.addAll(teams);
                            // The field now refers to that combined list, the same one shown as
                            // signers just below.
                            BinderPresenter.this.members = members;
                            if (view != null) {
                                view.showSigners(members);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Posts event code 197 on the default EventBus. This presenter's own subscriber reacts only to
     * code 222.
     */
    private void postBinderRefresh() {
        ActionResult event = new ActionResult(197);
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    /**
     * Adapter for DeferredFileUploading. Results that arrive late go through the same path as immediate
     * ones. The return value is always null.
     */
    private Unit onUrlFileCreated(ApiResponse res) {
        handleCreateFileResponse(res);

        return null;
    }

    /**
     * Deferred path for URI uploads. A late response is stored in requestFiles like an immediate
     * one, and null is returned as the Kotlin Unit value.
     */
    private Unit onUriFileUploaded(ApiResponse res) {
        handleCreateFileResponseForUriFile(res);

        return null;
    }

    /**
     * The result of isOverChannelLimit goes straight into setEditable, so editability and
     * canWrite() always agree.
     */
    private void updateCanWriteState() {
        boolean status = BinderUtil.isOverChannelLimit(binderObject);
        if (view != null) {
            view.setEditable(status);
        }
    }

    /**
     * Deferred path for uploads by file path. It sends a late response to onFilesReady in the same
     * way as an immediate one.
     */
    private Unit onResourceFileUploaded(ApiResponse res) {
        handleCreateFileResponse(res);

        return null;
    }

    /**
     * Used when no flow was supplied. It finds the current copy of baseObject by id among the
     * subscribed transactions or signature files, fetches its board item, and then runs initFlow.
     * No match, or a baseObject of any other type, only hides the progress. Errors are only
     * logged.
     */
    private void loadBaseObjectFlow() {
        if (baseObject instanceof BinderTransaction) {
            binderInteractor.subscribeTransactions(new Callback<List<BinderTransaction>>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeTransactions errorCode={},message={}",
                            errorCode, message);
                }

                @Override
                public void onSuccess(List<BinderTransaction> transactions) {
                    BinderTransaction foundTransaction = null;
                    for (BinderTransaction transaction : transactions) {
                        // TextUtils.equals also treats two null ids as equal.
                        if (TextUtils.equals(transaction.getId(), baseObject.getId())) {
                            foundTransaction = transaction;
                            break;
                        }
                    }
                    if (foundTransaction != null) {
                        binderInteractor.fetchItemInfo(foundTransaction, new Callback<BoardItem>() {
                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "fetchFlow errorCode={},message={}",
                                        errorCode, message);
                            }

                            @Override
                            public void onSuccess(BoardItem boardItem) {
                                // flow must be set before initFlow, which returns early while flow
                                // is null. draftFlow already exists because onOfflineChanged
                                // creates it before calling this method.
                                flow = boardItem;
                                draftFlow.setId(boardItem.getId());
                                draftFlow.setObjectId(boardItem.getBinderId());
                                initFlow();
                            }
                        });
                    } else {
                        BinderPresenter.this.hideProgress();
                    }
                }
            });
        } else if (baseObject instanceof SignatureFile) {
            // Same steps as the transaction branch, but the search runs over the signature files
            // of the file interactor.
            fileInteractor.retrieveSignatureFiles(new Callback<List<SignatureFile>>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveSignatureFiles errorCode ={} message={}", errorCode, message);
                }

                @Override
                public void onSuccess(List<SignatureFile> result) {
                    SignatureFile foundSignatureFile = null;
                    for (SignatureFile signatureFile : result) {
                        if (TextUtils.equals(signatureFile.getId(), baseObject.getId())) {
                            foundSignatureFile = signatureFile;
                            break;
                        }
                    }
                    if (foundSignatureFile != null) {
                        binderInteractor.fetchItemInfo(foundSignatureFile, new Callback<BoardItem>() {
                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "fetchFlow errorCode ={} message={}", errorCode, message);
                            }

                            @Override
                            public void onSuccess(BoardItem result) {
                                flow = result;
                                draftFlow.setId(result.getId());
                                draftFlow.setObjectId(result.getBinderId());
                                initFlow();
                            }
                        });
                    } else {
                        BinderPresenter.this.hideProgress();
                    }
                }
            });
        } else {
            hideProgress();
        }
    }

    /**
     * Must be called before attachBinderView when no flow is given, because a Task's binder id is
     * read there.
     */
    public void setBaseObject(K baseObject) {
        this.baseObject = baseObject;
    }

    /**
     * Must be set before attachBinderView to take effect on which binder is opened.
     */
    public void setOverrideBinderId(String binderId) {
        overrideBinderId = binderId;
    }

    public void setFlowSkipped(boolean skipped) {
        flowSkipped = skipped;
    }

    /**
     * Turning pending on marks the binder as accessed right away. Turning it off does nothing
     * more.
     */
    public void setFlowPending(boolean pending) {
        flowPending = pending;
        if (pending) {
            markBinderAccessed();
        }
    }

    /**
     * Registers on the EventBus first, so every call needs a matching cleanup(). The binder
     * interactor is created even for a null flow. With a flow, the binder entity and the import,
     * message and file interactors are built for the flow's binder id, and attachBinderView may
     * replace them later.
     */
    public void initialize(BoardItem flow) {
        // Paired with org.greenrobot.eventbus.EventBus.getDefault().unregister(this) in destroy().
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        binderInteractor = createBinderInteractor();
        if (flow == null) {
            return;
        }
        this.flow = flow;
        binderObject = new BinderEntity();
        binderObject.setObjectId(flow.getBinderId());
        fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.setBinder(binderObject);
        messageInteractor = new BinderFeedsInteractor();
        messageInteractor.addItemsListener(binderObject, this);
        fileInteractor = new BinderFileFolderInteractor();
        fileInteractor.initializeWithDefaults(binderObject, null, null);
    }

    /**
     * The binder id is resolved in this order: overrideBinderId, then the flow's binder id, then a
     * Task baseObject's binder id. For example, with an empty override and a null flow, a Task
     * whose binder id is B opens B. When no id is found, the view is attached and nothing else
     * happens.
     */
    public void attachBinderView(T v) {
        super.attachView(v);
        view = v;

        String binderId = overrideBinderId;
        if (TextUtils.isEmpty(binderId)) {
            if (flow != null) {
                binderId = flow.getBinderId();
            }
            if (TextUtils.isEmpty(binderId)) {
                if (baseObject != null && baseObject instanceof Task) {
                    binderId = ((Task) baseObject).getBinderId();
                }
            }
        }
        // initialize() must have run, because binderInteractor is used below without a check.
        if (!TextUtils.isEmpty(binderId)) {
            showProgress();

            // initialize binderObject for the visitor
            binderObject = new BinderEntity();
            binderObject.setObjectId(binderId);

            // Each old interactor is cleaned before it is replaced, so listeners from an earlier
            // attach or from initialize() do not keep firing.
            if (fileInteractor != null) {
                fileInteractor.cleanup();
            }
            fileInteractor = new BinderFileFolderInteractor();
            fileInteractor.initializeWithDefaults(binderObject, null, null);

            // The listener is added before loadAccount, so the binder events that follow reach
            // onOfflineChanged, onSyncStarted and the other callbacks of this class.
            binderInteractor.addBinderListener(this);
            binderInteractor.loadAccount(binderId, null);

            if (fileImportInteractor != null) {
                fileImportInteractor.cleanup();
            }
            fileImportInteractor = new FileImportInteractorImpl();
            fileImportInteractor.setBinder(binderObject);
            fileImportInteractor.setDestination(null, MEPClientDelegate.getChatContentHandler());

            // When no ChatController is cached for this binder id, no checker for allowed files is
            // set on the import interactor.
            chatController = (ChatController) SharedCache.getInstance().get(binderId, "ChatController");
            if (chatController != null) {
                fileImportInteractor.setFileAllowedChecker(chatController.getHost());
            }

            if (messageInteractor != null) {
                messageInteractor.cleanup();
            }
            messageInteractor = new BinderFeedsInteractor();
            messageInteractor.addItemsListener(binderObject, this);
            messageInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
            // Without a third-party callback the pre-action hook is explicitly set to null.
            ThirdPartyCallback l = MEPClientDelegate.getThirdPartyCallback();
            // With a third-party callback, each draft and attached object is forwarded to
            // startMeetingCall through the subscribed lambda.
            if (l != null) {
                messageInteractor.subscribe((d, b) -> {
                    startMeetingCall(l, d, b);
                });
            } else {
                messageInteractor.subscribe(null);
            }
        }
    }

    /**
     * Each interactor is cleaned and set to null, so the null-checked methods become no-ops
     * afterwards. The pin manager is only reset, not dropped.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (messageInteractor != null) {
            messageInteractor.cleanup();
            messageInteractor = null;
        }

        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }

        if (selectedActivity != null) {
            selectedActivity = null;
        }

        if(fileImportInteractor !=null) {
            fileImportInteractor.cleanup();
            fileImportInteractor =null;
        }

        if (pinInteractor != null) {
            pinInteractor.reset();
        }

        if (flowStepInteractor != null) {
            flowStepInteractor.cleanup();
            flowStepInteractor = null;
        }

        if (stepActivityInteractor != null) {
            stepActivityInteractor.cleanup();
            stepActivityInteractor = null;
        }

        // A failure from unregister(this) is only logged, so requestFiles is still cleared.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            Log.e(TAG, "unregister error");
        }
        // Runs even when unregistering threw, so pending URI-upload entries never outlive the
        // presenter.
        requestFiles.clear();
    }

    @Override
    public void onFlowDeleted() {
        if (view != null) {
            view.showAlertAndClose();
        }
    }

    /**
     * Checks the owner first, then the creator. Either one counts when it is the current user or
     * the current user's team. A null binderObject, or neither party matching, gives false.
     */
    public boolean hasOwnerRights() {
        if (binderObject != null) {
            if (binderObject.getOwner() != null &&
                    (binderObject.getOwner().isMyself() || binderObject.getOwner().isMyTeam())) {
                return true;
            } else if (binderObject.getCreator() != null &&
                    (binderObject.getCreator().isMyself() || binderObject.getCreator().isMyTeam())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the isOverChannelLimit result, the same value that updateCanWriteState gives to the
     * view.
     */
    public boolean canWrite() {
        boolean channelType = BinderUtil.isOverChannelLimit(binderObject);
        Log.d(TAG, "canWrite() binderObject={}, return {}", binderObject, channelType);
        return channelType;
    }

    /**
     * A binder that has not been built yet counts as unlocked.
     */
    public boolean isLocked() {
        if (binderObject != null) {
            return binderObject.isLocked();
        }
        return false;
    }

    public boolean canUploadFile() {
        return false;
    }

    /**
     * A null file does nothing. Otherwise it records a scan event for the file with the type
     * "PDF".
     */
    protected void previewPdfFile(String fileName, Document2 requestFile) {
        if (requestFile == null) {
            return;
        }
        PostActivityUtil.logFileScanned(requestFile, "PDF");
    }

    public void onCompleteTodo(boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
    }

    public BinderEntity getBinderObject() {
        return binderObject;
    }

    /**
     * Only a PENDING response yields a file. The id comes from the "item_id" of the first entry in
     * the "file_id" list, or, when that list is missing or empty, from a "file_id" string. For
     * example, data {"file_id":[{"item_id":"A"}]} gives id A, and {"file_id":"B"} gives id B.
     */
    protected void handleCreateFileResponse(ApiResponse response) {
        if (response == null) {
            return;
        }

        Document2 requestFile = null;
        if (response.getStatus() == ApiResponse.ResponseStatus.PENDING) {
            ResponseData respData = response.getData();
            if (respData != null) {
                String id = null;
                // When the list exists but its first entry is null, the id stays null and no file
                // is reported.
                List<ResponseData> files = respData.getList("file_id");
                if (files != null && !files.isEmpty()) {
                    ResponseData file = files.get(0);
                    if (file != null) {
                        id = file.getString("item_id");
                    }
                } else {
                    id = respData.getString("file_id");
                }

                Log.d(TAG, "handleCreateFileResponse(), id={}", id);
                // The new Document2 carries only the id and the current binder's object id.
                // binderObject must therefore be non-null here.
                if (!TextUtils.isEmpty(id)) {
                    requestFile = new Document2();
                    requestFile.setId(id);
                    requestFile.setObjectId(binderObject.getObjectId());
                }
            }
        }

        // Any other status, missing data or an empty id ends here without calling onFilesReady.
        if (requestFile != null) {
            onFilesReady(Arrays.asList(requestFile), null);
        }
    }

    /**
     * The name is first made unique among the binder's files, and then a web note is created from
     * the url, coordinates and html. The created document goes directly to onFilesReady rather
     * than through a response.
     */
    public void createWebFile(final String url, String fileName, final int x, final int y, final String html) {
        resolveFileName(null, fileName, new Callback<String>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onSuccess(String fileName) {
                // The name lookup is asynchronous, so cleanup() may have run in the meantime. In
                // that case the creation is dropped.
                if (fileImportInteractor == null) {
                    return;
                }
                // When the created document is null, onFilesReady is not called.
                fileImportInteractor.createWebNote2(null, url, fileName, x, y, html, true, null, -1,
                        new Callback<Document2>() {
                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, message);
                            }

                            @Override
                            public void onSuccess(Document2 requestFile) {
                                if (requestFile == null) {
                                    return;
                                }
                                onFilesReady(Arrays.asList(requestFile), null);
                            }
                        });
            }
        });
    }

    /**
     * A URI is preferred over a path, and with neither set nothing is uploaded. A URI upload
     * reports its file in two steps: the response is stored in requestFiles, and
     * onFileDescriptorCompleted then calls onFilesReady. A path upload calls onFilesReady directly
     * from the response.
     */
    public void uploadResourceFile(Folder folder, final FileInfo fileInfo, String fileName, final boolean isPreview) {
        if (fileInfo == null) {
            Log.e(TAG, "uploadResourceFile fileInfo is null");
            return;
        }

        if (fileImportInteractor != null) {
            final MessageCallback<Document2> importCallback = new MessageCallback<Document2>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (view != null) {
                        view.showError(errorCode, message);
                    }
                }

                @Override
                public void onSuccess(Document2 requestFile) {
                    Log.i(TAG, "uploadResourceFile onCompleted");
                    if (view != null) {
                        view.hideProgress();
                    }
                    // A preview is requested only after success and only when the caller asked for
                    // one. It uses the document that the import returned.
                    if (isPreview)
                        previewPdfFile(fileInfo.getName(), requestFile);
                }

                // The same request id links this callback to the entry that
                // handleCreateFileResponseForUriFile stored. The entry is removed after use so
                // that a file is reported only once.
                @Override
                public void onFileDescriptorCompleted(String requestId) {
                    Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", requestId);

                    Document2 requestFile = requestFiles.get(requestId);
                    if (requestFile != null) {
                        onFilesReady(Arrays.asList(requestFile), null);
                        requestFiles.remove(requestId);
                    }
                }
            };
            // A fresh UUID keys both the deferred request and, for URI uploads, the entry in
            // requestFiles.
            String requestId = UUID.randomUUID().toString();

            ApiResponse res;

            if (fileInfo.getUri() != null) {
                res = fileImportInteractor.uploadResourceFileFromUri(requestId, folder, fileInfo.getUri(), fileName, true, null, importCallback);
                // A waiting response gets its real result later through DeferredFileUploading
                // under this request id. Otherwise the returned response is handled at once. The
                // response is assumed to be non-null.
                if (res.isWaiting()) {
                    fileImportInteractor.putDeferredRequest(requestId, new DeferredFileUploading(this::onUriFileUploaded));
                } else {
                    handleCreateFileResponseForUriFile(res);
                }
            } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
                res = fileImportInteractor.uploadResourceFile2(requestId, folder, fileInfo.getPath(), fileName, true, null, importCallback);
                if (res.isWaiting()) {
                    fileImportInteractor.putDeferredRequest(requestId, new DeferredFileUploading(this::onResourceFileUploaded));
                } else {
                    handleCreateFileResponse(res);
                }
            }
        }
    }

    /**
     * The checks run in order. A disallowed type shows error 2050. A file that is too large
     * returns without any message. A missing import interactor also returns. The info object is
     * dereferenced at once, so it must not be null.
     */
    public void createImageFile(AsyncMessageTask.ImageInfo info) {
        if(!UserCapUtil.isFileTypeAllowed(info.fileType))
        {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        // Unlike the type check, this rejection shows no error in the view.
        if(UserCapUtil.isFileSizeExceeded(info.path))
        {
            return;
        }

        if (fileImportInteractor == null) {
            return;
        }
        // forceThumbnail switches withThumbnail on, and that flag decides below whether the
        // thumbnail is sent at all.
        if (info.forceThumbnail) {
            info.withThumbnail = true;
        }

        // Without a path nothing is created, and no error is reported.
        if (!TextUtils.isEmpty(info.path)) {
            String fileName = new File(info.path).getName();
            resolveFileName(null, fileName, new Callback<String>() {
                // Adapter from the deferred Kotlin function type to handleCreateFileResponse.
                private Unit handle(ApiResponse res) {
                    handleCreateFileResponse(res);

                    return null;
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onSuccess(String fileName) {
                    String requestId = UUID.randomUUID().toString();
                    // A failed import shows its error. The created file reaches onFilesReady
                    // through the response path, not through this callback's onSuccess.
                    ApiResponse res = fileImportInteractor.createImageFile2(requestId, null,
                            info.path, fileName, info.width, info.height,
                            info.withThumbnail ? info.thumbnail : null, info.path, true, null,
                            new Callback<Document2>() {
                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "createImageFile onError(), errorCode={}, message={}",
                                            errorCode, message);

                                    if (view != null) {
                                        view.showError(errorCode, message);
                                    }
                                }

                                @Override
                                public void onSuccess(Document2 requestFile) {
                                    Log.i(TAG, "createImageFile onCompleted()");
                                }
                            });
                    // Same split as the other uploads: either defer the response under the request
                    // id or handle it now.
                    if (res.isWaiting()) {
                        fileImportInteractor.putDeferredRequest(requestId, new DeferredFileUploading((r) -> {
                            return handle(r);
                        }));
                    } else {
                        handleCreateFileResponse(res);
                    }
                }
            });
        }
    }

    /**
     * Each image goes through createImageFile on its own, so one image that fails a check does not
     * stop the others. A null list is logged, and an empty list returns quietly.
     */
    public void createImageFiles(List<AsyncMessageTask.ImageInfo> infoList) {
        if (infoList == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        if (infoList.isEmpty()) {
            return;
        }

        // The images are started in list order, but the uploads run asynchronously and may finish
        // in any order.
        for (AsyncMessageTask.ImageInfo mediaInfo : infoList) {
            createImageFile(mediaInfo);
        }
    }

    /**
     * Needs both an info object and a URI. The type check shows error 2050. An exceeded size limit
     * returns silently.
     */
    public void createVideoFile(AsyncMessageTask.VideoInfo info) {
        if (info == null || info.uri == null) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }

        if(!UserCapUtil.isFileTypeAllowed(info.getFileType()))
        {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        //single video size check
        if(UserCapUtil.checkUploadSizeLimit(info.getSize()))
        {
            // A true result from checkUploadSizeLimit aborts the upload without showing an error.
            return;
        }
        //space check
        if(FileUtils.sumExceedsLimit(new long[]{info.getSize()}))
        {
            // Exceeding the space sum does not stop the upload. It only shows the progress
            // indicator.
            if (view != null) {
                view.showProgress();
            }
        }

        // The name is resolved among existing files, and then the video is uploaded by URI or,
        // failing that, by path. The result handling is the same as in uploadResourceFile.
        resolveFileName(null, info.getName(), new Callback<String>() {
            private Unit uploadFile(ApiResponse res) {
                handleCreateFileResponseForUriFile(res);

                return null;
            }

            private Unit handle(ApiResponse res) {
                handleCreateFileResponse(res);

                return null;
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "findNextFileName errorCode={},message={}",
                        errorCode, message);
            }

            @Override
            public void onSuccess(String fileName) {
                if (fileImportInteractor == null) {
                    return;
                }

                // Both success and failure hide the progress that the space check may have shown.
                MessageCallback<Document2> importCallback = new MessageCallback<Document2>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.hideProgress();
                            view.showError(errorCode, message);
                        }
                    }

                    @Override
                    public void onFileDescriptorCompleted(String requestId) {
                        Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", requestId);

                        Document2 requestFile = requestFiles.get(requestId);
                        if (requestFile != null) {
                            onFilesReady(Arrays.asList(requestFile), null);

                            requestFiles.remove(requestId);
                        }
                    }

                    @Override
                    public void onSuccess(Document2 requestFile) {
                        Log.i(TAG, "createVideoFile() onCompleted");
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                };
                String requestId = UUID.randomUUID().toString();
                ApiResponse res;

                // A URI upload records its file in requestFiles, and onFileDescriptorCompleted
                // later reports it through onFilesReady.
                if (info.uri != null) {
                    res = fileImportInteractor.uploadResourceFileFromUri(requestId, null,
                            info.uri, fileName,
                            true, null, importCallback);
                    if (res.isWaiting()) {
                        fileImportInteractor.putDeferredRequest(requestId, new DeferredFileUploading((r) -> {
                            return uploadFile(r);
                        }));
                    } else {
                        handleCreateFileResponseForUriFile(res);
                    }
                } else if (!TextUtils.isEmpty(info.path)) {
                    res = fileImportInteractor.uploadResourceFile2(requestId, null,
                            info.path, fileName, true, null, importCallback);
                    if (res.isWaiting()) {
                        fileImportInteractor.putDeferredRequest(requestId, new DeferredFileUploading((r) -> {
                            return handle(r);
                        }));
                    } else {
                        handleCreateFileResponse(res);
                    }
                }
            }
        });
    }

    /**
     * Extracts the id in the same way as handleCreateFileResponse, but does not report the file
     * yet. It parks the file in requestFiles, and the upload callback's onFileDescriptorCompleted
     * reports it once the file is complete.
     */
    protected void handleCreateFileResponseForUriFile(ApiResponse response) {
        Log.d(TAG, "handleCreateFileResponseForUriFile() response={}", response);

        if (response == null) {
            return;
        }

        Document2 requestFile = null;
        // Non-pending responses store nothing, so a later onFileDescriptorCompleted finds no entry
        // and does nothing.
        if (response.getStatus() == ApiResponse.ResponseStatus.PENDING) {
            ResponseData respData = response.getData();
            if (respData != null) {
                String id = null;
                List<ResponseData> files = respData.getList("file_id");
                if (files != null && !files.isEmpty()) {
                    ResponseData file = files.get(0);
                    if (file != null) {
                        id = file.getString("item_id");
                    }
                } else {
                    id = respData.getString("file_id");
                }

                Log.d(TAG, "handleCreateFileResponseForUriFile(), id={}", id);
                if (!TextUtils.isEmpty(id)) {
                    requestFile = new Document2();
                    requestFile.setId(id);
                    requestFile.setObjectId(binderObject.getObjectId());
                }
            }

            // The entry is keyed by the request id carried in the response, and that is the key
            // onFileDescriptorCompleted looks up.
            String requestId = response.getRequestId();

            Log.d(TAG, "handleCreateFileResponseForUriFile(), requestId={}", requestId);
            if (requestFile != null) {
                requestFiles.put(requestId, requestFile);
            }
        }
    }

    /**
     * Like createImageFile, but it does no type or size check, and it always sends the thumbnail
     * together with the location.
     */
    public void createLocationFile(final AsyncMessageTask.ImageInfo info, final String fileName) {
        resolveFileName(null, fileName, new Callback<String>() {
            private Unit handle(ApiResponse res) {
                handleCreateFileResponse(res);

                return null;
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "findNextFileName errorCode={},message={}",
                        errorCode, message);
            }

            @Override
            public void onSuccess(String fileName) {
                if (fileImportInteractor == null) {
                    return;
                }

                String requestId = UUID.randomUUID().toString();
                // The created file reaches onFilesReady only through the response or the deferred
                // path. This callback only logs.
                ApiResponse res = fileImportInteractor.createLocationFile2(requestId, null,
                        info.path, fileName, info.width, info.height, info.thumbnail, info.location,
                        true, null, new Callback<Document2>() {
                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}",
                                        errorCode, message);
                            }

                            @Override
                            public void onSuccess(Document2 requestFile) {
                                Log.i(TAG, "createLocationFile onCompleted()");
                            }
                        });
                if (res.isWaiting()) {
                    fileImportInteractor.putDeferredRequest(requestId, new DeferredFileUploading((r) -> {
                        return handle(r);
                    }));
                } else {
                    handleCreateFileResponse(res);
                }
            }
        });
    }

    /**
     * The name is resolved first, and then a blank whiteboard of the given size is created. The
     * result is shown in the view and also reported through onFilesReady.
     */
    public void createWhiteboardFile(int width, int height, String fileName) {
        resolveFileName(null, fileName, new Callback<String>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createWhiteboardFile errorCode={},message={}",
                        errorCode, message);
            }

            @Override
            public void onSuccess(String fileName) {
                if (fileImportInteractor == null) {
                    return;
                }

                fileImportInteractor.createWhiteboardFile2(null, width, height, fileName, true, null,
                        new Callback<Document2>() {
                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createWhiteboardFile onError(), errorCode={}, message={}", errorCode, message);
                            }

                            @Override
                            public void onSuccess(Document2 requestFile) {
                                // The view receives the document before the null check, so it may
                                // be given null.
                                if (view != null) {
                                    view.showFile(requestFile);
                                }

                                if (requestFile == null) {
                                    return;
                                }

                                onFilesReady(Arrays.asList(requestFile), null);
                            }
                        });
            }
        });
    }

    /**
     * Hook that every uploaded, created or copied file in this package reaches. This base class
     * ignores it, and every call shown here passes null for notes.
     */
    protected void onFilesReady(List<Document2> files, List<Page> notes) {
    }

    /**
     * Deletes only a feed of type 102 whose actor is the current user. Any other feed is ignored
     * without a message.
     */
    public void deleteComment(BinderFeed comment) {
        final Post pageComment = comment.getBoardComment();
        if (comment.getType() == 102
                && comment.isActorMyself()) {
            if (messageInteractor != null) {
                messageInteractor.deleteComment(pageComment, new Callback<Void>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteComment: errorCode = {}, message = {}", errorCode, message);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        Log.i(TAG, "deleteComment: success");
                    }
                });
            }
        }
    }

    /**
     * Runs the emoji replacements over the text. When nothing changed, the original text is sent
     * as empty. When something changed, the original text goes along with the replaced one.
     * UrlPreviewUpdater then completes a missing link preview.
     */
    public void updateComment(BinderFeed comment, String text, String json, List<String> mentionedUserIds) {
        if (messageInteractor != null) {
            Iterator iterator = EmojiReplacer.getReplacements().entrySet().iterator();
            String matchText = text;
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry<String, String>) iterator.next();
                // String.replaceAll treats each key as a regular expression and each value as a
                // replacement pattern, so "$" and "\" are special in them.
                matchText = matchText.replaceAll(pair.getKey().toString(), pair.getValue().toString());
            }

            // A comparison by equals, so a replacement that yields identical text also counts as
            // no change.
            if (matchText.equals(text)) {
                text = "";
            }
            messageInteractor.updateTextMessage(comment, matchText, text, mentionedUserIds, true, json, null, null,
                    new UrlPreviewUpdater(this, json, comment));
        }
    }

    /**
     * Sends the activity chosen by selectActivity with the text, delay and publish id. The
     * selection is cleared at once after the send is issued, and again on error, so selectActivity
     * must come before each call. Without a message interactor only the selection is cleared.
     */
    public void sendPendingMessage(String text, long delay, final String publishId) {
        if (messageInteractor != null) {
            messageInteractor.sendVoiceMessage(selectedActivity, text, delay, publishId, baseObject, null, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    clearSelectedActivity();
                }

                @Override
                public void onSuccess(Void aVoid) {

                }
            });
            // The share result is shown right away with no user list. It does not wait for the
            // send to finish.
            if (view != null) {
                view.showShareResult(null, members);
            }
        }
        clearSelectedActivity();
    }

    /**
     * Applies the same emoji replacement as updateComment, but passes null instead of an empty
     * string when nothing was replaced.
     */
    public void sendTextMessage(String text, List<String> users) {
        if (messageInteractor != null) {
            Iterator iterator = EmojiReplacer.getReplacements().entrySet().iterator();
            String matchText = text;
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry<String, String>) iterator.next();
                matchText = matchText.replaceAll(pair.getKey().toString(), pair.getValue().toString());
            }

            String textWithoutEmoji;
            // For example, text that no key matches yields matchText equal to text, so the text
            // without emoji is sent as null.
            if (matchText.equals(text)) {
                textWithoutEmoji = null;
            } else
                textWithoutEmoji = text;

            messageInteractor.sendTextMessage(matchText, textWithoutEmoji, users, null, baseObject, null, null, new Callback<BinderFeed>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }

                @Override
                public void onSuccess(BinderFeed binderFeed) {
                    Log.i(TAG, "sendTextMessage success");
                }
            });
            // Like sendPendingMessage, the view shows the share result right after the request is
            // issued.
            if (view != null) {
                view.showShareResult(users, members);
            }
        }
    }

    @Override
    public void onBinderOpened() {

    }

    /**
     * The main setup that runs after binder events. It syncs the binder, refreshes members and
     * bots, and builds a fresh draftFlow. It then either starts the flow or loads it from
     * baseObject. For workflow binders it also rebuilds the workflow interactors. Each repeated
     * call repeats all of this, and the previous workflow interactors are cleaned first.
     */
    @Override
    public void onOfflineChanged(boolean offline) {
        if (binderInteractor != null) {
            binderInteractor.syncBinder(null);

            refreshMembers();
            binderInteractor.fetchBots(new Callback<List<Bot>>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchBots errorCode={},message={}",
                            errorCode, message);
                }

                @Override
                public void onSuccess(List<Bot> bots) {
                    if (view != null) {
                        view.showBots(bots);
                    }
                }
            });
        }

        // create a draft flow for edit on it.
        draftFlow = new BoardItem();
        // A known flow starts at once. Otherwise loadBaseObjectFlow fetches the flow and fills the
        // draft's ids later.
        if (flow != null) {
            draftFlow.setId(flow.getId());
            draftFlow.setObjectId(flow.getBinderId());
            initFlow();
        } else {
            loadBaseObjectFlow();
        }

        if (binderObject != null && binderObject.isWorkflow()) {
            binderInteractor.setLoadListener(new BinderInteractor.LoadListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "onWorkflowUpdated mBaseObject = {}", baseObject);
                    if (view != null) {
                        view.refreshList();
                    }
                }

                @Override
                public void onLoading() {

                }

                @Override
                public void onError() {

                }
            });

            // For workflow binders, the load listener set above refreshes the list whenever the
            // workflows finish loading.
            binderInteractor.subscribeWorkflows();
            if (flowStepInteractor != null) {
                flowStepInteractor.cleanup();
            }
            // The step interactor is built on the binder's workflow. The listener below reacts
            // only to steps that equal the cached current step.
            flowStepInteractor = new BinderWorkflowInteractor();
            flowStepInteractor.init(binderObject.getWorkflow(), new WorkflowListener() {
                @Override
                public void onItemsRemoved(List<? extends WorkflowStep> steps) {
                    // Removing the current step closes the view. Removing other steps is ignored.
                    WorkflowStep currentStep = getCachedStep();
                    if (currentStep != null && steps.contains(currentStep)) {
                        // remove step, hide activities
                        if (view != null) {
                            view.dismiss();
                        }
                    }
                }

                @Override
                public void onItemsChanged(List<? extends WorkflowStep> updatedSteps) {
                    WorkflowStep currentStep = getCachedStep();
                    if (currentStep != null && updatedSteps.contains(currentStep)) {
                        // a hidden step closes the view
                        if (!currentStep.isVisible()) {
                            // A current step that has become hidden closes the view before any
                            // other handling.
                            if (view != null) {
                                view.dismiss();
                            }
                            return;
                        }

                        // Only a mock baseObject is swapped for the step's base object. A real
                        // entity stays as it is.
                        if (!isWorkflowStep()) {
                            return;
                        }
                        // Unchecked cast, so the step's base object must match K. The editable
                        // state is recomputed only when a view is attached.
                        baseObject = (K) currentStep.getBaseObject();
                        Log.d(TAG, "onWorkflowStepsUpdated mBaseObject = {}", baseObject);
                        if (view != null) {
                            view.showEntity(baseObject);
                            updateCanWriteState();
                        }
                    }
                }

                @Override
                public void onItemsAdded(List<? extends WorkflowStep> steps) {

                }
            }, null);

            // Steps are loaded only after the listener is attached, so the first load already
            // reaches it.
            flowStepInteractor.loadSteps(null);

            WorkflowStep currentStep = getCachedStep();
            // The step's own activities are subscribed only for a mock baseObject that has a step.
            // Those updates are forwarded to this presenter's activity handlers with an unchecked
            // cast.
            if (isWorkflowStep() && currentStep != null) {
                Log.i(TAG, "isMockedBaseObject: subscribe step Activities");
                if (stepActivityInteractor != null) {
                    stepActivityInteractor.cleanup();
                }
                stepActivityInteractor = new BinderWorkflowStepInteractor();
                stepActivityInteractor.setup(currentStep, new ActivitiesListener() {
                    @Override
                    public void onActivitiesUpdated(List<? extends BinderFeed> feeds) {
                        BinderPresenter.this.onActivitiesUpdated((List<BinderFeed>) feeds);
                    }

                    @Override
                    public void onActivitiesDeleted(List<? extends BinderFeed> feeds) {
                        BinderPresenter.this.onActivitiesDeleted((List<BinderFeed>) feeds);
                    }

                    @Override
                    public void onActivitiesAdded(List<? extends BinderFeed> feeds) {
                        BinderPresenter.this.onActivitiesAdded((List<BinderFeed>) feeds);
                    }
                });
                stepActivityInteractor.subscribeActivities(new Callback<List<BinderFeed>>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "subscribeActivities errorCode={},message={}",
                                errorCode, message);
                    }

                    @Override
                    public void onSuccess(List<BinderFeed> binderFeeds) {
                        if (view != null) {
                            view.updateFeeds(binderFeeds);
                        }
                    }
                });
            }
        }
    }

    /**
     * A reconnect makes the view reset its data.
     */
    @Override
    public void onConnected() {
        if (view != null) {
            view.onDataReset();
        }
    }

    /**
     * Creates the pin manager on first use for the binder id current at that moment. isCreate true
     * creates the pin and then sets the view busy. False deletes the pin and then clears busy.
     * Failures are only logged.
     */
    public void setPin(String pinId, String feedId, boolean isCreate) {
        if (pinInteractor == null) {
            pinInteractor = new PinManager(SdkManager.getSdk(), binderObject.getObjectId());
        }

        if (isCreate) {
            pinInteractor.createPin(pinId, feedId, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + message);
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.setBusy(true);
                    }
                }
            });
        } else {
            pinInteractor.deletePin(pinId, feedId, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + message);
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.setBusy(false);
                    }
                }
            });
        }

    }

    /**
     * Marks the binder as accessed, then fetches the owner capabilities. If the flow has not been
     * set up successfully yet, it tries again.
     */
    @Override
    public void onSyncStarted() {
        markBinderAccessed();
        binderInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchOwnerCap errorCode={},message={}", errorCode, message);
            }

            @Override
            public void onSuccess(Map<String, Object> result) {
                // Each key is read only when present, so a missing key keeps the earlier value,
                // and the view is notified either way.
                if (result.containsKey("has_board_owner_delegate")) {
                    hasBoardOwnerDelegate = (Boolean) result.get("has_board_owner_delegate");
                }

                if (result.containsKey("tags")) {
                    tags = (Map<String, String>) result.get("tags");
                }
                if (view != null) {
                    view.onOwnerCapFetched();
                }
            }
        });

        Log.i(TAG, "onBinderUpToDate: mIsFlowValid={}", flowValid);
        // initFlow does nothing while flow is still null, so this retry matters only once a flow
        // is known.
        if (!flowValid) {
            initFlow();
        }
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onBinderClosed() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onCompleted2() {

    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate update) {

    }

    /**
     * Posts event code 194 on the default EventBus, which this presenter's own subscriber does not
     * handle.
     */
    public void postBinderUpdate() {
        ActionResult event = new ActionResult(194);
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    /**
     * Allowed when tags are unknown or lack the key. When the key is present, only "1" allows. For
     * example, {"Show_Add_File":"0"} gives false, and {} gives true.
     */
    public boolean canShowAddFile() {
        return tags == null || !tags.containsKey("Show_Add_File") || tags.get("Show_Add_File").equals("1");
    }

    /**
     * Same rule for the "Show_Share" tag: allowed unless the tag is present with a value other
     * than "1".
     */
    public boolean isShareShown() {
        return tags == null || !tags.containsKey("Show_Share") || tags.get("Show_Share").equals("1");
    }

    /**
     * Same rule for the "Allow_CopyMove_AnotherBinder" tag.
     */
    public boolean canCopyMoveToOtherBinder() {
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder") || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    /**
     * Mentions stay on unless the binder's Disable_Mention tag is "1".
     */
    public boolean isMentionDisabled() {
        return tags != null && "1".equals(tags.get("Disable_Mention"));
    }

    /**
     * Removes the feeds from the view. If any deleted feed has type 606, it posts one binder
     * refresh and refreshes the list. For example, feeds of types 1, 606 and 606 trigger one
     * refresh, not two.
     */
    @Override
    public void onActivitiesDeleted(List<BinderFeed> feeds) {
        Log.i(TAG, "onActivitiesDeleted");

        if (view != null) {
            view.removeFeeds(feeds);
        }

        // The break after the first match keeps a batch from triggering more than one refresh.
        for (BinderFeed feed : feeds) {
            if (feed.getType() != 606) {
                continue;
            }
            postBinderRefresh();

            if (view != null) {
                view.refreshList();
            }
            break;
        }
    }

    /**
     * The binder is marked accessed only when a view is attached to show the new feeds.
     */
    @Override
    public void onActivitiesAdded(List<BinderFeed> feeds) {
        Log.i(TAG, "onActivitiesCreated");

        if (view != null) {
            view.appendFeeds(feeds);
            markBinderAccessed();
        }
    }

    /**
     * Same rule as for added feeds: marking happens only while a view is attached.
     */
    @Override
    public void onActivitiesUpdated(List<BinderFeed> feeds) {
        Log.i(TAG, "onActivitiesUpdated");

        if (view != null) {
            view.updateFeeds(feeds);
            markBinderAccessed();
        }
    }

    @Override
    public void onRemoved(List<BinderFeed> feeds) {
    }

    @Override
    public void onLoaded(List<BinderFeed> feeds) {
    }

    @Override
    public void onChanged(List<BinderFeed> feeds) {
    }

    /**
     * Package-private factory for the participant and flow interactor that initFlow uses.
     */
    ParticipantInteractor createFlowInteractor() {
        return new BinderFlowInteractor();
    }

    /**
     * Factory called from initialize(). Subclasses can override it to supply a different binder
     * interactor.
     */
    protected BinderInteractor createBinderInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * Needs a non-null flow. It builds a new flow interactor on draftFlow and refreshes it. On
     * success it marks the flow valid, takes baseObject from the filled draft, shows the binder
     * info and subscribes to the flow's activities. On error, flowValid becomes false so that
     * onSyncStarted retries.
     */
    private void initFlow() {
        if (flow == null) {
            return;
        }

        // Any earlier interactor is cleaned first, so repeated calls from onOfflineChanged or
        // onSyncStarted leave only one active.
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }

        flowInteractor = createFlowInteractor();
        flowInteractor.init(draftFlow, this, this);
        flowInteractor.refresh(new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "initFlowInteractor: errorCode={}, message={}", errorCode, message);
                BinderPresenter.this.hideProgress();
                // Progress is hidden on error whether or not a view is attached.
                flowValid = false;
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "initFlowInteractor: success");

                flowValid = true;

                // Unchecked cast, so the draft's base object must match K.
                baseObject = (K) draftFlow.getBaseObject();
                if (view != null) {
                    BinderPresenter.this.hideProgress();
                    view.showBinderInfo(draftFlow);
                }

                //subscribe flow's activities
                flowInteractor.subscribeActivities(new Callback<List<BinderFeed>>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "subscribeActivities errorCode={},message={}",
                                errorCode, message);
                    }

                    @Override
                    public void onSuccess(List<BinderFeed> binderFeeds) {
                        if (view != null) {
                            view.updateFeeds(binderFeeds);
                        }
                    }
                });
            }
        });
    }

    /**
     * binderId is the source binder. When it is the current binder, the files go straight to
     * onFilesReady without copying. Otherwise names are made unique among the current binder's
     * files, and CopyFilesCallback copies them in.
     */
    public void copyFilesToBinder(String binderId, List<Document2> files) {
        // binderObject must be non-null here.
        if (TextUtils.equals(binderId, binderObject.getObjectId())) {
            onFilesReady(files, null);
        } else {
            // If the name lookup fails, CopyFilesCallback still receives onSuccess, with null
            // names.
            resolveFileNames(null, files, new CopyFilesCallback(this, binderId, files));
        }
    }

    /**
     * Creates a file from a url under the given name without resolving a unique name first. It
     * needs both the import interactor and a non-empty url.
     */
    public void createUrlFile(final String url, final String fileName) {
        if (fileImportInteractor == null) {
            Log.e(TAG, "createUrlFile mFileImportInteractor is null");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        ApiResponse res = fileImportInteractor.createUrlFile2(requestId, null, url, fileName,
                true, null, new Callback<Document2>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
                    }

                    @Override
                    public void onSuccess(Document2 requestFile) {
                        Log.i(TAG, "createUrlFile onCompleted()");
                    }
                });
        // Like the other imports, a waiting response is handled later through the deferred
        // request, and any other response is handled now.
        if (res.isWaiting()) {
            // The lambda calls onUrlFileCreated through this captured reference.
            BinderPresenter self = this;
            fileImportInteractor.putDeferredRequest(requestId, new DeferredFileUploading((r) -> {
                return self.onUrlFileCreated(r);
            }));
        } else {
            handleCreateFileResponse(res);
        }
    }

    /**
     * Lists the files of the folder (null in every call in this class) and derives a name that is
     * unique among them. It only ever calls the callback's onSuccess. On a lookup error that call
     * carries null, so callers go on with a null name and their onError is never reached from
     * here.
     */
    private void resolveFileName(Folder folder, final String fileName, final Callback<String> callback) {
        fileInteractor.subscribeFiles(folder, new Callback<List<Document2>>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                // A null name is passed on instead of an error.
                callback.onSuccess(null);
            }

            @Override
            public void onSuccess(List<Document2> files) {
                // The name is made unique only against files that already exist, not against names
                // handed out by other requests still in progress.
                String nextFileName = BinderFileUtil.makeUniqueNameAmong(fileName, files);
                callback.onSuccess(nextFileName);
            }
        });
    }

    /**
     * Returns one name per source file, in the same order. Each name is checked only against the
     * existing files, not against the other new names in the same batch.
     */
    private void resolveFileNames(Folder folder, final List<Document2> sourceFiles, final Callback<List<String>> callback) {
        fileInteractor.subscribeFiles(folder, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> files) {
                List<String> nextNames = new ArrayList<>(sourceFiles.size());
                for (Document2 sourceFile : sourceFiles) {
                    // The result list is indexed like sourceFiles, so CopyFilesCallback can pair
                    // each name with its file.
                    nextNames.add(BinderFileUtil.makeUniqueNameAmong(sourceFile.getName(), files));
                }
                callback.onSuccess(nextNames);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                // As in resolveFileName, a lookup error becomes onSuccess(null).
                callback.onSuccess(null);
            }
        });
    }

    /**
     * Imports the source tree into the current binder's board. The ReminderInteractor is created
     * for each call and cleaned up on success, on failure, and when no binder exists. Null
     * arguments return before any progress is shown.
     */
    public void importDesktopFiles(DefaultEntity binder,
                                   EntityTree source) {
        if (binder == null || source == null) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // The interactor is set up for the current member before the import starts.
        Member member = MyProfileInteractorImpl.getInstance().getCurrentMember();
        final ReminderInteractor reminderInteractor = new XeAgentInteractorImpl();
        reminderInteractor.init(member, null);

        // The destination board id comes from the binder's UserBinder, so an import is possible
        // only after a binder has been built.
        if (binderObject != null) {
            reminderInteractor.importEntryTo2(binder, source, binderObject.getUserBinder().getBoardId(), new Callback<Void>() {

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "import desktop files failed and error code is " + errorCode
                            + ", error message is " + message);
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (view != null) {
                        view.showError(errorCode, message);
                    }
                    if (reminderInteractor != null) {
                        reminderInteractor.cleanup();
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "import desktop files - import files successfully!");
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (reminderInteractor != null) {
                        reminderInteractor.cleanup();
                    }
                }
            });
        } else {
            // Without a binder there is no destination, so the interactor is released and the
            // progress hidden.
            reminderInteractor.cleanup();
            if (view != null) {
                view.hideProgress();
            }
        }
    }

    /**
     * Works only once onOfflineChanged has built the workflow interactor for a workflow binder.
     * Otherwise it does nothing.
     */
    public void removeFlowStep(WorkflowStep step) {
        if (flowStepInteractor != null) {
            flowStepInteractor.removeStep(step, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "removeFlowStep onError message = " + message);
                }

                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "removeFlowStep onCompleted");
                    // Posts event code 231 after the step is removed. A failure is only logged.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ActionResult(231));
                }
            });
        }
    }

    @Override
    public void onItemProgress(BoardUser participant, long progress) {

    }

    /**
     * A participant load recomputes the editable state and refreshes members.
     */
    @Override
    public void onItemsLoaded(List<BoardUser> items) {
        updateCanWriteState();
        refreshMembers();
    }

    /**
     * Members are refreshed first. Then, if the current user is among the updated participants,
     * the view is dismissed once.
     */
    @Override
    public void onItemsUpdated(List<BoardUser> item) {
        refreshMembers();
        for (BoardUser participant : item) {
            if (participant.isMyself()) {
                if (view != null) {
                    view.dismiss();
                }
                break;
            }
        }
    }

    /**
     * The view learns of the removed members before the member list is fetched again.
     */
    @Override
    public void onItemsDeleted(List<BoardUser> items) {
        if (view != null) {
            view.onMembersDeleted(items);
        }
        refreshMembers();
    }

    @Override
    public void onRequestFailed(int errCode, String errMsg) {

    }

    @Override
    public void onRequestWarning(int errCode, String errMsg) {

    }

    @Override
    public void onRequestCanceled(int errCode, String errMsg) {

    }

    /**
     * Receives events only between initialize() and cleanup(). Only code 222 is acted on, and it
     * dismisses the view.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ActionResult event) {
        if (event.getCode() == 222) {
            if (view != null) {
                view.dismiss();
            }
        }
    }

    /**
     * Invites one user id, with progress shown during the request. The numeric and boolean
     * arguments are passed as they stand. binderInteractor must exist, so initialize() must have
     * run.
     */
    public void inviteMember(String id) {
        InviteesVO inviteesVO = new InviteesVO();
        inviteesVO.setUserIds(Collections.singletonList(id));
        if (view != null) {
            view.showProgress();
        }

        // On error the error is shown and the progress hidden. On success only the progress is
        // hidden.
        binderInteractor.inviteMembers3(inviteesVO, 200, null, false,
                false, true, new Callback<Void>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.showError(errorCode, message);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onSuccess(Void result) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    @Override
    public void onTodoUpdated() {
        Log.i(TAG, "onFlowTodoUpdated");

        if (view != null) {
            view.refreshList();
        }
    }

    /**
     * A flow update shows the draft flow's info again and refreshes the list.
     */
    @Override
    public void onFlowUpdated() {
        Log.i(TAG, "onBinderFlowUpdated");

        if (view != null) {
            view.showBinderInfo(draftFlow);
            view.refreshList();
        }
    }

    /**
     * Two independent steps. The first marks unread items read when the flow is pending and not
     * skipped. The second cancels notifications for the binder id, taken from the override, then
     * from binderObject, then from a UserBinder baseObject. For example, with an empty override,
     * no binderObject and a UserBinder with board id B, notifications for B are cancelled.
     */
    public void markBinderAccessed() {
        String binderId = null;
        // The first argument says whether any unread items existed, based on the unread count.
        if (binderObject != null && (flowPending && !flowSkipped)) {
            binderObject.getUserBinder().markAsRead(binderObject.getUserBinder().getUnreadCount() > 0, null);
        }
        // The notification step runs even when the read marking was skipped.
        if (!TextUtils.isEmpty(overrideBinderId)) {
            binderId = overrideBinderId;
        } else if (binderObject != null) {
            binderId = binderObject.getObjectId();
        } else {
            if (baseObject instanceof UserBinder) {
                binderId = ((UserBinder) baseObject).getBoardId();
            }
        }

        // When no id can be found, no notifications are touched.
        if (!TextUtils.isEmpty(binderId)) {
            BinderNotificationManager.getInstance().cancelBinderNotifications(binderId);
        }
    }

    /**
     * The selection is a feed built for the item id. Without a message interactor the previous
     * selection stays.
     */
    public void selectActivity(String itemId) {
        if (messageInteractor != null) {
            selectedActivity = messageInteractor.createVoiceMessageFeed(itemId);
        }
    }

    /**
     * Skips empty paths and paths that cannot be parsed, and gives unnamed files a random UUID
     * name. A disallowed type shows error 2050 and rejects the whole batch. An exceeded cloud
     * usage aborts silently. The space check only shows progress. Each file then gets a unique
     * name and goes through uploadResourceFile.
     */
    public void uploadFiles(Folder folder, List<String> paths, final boolean isPreview) {
        if (paths == null || paths.isEmpty()) {
            Log.e(TAG, "uploadFile path is null");
            return;
        }

        // infoList and nameList grow together, one entry per usable path.
        final List<FileInfo> infoList = new ArrayList<>(paths.size());
        final List<String> nameList = new ArrayList<>();
        for (String path : paths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }

            FileInfo fileInfo = FileInfo.fromPath(path);
            // A random UUID name keeps the name from being empty, both for the type check and for
            // the unique-name step.
            if (fileInfo != null && TextUtils.isEmpty(fileInfo.getName())) {
                String requestId = UUID.randomUUID().toString();
                fileInfo.setName(requestId);
            }
            if (fileInfo != null) {
                // Only the extension is collected, because the type check works on extensions.
                String fileName = FileNames.getExtension(fileInfo.getName());
                nameList.add(fileName);
                infoList.add(fileInfo);
            }
        }

        if (!UserCapUtil.areFileTypesAllowed(nameList)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }
        //file size check
        if(UserCapUtil.checkTotalCloudUsage(infoList))
        {
            // A true result aborts the batch without any error shown.
            return;
        }
        //space check
        if(FileUtils.totalExceedsLimit(infoList))
        {
            // Exceeding the space total does not stop the uploads, it only shows progress.
            if (view != null) {
                view.showProgress();
            }
        }

        // Unique names are computed against the files returned for a null folder, and each file is
        // then uploaded into the given folder.
        fileInteractor.subscribeFiles(null, new Callback<List<Document2>>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles errorCode={},message={}",
                        errorCode, message);
            }

            @Override
            public void onSuccess(List<Document2> files) {
                for (FileInfo fileInfo : infoList) {
                    // Each name is checked only against the existing files, so two files in one
                    // batch are not compared with each other.
                    String fileName = BinderFileUtil.makeUniqueNameAmong(fileInfo.getName(), files);
                    uploadResourceFile(folder, fileInfo, fileName, isPreview);
                }
            }
        });
    }

    /**
     * Same checks and flow as uploadFiles, but the file info comes from content URIs. The URI list
     * itself must not be null, while null entries in it are skipped.
     */
    public void uploadLocalUris(Folder folder, List<Uri> uris, boolean isPreview) {
        final List<FileInfo> infos = new ArrayList<>(uris.size());
        final List<String> nameList = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }

            // The file info is read through the application context. A URI whose info cannot be
            // read is left out.
            FileInfo info = FileUris.getDocumentFile(ApplicationDelegate.getContext(), uri);
            if (info != null && TextUtils.isEmpty(info.getName())) {
                String requestId = UUID.randomUUID().toString();
                info.setName(requestId);
            }
            if (info != null) {
                infos.add(info);
                // Extensions are collected in the same order as infos, for the batch type check.
                nameList.add(info.getExtension());
            }
        }

        if (!UserCapUtil.areFileTypesAllowed(nameList)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        //file size check
        if(UserCapUtil.checkTotalCloudUsage(infos))
        {
            return;
        }
        //space check
        if(FileUtils.totalExceedsLimit(infos))
        {
            if (view != null) {
                view.showProgress();
            }
        }

        // As in uploadFiles, names are made unique among the files of a null folder before each
        // upload.
        fileInteractor.subscribeFiles(null, new Callback<List<Document2>>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles errorCode={},message={}",
                        errorCode, message);
            }

            @Override
            public void onSuccess(List<Document2> files) {
                for (FileInfo info : infos) {
                    String fileName = BinderFileUtil.makeUniqueNameAmong(info.getName(), files);
                    uploadResourceFile(folder, info, fileName, isPreview);
                }
            }
        });
    }

    /**
     * Called after each pending send, so any selection is used at most once.
     */
    public void clearSelectedActivity() {
        selectedActivity = null;
    }

    public void onCounterChanged(long account) {
    }

    public void onCounterUpdated(long basic) {
    }
}
