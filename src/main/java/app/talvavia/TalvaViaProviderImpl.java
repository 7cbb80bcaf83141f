/*
 * Shares a file into a live meeting session and keeps the meeting component, the session and the
 * page fragment showing the share in step. Each share entry first checks the component is valid,
 * then uploads, creates or copies a file. If that file already has a first page,
 * startShareWithPage takes presenter rights and switches the session there. Otherwise the caller's
 * callback waits in mCallbacks until onPagesCreated or onFileConvertFailed settles it. The
 * componentValid flag is the shared gate: async callbacks test it again, and cleanup clears the
 * session, client, tool, importer and pending callbacks. init must run while the session is set,
 * because it subscribes to laser, video and sharing events.
 */
package app.talvavia;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.ReminderInteractor;
import com.belrazo.binder.model.interactor.SessionEventSubscriber;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.meetsdk.TalvaViaComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.internal.SessionComponent;
import com.belrazo.util.Log;

import app.chat.settings.ChatActionHandler;
import app.util2.StringUtils;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import files.FileInfo;
import annotation.ElementType2;
import meet.page.PageCallback;
import meet.page.SharingPageFragment;
import rpc.BinderService;
import sdk.errors.SdkError;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the meeting file-presenting component to the live session. It uploads or creates files,
 * takes presenter rights, switches the session to the file's page, and relays annotation, laser
 * and video events. joinShare enables it, and stopShare or cleanup disables it.
 */
public class TalvaViaProviderImpl implements AnnotationHostView, LiveSessionInteractor.PageListener, PageCallback, SessionComponent {
    /**
     * Serves as the platform log tag and as the source name that logEvent passes to the session's
     * writeLog.
     */
    private static final String TAG = TalvaViaProviderImpl.class.getSimpleName();
    /**
     * Set true only by joinShare, and set false by stopShare and cleanup. Entry points refuse
     * work while it is false. Async callbacks re-check it, so results arriving after a stop are
     * dropped without calling the caller back.
     */
    private boolean componentValid = false;

    /**
     * Read only by shareFile(Uri), which needs it to turn a content Uri into a FileInfo with name
     * and validity.
     */
    private Context mContext;
    /**
     * Sends CREATE_FILE and the laser pointer requests, and feeds the event subscriber built in
     * init. cleanup nulls it, and after that the request senders return early.
     */
    private BinderService mMessageClient;
    /**
     * The constructor registers this object as a page listener on it, and cleanup unregisters it
     * and sets it to null. Many methods use it without a null check, relying on componentValid
     * having been cleared at the same time.
     */
    private LiveSessionInteractor mSessionInteractor;
    /**
     * Built once by init and subscribed to session events. cleanup releases it and sets it to
     * null, so a later init would subscribe afresh.
     */
    private SessionEventSubscriber mLaserPointerProvider;
    /**
     * Set through setListener. It receives the annotation, zoom, refresh and sharing-prepared
     * relays, and each relay skips it when it is null.
     */
    private AnnotationListener mITalvaViaEventListener;
    /**
     * Created lazily by getAnnotator. It gets undo and redo availability from the fragment, and is
     * reset to no tool whenever the shared page switches.
     */
    private AnnotationTool mToolProvider;
    /**
     * The options passed to joinShare. They are told when presenting stops and asked to show the
     * upload-denied alert when pending uploads are cancelled.
     */
    private TalvaViaComponent.TalvaViaOptions mSessionListener;
    /**
     * Time of the last laser pointer request, in milliseconds. A move arriving less than 200 ms
     * after it is not sent.
     */
    private long mLastLaserPointerTime;
    /**
     * Becomes true at the first sharing-switch event from the subscriber, and false again in
     * stopShare and cleanup.
     */
    private boolean mIsSharingStarted;

    /**
     * Bound to the session's binder by ensureFileImportInteractor on first need. cleanup releases
     * it and sets it to null, so the next share builds a fresh one.
     */
    private FileImportInteractor mFileImportInteractor;
    /**
     * Holds the file-allowed checker given to setHostListener before the importer exists, and
     * hands it over when ensureFileImportInteractor builds the importer.
     */
    private ChatActionHandler mChatContentFilteredListener;
    /**
     * The fragment that registered through addPageListener. Tool events, laser moves, video status
     * and laser clears are applied to it, and releaseSharingFragment detaches its listener.
     */
    private SharingPageFragment mSharingFragment;
    /**
     * Fires once and is then cleared, from stopShare or from a failed whiteboard creation.
     */
    private CompletionListener mSharingCallback;

    /**
     * Callbacks of shares whose file has no first page yet, keyed by that file. Entries leave
     * through onPagesCreated, through onFileConvertFailed with error 775, or through cleanup.
     */
    private Map<Document2, MeetCallback<Void>> mCallbacks = new HashMap<Document2, MeetCallback<Void>>();
    /**
     * Only one agent share can be pending. A new shareFileForAgent call overwrites it, and
     * onPagesCreated uses it only when no keyed callback matches the new pages. It is cleared once
     * it has fired or when the import fails.
     */
    private MeetCallback<Void> mAgentShareCallback;

    /**
     * Files added locally but not yet on the server. onFileAdded adds them and onFileUpdated
     * removes them. cancelUploadingFiles asks the importer to cancel each entry still here.
     */
    private List<Document2> mBinderFileList =  new ArrayList<Document2>();

    /**
     * A null session interactor is accepted, but then no page events arrive, and init and the
     * share paths need a session.
     */
    public TalvaViaProviderImpl(Context context, BinderService client, LiveSessionInteractor sessionInteractor) {
        Log.d(TAG, "TalvaViaProviderImpl");
        mContext = context;
        mMessageClient = client;
        mSessionInteractor = sessionInteractor;
        if (mSessionInteractor != null) {
            // Registering here lets onPagesCreated, onFileConvertFailed and the file events arrive
            // even before joinShare. The handlers that care test componentValid themselves.
            mSessionInteractor.addPageListener(this);
        }
        // Starting the throttle clock at construction means a laser move within the first 200 ms
        // is dropped, the same as one right after another move.
        mLastLaserPointerTime = System.currentTimeMillis();
    }

    /**
     * Maps the public tool type to the page's annotation element type. Most names match, but
     * Handwriting becomes Points, Arrow becomes ArrowLine and RoundRect becomes Rect. Any type not
     * listed, None included, falls back to Points.
     */
    private ElementType2 toAnnotationType(AnnotationTool.ToolType type) {
        switch (type) {
            case Handwriting: return ElementType2.Points;
            case Select: return ElementType2.Select;
            case Text: return ElementType2.Text;
            case Highlight: return ElementType2.Highlight;
            case Eraser: return ElementType2.Eraser;
            case LaserPointer: return ElementType2.LaserPointer;
            case Line: return ElementType2.Line;
            case Arrow: return ElementType2.ArrowLine;
            case RoundRect: return ElementType2.Rect;
            case Ellipse: return ElementType2.Ellipse;
            case Image: return ElementType2.Image;
            case Signature: return ElementType2.Signature;
            case AudioBubble: return ElementType2.AudioBubble;
            default: return ElementType2.Points;
        }
    }

    /**
     * Creates an empty whiteboard file in the session's binder with one CREATE_FILE request. On
     * success it returns a file built from the response, with only the binder id and the new item
     * id set. With no session or no client it fails at once with 260, the code this class uses
     * whenever the component or session is gone.
     */
    private void createWhiteboardFile(long width, long height, String title, final Callback<Document2> callback) {
        if (mSessionInteractor == null || mMessageClient == null) {
            if (callback != null) {
                callback.onError3(SdkError.fromCode(260).getErrorCode(), SdkError.fromCode(260).getErrorMessage());
            }
            return;
        }

        // Each request gets a fresh random id, so its response cannot be confused with that of
        // another request.
        ApiRequest request = new ApiRequest("CREATE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mSessionInteractor.getBinderId());
        request.addParam("type", "whiteboard");
        request.addParam("width", width);
        request.addParam("height", height);
        request.addParam("name", title);
        mMessageClient.sendRequest(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errorMessage) {
                // This handler receives every response, success included. isSuccess picks the
                // branch, and a failed response passes the server's code and message through.
                if (response.isSuccess()) {
                    // cleanup may have cleared the session while the request was pending, and the
                    // binder id below cannot be read without it.
                    if (mSessionInteractor == null) {
                        /* Session invalid in this case */
                        if (callback != null) {
                            callback.onError3(SdkError.fromCode(260).getErrorCode(), SdkError.fromCode(260).getErrorMessage());
                        }
                        return;
                    }

                    /* Create file could be completed directly */
                    Document2 entity = new Document2();
                    entity.setObjectId(mSessionInteractor.getBinderId());
                    // file_id holds a JSON array as a string. For example, [{"item_id":"F1"}]
                    // gives a file whose id is F1.
                    String json = response.getData().getString("file_id");
                    JSONArray array;
                    try {
                        array = new JSONArray(json);
                        // Only the first element is read. An empty array or a parse error falls
                        // through to the error below, which carries the response code.
                        if (array.length() > 0) {
                            JSONObject fileObj = array.getJSONObject(0);
                            String fileId = fileObj.getString("item_id");
                            entity.setId(fileId);
                            if (null != callback) {
                                callback.onSuccess(entity);
                            }

                            return;
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "", e);
                    }

                    if (null != callback) {
                        callback.onError3(response.getCode(), "Invalid Reponse!");
                    }
                } else if (callback != null) {
                    callback.onError3(response.getCode(), response.getMessage());
                }
            }
        });
    }

    /**
     * Uploads through the import interactor, and prefers the content Uri over the path when
     * FileInfo has both. A null or invalid FileInfo fails with 771 before any upload starts. The
     * callback is used without a null check, so callers must pass one.
     */
    private void uploadFile(FileInfo fileInfo, Callback<Document2> callback) {
        if (null == fileInfo || !fileInfo.isValid()) {
            callback.onError3(771, "File not exist");
            return;
        }

        ensureFileImportInteractor();

        Uri uri = fileInfo.getUri();
        if (null != uri) {
            mFileImportInteractor.uploadResourceFileFromUri(null, null, uri, fileInfo.getName(), false, null, callback);
        } else if (!StringUtils.isNullOrEmpty(fileInfo.getPath())) {
            mFileImportInteractor.uploadResourceFile2(null, null, fileInfo.getPath(), fileInfo.getName(), false, null, callback);
        }
    }

    /**
     * Checks that the path exists on local storage before uploading. If it is missing, the
     * callback fails with 771 and the path in the message, and no importer is created.
     */
    private void uploadFileFromPath(String filePath, Callback<Document2> callback) {
        File f = new File(filePath);
        if (!f.exists()) {
            callback.onError3(771, "File not exist. File=" + filePath);
            return;
        }

        ensureFileImportInteractor();
        mFileImportInteractor.uploadResourceFile2(null, null, f.getPath(), f.getName(), false, null, callback);
    }

    /**
     * Asks for presenter rights only when this user is not already presenter. In that case the
     * result comes from becomePresenter, with the force flag passed through. A current presenter
     * gets true at once. The session must not be null here.
     */
    private void forcePresenter(boolean forcePresenter, Callback<Boolean> callback) {
        if (!mSessionInteractor.isPresenter()) {
            mSessionInteractor.becomePresenter(forcePresenter, callback);
        } else {
            callback.onSuccess(true);
        }
    }

    /**
     * Builds the importer once, against a binder entity that has only the session's binder id. The
     * session must be set, because its binder id is read here. The checker may still be null if
     * setHostListener has not run.
     */
    private void ensureFileImportInteractor() {
        if (mFileImportInteractor == null) {
            mFileImportInteractor = new FileImportInteractorImpl();
            final BinderEntity binder = new BinderEntity();
            binder.setObjectId(mSessionInteractor.getBinderId());
            mFileImportInteractor.setBinder(binder);
            mFileImportInteractor.setFileAllowedChecker(mChatContentFilteredListener);
        }
    }

    /**
     * Reports false after cleanup has cleared the session, so fragments then get page switching
     * disabled.
     */
    private boolean isPresenter() {
        if (mSessionInteractor != null) {
            return mSessionInteractor.isPresenter();
        }
        return false;
    }

    /**
     * Fires the completion listener and clears it, so a second call does nothing.
     */
    private void resetSharingCallback() {
        if (mSharingCallback != null) {
            mSharingCallback.onComplete();
            mSharingCallback = null;
        }
    }

    /**
     * Detaching the listener before dropping the reference stops the old fragment from calling
     * back into this object.
     */
    private void releaseSharingFragment() {
        if (mSharingFragment != null) {
            mSharingFragment.setListener(null);
            mSharingFragment = null;
        }
    }

    /** Stops the share and reports it stopped. */
    public void stopShare(MeetCallback<Boolean> callback) {
        stopShare();
        // The callback must be non-null and always receives true, because the local stop cannot
        // fail.
        callback.onCompleted(true);
    }

    /**
     * Cancels pending uploads first, which may raise the denial alert through the options, and
     * then invalidates the component so any async result arriving later is dropped. Parked
     * callbacks, the fragment and the session stay in place until cleanup.
     */
    public void stopShare() {
        cancelUploadingFiles();
        mIsSharingStarted = false;
        componentValid = false;
        if (mSharingCallback != null) {
            mSharingCallback.onComplete();
            mSharingCallback = null;
        }
    }

    /**
     * Starts the share that was waiting for pages to exist, and looks only at the first page of
     * the batch. A callback keyed by that page's file wins. Otherwise a pending agent share uses
     * the page. If neither exists, the batch is ignored apart from logging.
     */
    @Override
    public void onPagesCreated(List<Page> pages) {
        Log.i(TAG, "onPageCreated pages.size() = " + pages.size());
        logEvent("onPageCreated pages.size() = " + pages.size());
        if (!componentValid) {
            // component has already stopped
            Log.w(TAG, "onPageCreated: invalid component!");
            return;
        }

        Page page = pages.get(0);
        // The lookup depends on the equality of the file type, because the page's file object may
        // not be the instance stored by the share call.
        if (page.getFile() != null && mCallbacks.containsKey(page.getFile())) {
            final MeetCallback<Void> callback = mCallbacks.get(page.getFile());
            Document2 file = page.getFile();

            // When the file already knows its first page, sharing starts there. Otherwise it
            // starts on the page that just arrived.
            if (file.getFirstPage() != null) {
                Log.d(TAG, "onPageCreated startShareWithPage");
                startShareWithPage(file.getFirstPage(), new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "onPageCreated  callback" + callback);
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(MeetError meetError) {
                        Log.d(TAG, "onPageCreated  callback" + callback);
                        if (callback != null) {
                            callback.onError(meetError);
                        }
                    }
                });
            } else {
                startShareWithPage(page, new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(MeetError meetError) {
                        if (callback != null) {
                            callback.onError(meetError);
                        }
                    }
                });
            }
            Log.i(TAG, "File shared successfully and file name is "+file.getName());
            // The entry is removed as soon as the share starts, not when it ends, so a later page
            // batch for the same file does not start a second share.
            mCallbacks.remove(file);
            return;
        }

        // The agent callback is cleared in both outcomes, so it fires at most once for each
        // shareFileForAgent call.
        if (mAgentShareCallback != null) {
            Log.i(TAG, "File shared and mAgentShareCallback is " + mAgentShareCallback);
            startShareWithPage(page, new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void param) {
                    if (mAgentShareCallback != null) {
                        mAgentShareCallback.onSuccess(null);
                        mAgentShareCallback = null;
                    }
                }

                @Override
                public void onError(MeetError error) {
                    if (mAgentShareCallback != null) {
                        mAgentShareCallback.onError(error);
                        mAgentShareCallback = null;
                    }
                }
            });
            return;
        }
    }

    /**
     * Only a non-presenter stops here, and only once the session has no pages left. It then tells
     * the options that presenting stopped. This handler does not test componentValid.
     */
    @Override
    public void onPagesDeleted(List<Page> pages) {
        if (mSessionInteractor != null && !mSessionInteractor.isPresenter() && mSessionInteractor.getPages().size() == 0) {
            stopShare();
            if (null != mSessionListener) {
                mSessionListener.onPresentingStopped(this);
            }
        }
    }

    /**
     * Only logs. Deleting a file needs no local state change here.
     */
    @Override
    public void onFileDeleted(Document2 file) {
        Log.i(TAG, "onFileDeleted file="+file+" firstPage="+file.getFirstPage());
    }

    /**
     * Fails a waiting share with 775 when its file's conversion fails. Files with no waiting
     * callback are ignored, and so is every file once the component has stopped.
     */
    @Override
    public void onFileConvertFailed(Document2 file) {
        if (!componentValid) {
            return;
        }

        if (mCallbacks.containsKey(file)) {
            MeetCallback<Void> callback = mCallbacks.remove(file);
            if (callback != null) {
                callback.onError(SdkError.fromCode(775));
            }
        }
    }

    /**
     * Creates a file that points at a web URL and shares it. A null callback makes the call do
     * nothing. A stopped component gets 260, and an empty URL gets error 2.
     */
    @Override
    public void shareUrlFile(String webUrl, String title, final MeetCallback<Void> callback) {
        if (null == callback) {
            Log.e(TAG, "shareUrlFile  callback is null!");
            return;
        }

        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isNullOrEmpty(webUrl)) {
            callback.onError(SdkError.withMessage(2, "Invalid  file path!"));
            Log.e(TAG, "shareUrlFile  no file!");
            return;
        }

        Log.i(TAG, "share url file begin and file path is " + webUrl + ", file name is " + title);
        ensureFileImportInteractor();
        // The importer does the creation. This method only reacts to the created file or to the
        // error code and message.
        mFileImportInteractor.createUrlFile2(null, null, webUrl, title, false, null, new Callback<Document2>() {
            @Override
            public void onError3(int code, String errMsg) {
                Log.e(TAG, "share url file - create url file failed and error code is " + code + ", error message is " + errMsg);
                // After stopShare the caller is not told of the failure, to match the rule that
                // results arriving after a stop are dropped.
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.withMessage(code, errMsg));
            }

            @Override
            public void onSuccess(Document2 file) {
                Log.i(TAG, "share url file - create url file complete and file is " + file);
                if (!componentValid) {
                    return;
                }

                /*On Success*/
                if (null == file) {
                    // A successful callback with no file is turned into error 772 so the caller
                    // still gets an answer.
                    callback.onError(SdkError.withMessage(772, "Failed to upload file"));
                    return;
                }

                // A file whose first page exists can be shared now. One still converting is parked
                // by file until onPagesCreated or onFileConvertFailed reaches it.
                Page page = file.getFirstPage();
                if (page != null) {
                    /*Start share file*/
                    startShareWithPage(page, callback);
                } else {
                    /*File maybe converting*/
                    mCallbacks.put(file, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }
            }
        });
    }

    /**
     * The five statuses 40, 50, 60, 70 and 80 count as failed conversion, and nothing else does.
     * For example, 50 gives true and 45 gives false. Only shareBinderFiles checks this.
     */
    private static boolean isConversionFailed(int status) {
        return status == 40 ||
                status == 50 ||
                status == 60 ||
                status == 70 ||
                status == 80;
    }

    /**
     * Shares a page the session already holds, with no upload. It prefers the session's current
     * page, falls back to the first entry of its page list, and fails with 784 when there is
     * neither.
     */
    @Override
    public void shareExistedFile(final MeetCallback<Void> callback) {
        logEvent("shareExistedFile");
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        Log.i(TAG, "share existed file!");
        List<ObjectRef> pageList  = mSessionInteractor.getPages();
        Page currentPage = mSessionInteractor.getCurrentPage();
        if (null != currentPage) {
            startShareWithPage(currentPage, callback);
        } else {
            if (!pageList.isEmpty()) {
                // The cast expects the first page reference to be a Page, the same type
                // getCurrentPage returns.
                startShareWithPage((Page) pageList.get(0), callback);
            } else {
                Log.e(TAG, "share existed file faild for no sharing page found!");
                if (callback != null) {
                    callback.onError(SdkError.fromCode(784));
                }
            }
        }
    }

    /**
     * Makes this user presenter, with force set, and then switches the session to the page. If
     * presenter rights fail the callback gets 770, and if the switch fails it gets 773 with the
     * server's message. A stopped component returns at once without calling back, and a null page
     * fails with 784.
     */
    @Override
    public void startShareWithPage(final Page page, final MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWithPage curPage = " + page);
        if (!componentValid) {
            return;
        }

        logEvent("startShareWithPage  curPage=" + page);
        if (page == null) {
            Log.e(TAG, "start share with page failed for page is null!");
            if (callback != null) {
                callback.onError(SdkError.fromCode(784));
            }
            return;
        }

        forcePresenter(true, new Callback<Boolean>() {
            @Override
            public void onError3(int code, String msg) {
                Log.e(TAG, "Failed to get presenter and error code is " + code + ", error message is " + msg);
                if (callback != null) {
                    callback.onError(SdkError.fromCode(770));
                }
            }

            @Override
            public void onSuccess(Boolean aBoolean) {
                Log.i(TAG, "force to be presenter successfully!");
                // The component may stop while the presenter request is in flight. Here the caller
                // gets 260 and no switch is attempted.
                if (!componentValid) {
                    if (callback != null) {
                        callback.onError(SdkError.fromCode(260));
                    }
                    return;
                }

                mSessionInteractor.switchToPage(page.getId(), new Callback<Void>() {
                    @Override
                    public void onError3(int code, String msg) {
                        Log.e(TAG, "switchToPage onError: errorCode=" + code + " message=" + msg);
                        if (callback != null) {
                            callback.onError(SdkError.withMessage(773, msg));
                        }
                    }

                    @Override
                    public void onSuccess(Void param) {
                        Log.i(TAG, "Share page successfully");
                        // A stop during the switch drops the success, the same as every other late
                        // result.
                        if (!componentValid) {
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void shareFile(final String filePath, final MeetCallback<Void> callback) {
        logEvent("addFile filePath=" + filePath);
        Log.d(TAG, "shareFile filePath=" + filePath +" callback="+callback);

        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isNullOrEmpty(filePath)) {
            if (callback != null) {
                callback.onError(SdkError.withMessage(2, "Invalid FilePath!"));
            }
            Log.e(TAG, "Empty file path");
            return;
        }

        // If the path does not exist, the upload helper fails at once with 771, and that error
        // reaches the caller through this callback.
        uploadFileFromPath(filePath, new Callback<Document2>() {
            @Override
            public void onError3(int code, String errMsg) {
                if (!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onError(SdkError.withMessage(code, errMsg));
                }
                Log.e(TAG, "add file - failed to upload file and error code is " + code + ", error message is " + errMsg);
            }

            @Override
            public void onSuccess(Document2 file) {
                Log.i(TAG, "add file - uploadfile complete and file is " + file);
                if (!componentValid) {
                    return;
                }

                if (null == file) {
                    if (callback != null) {
                        callback.onError(SdkError.withMessage(772, "Failed to upload file"));
                    }
                    Log.e(TAG, "Failed to upload file and filepath is " + filePath);
                    return;
                }

                // The first page decides between sharing now and parking the callback in
                // mCallbacks until pages are created.
                Page page = file.getFirstPage();
                if (page != null) {
                    /*Start share file*/
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    /*File maybe converting*/
                    mCallbacks.put(file, callback);
                }
            }
        });
    }


    @Override
    public void shareFile(final android.net.Uri uri, final MeetCallback<Void> callback) {
        logEvent("addFile uri=" + uri);
        Log.d(TAG, "shareFile file uri=" + uri);

        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (null == uri) {
            if (callback != null) {
                callback.onError(SdkError.withMessage(2, "Invalid uri!"));
            }
            Log.e(TAG, "Empty file uri");
            return;
        }

        uploadFile(FileInfo.fromUri(mContext, uri), new Callback<Document2>() {
            @Override
            public void onError3(int code, String errMsg) {
                if (!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onError(SdkError.withMessage(code, errMsg));
                }
                Log.e(TAG, "add file - failed to upload file and error code is " + code + ", error message is " + errMsg);
            }

            @Override
            public void onSuccess(Document2 file) {
                Log.i(TAG, "add file - uploadfile complete and file " + file);
                if (!componentValid) {
                    return;
                }

                if (null == file) {
                    if (callback != null) {
                        callback.onError(SdkError.withMessage(772, "Failed to upload file"));
                    }
                    Log.e(TAG, "Failed to upload file and file uri is " + uri);
                    return;
                }

                // As with the path variant, a file without its first page waits in mCallbacks for
                // onPagesCreated.
                Page page = file.getFirstPage();
                if (page != null) {
                    /*Start share file*/
                    startShareWithPage((file.getFirstPage()), callback);
                } else {
                    Log.w(TAG,"shareFile file is Converting");
                    /*File maybe converting*/
                    mCallbacks.put(file, callback);
                }
            }
        });
    }

    /**
     * This is the only place that makes the component valid. It stores the options and reports
     * success at once. It does not subscribe to events, so init has to be called for laser, video
     * and sharing-switch updates.
     */
    public void joinShare(TalvaViaComponent.TalvaViaOptions talvaViaOptions, MeetCallback<Void> callback) {
        Log.i(TAG, "joinShare mITalvaViaEventListener=" + mITalvaViaEventListener);
        logEvent("joinShare ");

        mSessionListener = talvaViaOptions;
        componentValid = true;
        if (callback != null) {
            callback.onSuccess(null);
        }

        Log.i(TAG, "joinShare done");
    }

    @Override
    public void quitShare(final MeetCallback<Void> callback) {
        logEvent("quitShare ");
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        Log.i(TAG, "quitShare isPresenter="+mSessionInteractor.isPresenter());
        // The fragment is released before any stop request, so it receives no further calls while
        // sharing ends.
        releaseSharingFragment();
        if (mSessionInteractor.isPresenter()) {
            mSessionInteractor.stopPageSharing(new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String s) {
                    if (null != callback) {
                        callback.onError(SdkError.withMessage(errorCode, s));
                    }
                    Log.e(TAG, "Failed to quit file sharing");
                }

                @Override
                public void onSuccess(Void param) {
                    stopShare();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            });
        } else {
            stopShare();
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    @Override
    public Fragment createSharingFragment() {
        // mSharingFragment is not set here; it is assigned only in addPageListener. Page
        // switching reflects the presenter state at creation, and onPresenterChanged updates
        // it later.
        if (componentValid) {
            // Each call builds a new fragment for the session's binder, marked as a file share.
            SharingPageFragment fragment = new SharingPageFragment();
            fragment.setFileShare(true);
            ObjectRef sharingPage = getSharingPage();
            // init session
            fragment.setObjectId(mSessionInteractor.getBinderId());
            // With no shared page yet, the fragment gets only the binder id and no page to open.
            if (sharingPage != null) {
                fragment.setPageId(sharingPage.getId());
            } else {
                Log.e(TAG, "createSharingFragment sharingPage is null!");
            }
            // The previous fragment is detached before the new one is returned. The new one
            // becomes current only when it calls addPageListener.
            releaseSharingFragment();
            fragment.setPageSwitchEnabled2(isPresenter());
            fragment.setListener(this);
            logEvent("createTalvaViaFragment fragment="+fragment);
            return fragment;
        } else {
            Log.e(TAG, "Component invalid return null fragment");
            return null;
        }
    }


    public void cancelUploadingFiles() {
        // Does nothing when no local upload is pending. Otherwise it shows the denial alert once,
        // then sends a cancel for each pending file. The list itself is not cleared here; entries
        // leave through onFileUpdated.
        if (mBinderFileList == null || mBinderFileList.isEmpty()) {
            return;
        }
        if (null != mSessionListener) {
            Log.e(TAG, "TalvaViaProviderImpl showFileUploadingDeniedAlert");
            mSessionListener.showFileUploadingDeniedAlert();
        }

        for (final Document2 file : mBinderFileList) {
            // Pending files can exist before the importer does, because onFileAdded tracks them
            // from session events. Without an importer, no cancel is sent.
            if (mFileImportInteractor != null) {
                Log.d(TAG, "cancelUploadingFile file = " + file);
                mFileImportInteractor.cancelUploadFile(file, new Callback<Void>() {

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(Void param) {
                        Log.i(TAG, "cancelUploadingFile(), success!");
                    }
                });
            }
        }
    }

    @Override
    public AnnotationTool getAnnotator() {
        logEvent("getAnnotator ");
        if (!componentValid) {
            Log.e(TAG, "Component invalid return null tool provider!");
            return null;
        }

        if (null == mToolProvider) {
            mToolProvider = new AnnotationToolPresenter();
            mToolProvider.setListener(new AnnotationTool.AnnotationToolListener() {
                @Override
                public void onToolStateChanged(final AnnotationTool provider) {
                }

                @Override
                public void onToolChanged(AnnotationTool provider, AnnotationTool.ToolType tool) {
                    // Tool changes made while no sharing fragment is attached are ignored.
                    if (mSharingFragment == null) {
                        return;
                    }

                    PageFragment pageFragment = mSharingFragment.getPageFragment();
                    // With no page to draw on, the tool is put back to None. The check avoids
                    // setting None again when the tool already is None.
                    if (pageFragment == null) {
                        Log.w(TAG, "getAnnotator->onToolChanged there isn't file, reset tool to None!");
                        if (tool != AnnotationTool.ToolType.None) {
                            mToolProvider.setTool(AnnotationTool.ToolType.None);
                        }
                        return;
                    }

                    if (tool == AnnotationTool.ToolType.None) {
                        pageFragment.clearAnnotationTool(true);
                    } else {
                        // The page first leaves its current mode, then takes the provider's
                        // current tool, color and stroke width, so a new tool never starts with
                        // the old mode active.
                        pageFragment.onPageExited();
                        pageFragment.setAnnotationToolMode(toAnnotationType(provider.getTool()));
                        pageFragment.setPageColor(provider.getColor());
                        pageFragment.setPenStrokeWidth(provider.getStrokeWidth());
                    }
                }

                @Override
                public void onSelectionChanged(final int[] bounds) {
                    if (mSharingFragment == null) {
                        return;
                    }

                    // The caller's bounds array is handed to the page fragment unchanged.
                    PageFragment pageFragment = mSharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.getPageLocationOnScreen(bounds);
                    }
                }

                @Override
                public void onFinish() {
                    // Finishing an edit marks the page as selected again. Like every listener
                    // method here, it is a no-op without a fragment or page.
                    if (mSharingFragment == null) {
                        return;
                    }

                    PageFragment pageFragment = mSharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.onPageSelected();
                    }
                }

                @Override
                public void onClear() {
                    // Clearing the tool is forwarded as a page detach event.
                    if (mSharingFragment == null) {
                        return;
                    }

                    PageFragment pageFragment = mSharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.onPageDetachedEvent();
                    }
                }

                @Override
                public void onTextChanged(String textHex) {
                    // The text is passed through as the page's selected-element value.
                    if (mSharingFragment == null) {
                        return;
                    }

                    PageFragment pageFragment = mSharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.onElementSelected(textHex);
                    }
                }

                @Override
                public void onSave() {
                    // Saving is forwarded as a page update.
                    if (mSharingFragment == null) {
                        return;
                    }

                    PageFragment pageFragment = mSharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.onPageUpdated();
                    }
                }

                @Override
                public void onReset() {
                    // Resetting stops any drawing in progress on the page.
                    if (mSharingFragment == null) {
                        return;
                    }

                    PageFragment pageFragment = mSharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.onDrawingStop();
                    }
                }

                @Override
                public void onBubbleTag(BubbleTagData bubbleTagData) {
                    // Bubble tag edits from the tool are applied to the page fragment.
                    if (mSharingFragment == null) {
                        return;
                    }

                    PageFragment pageFragment = mSharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.onBubbleTagUpdated(bubbleTagData);
                    }
                }
            });
        }

        return mToolProvider;
    }

    /**
     * Subscribes once to session events for laser moves, video status, laser clears and sharing
     * stop or switch. The session must be set, because its binder id is read. Repeat calls do
     * nothing while the subscriber exists.
     */
    public void init() {
        Log.w(TAG, "init");
        logEvent("init");
        if (mLaserPointerProvider == null) {
            mLaserPointerProvider = new SessionEventSubscriber(mMessageClient, mSessionInteractor.getBinderId());
            mLaserPointerProvider.setDocumentShareListener(new SessionEventSubscriber.DocumentShareListener() {
                @Override
                public void onLaserPointMoved(String pageId, long x, long y) {
                    // Events that arrive after the fragment is released, or after cleanup, are
                    // dropped.
                    if (mSharingFragment == null || mSessionInteractor == null) {
                        return;
                    }

                    // Page ids that the session does not know are dropped. A known page and its
                    // coordinates go to the fragment through onPageSizeChanged.
                    Page page = mSessionInteractor.getPageById(pageId);
                    if (null == page) {
                        Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                        return;
                    }

                    mSharingFragment.onPageSizeChanged(page, x, y);
                }

                @Override
                public void onVideoStatusUpdated(String pageId, int status, long position) {
                    /*Tips: keep sync video status for non-page owner*/
                    if (mSharingFragment == null || mSessionInteractor == null) {
                        return;
                    }

                    // The presenter is the source of video status, so only viewers apply a remote
                    // video update to their page.
                    if (isPresenter()) {
                        return;
                    }

                    Page page = mSessionInteractor.getPageById(pageId);
                    if (null == page) {
                        Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                        return;
                    }

                    mSharingFragment.onPageItemChanged(page, status, position);
                }

                @Override
                public void onLaserPointCleared(String pageId) {
                    // A remote laser clear is shown by refreshing the fragment with no page.
                    logEvent("onLaserPointerCleared pageId= "+pageId);
                    if (mSharingFragment != null) {
                        mSharingFragment.notifyPageChanged(null);
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    // The far side ended sharing. The local component stops first, and the options
                    // are told afterwards.
                    logEvent("onPageSharingStopped ");
                    stopShare();
                    if (null != mSessionListener) {
                        mSessionListener.onPresentingStopped(TalvaViaProviderImpl.this);
                    }
                }

                @Override
                public void onPageSharingSwitched() {
                    // The first switch marks sharing as started. Each switch refreshes the
                    // listener and resets the tool to None, so a tool chosen on the old page does
                    // not carry over.
                    Log.i(TAG, "onPageSharingSwitched mIsSharingStarted="+mIsSharingStarted);
                    logEvent("onPageSharingSwitched mIsSharingStarted="+mIsSharingStarted);
                    if (!mIsSharingStarted) {
                        mIsSharingStarted = true;
                    }

                    if (mITalvaViaEventListener != null) {
                        mITalvaViaEventListener.onRefresh();
                    }

                    if (mToolProvider != null) {
                        Log.i(TAG, "onPageSharingSwitched reset tool type");
                        mToolProvider.setTool(AnnotationTool.ToolType.None);
                    }
                }
            });
            // The listener is set before subscribing, so it is in place for the first event.
            mLaserPointerProvider.subscribeEvents();
        }
    }

    @Override
    public void deleteCurrentPage(final MeetCallback<Boolean> callback) {
        logEvent("deleteCurrentPage  callback="+callback);
        if (callback == null) {
            Log.w(TAG, "deleteCurrentPage callback isn't set!");
            return;
        }

        if (mSessionInteractor == null) {
            callback.onError(SdkError.fromCode(260));
            return;
        }
        final List<ObjectRef> pageList = mSessionInteractor.getPages();
        if (pageList.size() == 0 || null == mSessionInteractor.getSharedPage()) {
            Log.w(TAG, "deleteCurrentPage failed for page size is 0 or sharing page is null!");
            callback.onSuccess(true);
            return;
        }

        final Document2 currentFile = mSessionInteractor.getSharedPage().getFile();
        // The index is taken before deletion, because the file's pages leave the list afterwards.
        final int currentPageIndex = pageList.indexOf(currentFile.getFirstPage());
        mSessionInteractor.deleteFiles(Arrays.asList(currentFile), new Callback<Void>() {
            @Override
            public void onSuccess(Void param) {
                // A stop during the delete still reports true, since the file is gone, but no page
                // is switched.
                if (!componentValid) {
                    // session has been removed
                    Log.e(TAG, "mSessionInteractor is null after delete page!");
                    callback.onSuccess(true);
                    return;
                }

                /*Need to switch the page*/
                List<ObjectRef> pages = mSessionInteractor.getPages();
                Log.d(TAG, "deleteFiles, onCompleted, page size = " + pages.size());
                // When the deleted file held every page, page sharing is stopped without waiting
                // for the result.
                if (pages.size() <= 0) {
                    /*All page are deleted*/
                    mSessionInteractor.stopPageSharing(null);
                    callback.onSuccess(true);
                    return;
                }

                // For example, with pages [A1, A2, B1, C1] and B shared, the saved index is 2, and
                // after deletion [A1, A2, C1] shows C1. With C shared the index is 3, the new size
                // 3 is not greater than it, so the last page, index 2, is shown.
                ObjectRef page = pages.get(pages.size() <= currentPageIndex ? pages.size() - 1 : currentPageIndex);
                mSessionInteractor.switchToPage(page.getId(), new Callback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onError3(int code, String msg) {
                        callback.onError(SdkError.withMessage(code, msg));
                    }
                });
            }

            @Override
            public void onError3(int code, String msg) {
                callback.onError(SdkError.withMessage(code, msg));
            }
        });
    }

    /**
     * Writes to the session's own log while a session exists, and falls back to a platform warning
     * after cleanup or when the session was never set.
     */
    public void logEvent(String info) {
        if (mSessionInteractor != null) {
            mSessionInteractor.writeLog(TAG, info);
        } else {
            Log.w(TAG, info);
        }
    }

    public void setSharingCallback(CompletionListener listener) {
        // Replaces any earlier listener; it fires once from stopShare or on whiteboard failure.
        mSharingCallback = listener;
    }

    @Override
    public Page getSharingPage() {
        if (mSessionInteractor == null) {
            return null;
        }

        return mSessionInteractor.getSharedPage();
    }

    @Override
    public void addPageListener(SharingPageFragment fragment) {
        Log.w(TAG, "addPageListener fragment=" + fragment);
        mSharingFragment = fragment;
        fragment.setPageSwitchEnabled2(isPresenter());
        mSharingFragment.setListener(this);
    }

    @Override
    public void removePageListener(SharingPageFragment fragment) {
        if (fragment == mSharingFragment && fragment != null) {
            releaseSharingFragment();
            mSharingFragment = null;
        }
    }

    @Override
    public void onRedoEnabledChanged(boolean enabled) {
        if (mToolProvider != null) {
            mToolProvider.setRedoEnabled(enabled);
        }
    }

    @Override
    public void onUndoEnabledChanged(boolean enabled) {
        if (mToolProvider != null) {
            mToolProvider.setUndoEnabled(enabled);
        }
    }


    @Override
    public void onPageSwitched(String page) {
        notifyLaserPointerCleared(page);
    }


    @Override
    public void onClearRequested() {
        if (mITalvaViaEventListener != null) {
            mITalvaViaEventListener.onAnnotationRemoved(this);
        }
    }

    @Override
    public void onBubbleTagAdded(Object object) {
        if (mITalvaViaEventListener != null) {
            mITalvaViaEventListener.onAnnotationUpdated(this, object);
        }
    }

    @Override
    public void onBubbleTagUpdated(Object object) {
        if (mITalvaViaEventListener != null) {
            mITalvaViaEventListener.onAnnotationChanged(this, object);
        }
    }

    @Override
    public void onPageSelected(Page page) {
        if (null == mSessionInteractor) {
            Log.e(TAG, "onPageSelected mSessionInteractor is null!");
            return;
        }

        if (page != null) {
            if(mSessionInteractor.getSharedPage() != null && page.equals(mSessionInteractor.getSharedPage())){
                /*Ignore same page selected*/
                return;
            }

            mSessionInteractor.switchToPage(page.getId(), null);
        }
    }

    @Override
    public void onZoomChanged(boolean isZoomed, RectF rect) {
        if (mITalvaViaEventListener != null) {
            mITalvaViaEventListener.onAnnotationSelected(this, isZoomed, rect);
        }
    }


    @Override
    public void onPageRefresh() {
        if (mITalvaViaEventListener != null) {
            mITalvaViaEventListener.onAnnotationAdded(this);
        }
    }



    @Override
    public void onAnnotationAction(String action, int actionType, long pageId) {
        if (mSessionInteractor != null) {
            mSessionInteractor.updateVideoStatus(action, actionType, pageId, null);
        }
    }

    @Override
    public void onLaserPointerMoved(String id, long locationX, long locationY) {
        if (mSessionInteractor == null) {
            return;
        }

        notifyLaserPointerMoved(id, locationX, locationY);
    }

    @Override
    public void onDrawRect(final RectF rect, final ElementType2 type, boolean isNeedUpdate) {
        if (mITalvaViaEventListener != null) {
            mITalvaViaEventListener.onAnnotationDrawn(this, rect, type, isNeedUpdate);
        }
    }

    @Override
    public void onSharingStarted() {

    }

    @Override
    public void onSharingPrepared() {
        if (mITalvaViaEventListener != null) {
            mITalvaViaEventListener.onSharingPrepared(this);
        }
    }

    @Override
    public void onSharingCleared() {

    }

    @Override
    public void onSharingFinished() {

    }

    @Override
    public void onFileAdded(Document2 file) {
        Log.d(TAG, "onFileCreated file = {} file.isServerFile() = {} ", file, file.isServerFile());
        if(!file.isServerFile()) {
            Log.d(TAG, "onFileCreated mBinderFileList add");
            mBinderFileList.add(file);
        }
    }

    @Override
    public void onFileUpdated(Document2 file) {
        Log.d(TAG, "onFileUpdated file = {} file.isServerFile() = {} progress = {}", file, file.isServerFile(), file.getProgress());
        if ((file.isServerFile() || file.getProgress() == 100.0f) && mBinderFileList.contains(file)) {
            Log.d(TAG, "onFileUpdated mBinderFileList remove");
            mBinderFileList.remove(file);
        }
    }

    public void notifyLaserPointerMoved(String pageId, long x, long y) {
        // Sends at most one move each 200 ms and drops the rest, without queuing them. For
        // example, with the last send at 1000, a move at 1150 is dropped (150 < 200), and a move
        // at 1210 is sent and becomes the new mark.
        if (mSessionInteractor == null || mMessageClient == null) {
            return;
        }

        long timeNow = System.currentTimeMillis();
        if (timeNow - mLastLaserPointerTime < 200) {
            return;
        }

        // The mark is read again rather than reusing timeNow, so it is taken at the moment of
        // sending.
        mLastLaserPointerTime = System.currentTimeMillis();

        ApiRequest request = new ApiRequest("MOVE_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mSessionInteractor.getBinderId());
        request.addParam("page_id", pageId);
        request.addParam("px", x);
        request.addParam("py", y);
        // No callback is given, so a failed move is neither logged nor retried.
        mMessageClient.sendRequest(request, null);
    }

    public void notifyLaserPointerCleared(String pageId) {
        // Sends CLEAR_LASER_POINTER for the page. It does nothing without a session or client, and
        // logs only a response that is not successful.
        if (mSessionInteractor == null || mMessageClient == null) {
            return;
        }

        logEvent("notifyLaserPointerCleared  pageId="+pageId);
        // Resetting the mark here also drops any move that comes within 200 ms after a clear.
        mLastLaserPointerTime = System.currentTimeMillis();

        final ApiRequest request = new ApiRequest("CLEAR_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mSessionInteractor.getBinderId());
        request.addParam("page_id", pageId);
        mMessageClient.sendRequest(request, new BinderService.RequestCallback() {
            @Override
            public void onError(final ApiResponse response, final String desc) {
                if (!response.isSuccess()) {
                    Log.w(TAG, "notifyLaserPointerMoved onResponse not success, request=" + request.toString());
                }
            }
        });
    }

    public void onPresenterChanged() {
        // Page switching in the fragment follows presenter rights. Only the presenter may turn
        // pages.
        if (mSharingFragment != null) {
            mSharingFragment.setPageSwitchEnabled2(isPresenter());
        }
    }

    @Override
    public void endShare(final MeetCallback<Void> aVoid) {
        Log.w(TAG, "endShare callback="+aVoid);
        logEvent("endShare mComponentValid="+componentValid);
        if (!componentValid) {
            if (aVoid != null) {
                aVoid.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        releaseSharingFragment();
        forcePresenter(false, new Callback<Boolean>() {
            @Override
            public void onError3(int code, String msg) {
                if (aVoid != null) {
                    aVoid.onError(SdkError.fromCode(770));
                }
                Log.e(TAG, "Failed to get presenter privilege and error code is " + code + ", error message is " + msg);
            }

            @Override
            public void onSuccess(Boolean aBoolean) {
                // quitShare tests the component again, so a stop during the presenter request ends
                // with 260.
                quitShare(aVoid);
            }
        });
    }

    @Override
    public void setHostListener(ChatActionHandler listener) {
        Log.i(TAG, "setHostListener: mFileImportInteractor={}, listener={}", mFileImportInteractor, listener);
        if (mFileImportInteractor != null) {
            mFileImportInteractor.setFileAllowedChecker(listener);
        } else {
            mChatContentFilteredListener = listener;
        }
    }

    /**
     * Unlike stopShare, this leaves the component valid and the completion listener untouched.
     */
    public void onTalvaViaStopped() {
        Log.d(TAG,"TalvaViaProviderImpl onTalvaViaStopped");
        // Pending uploads are cancelled, which may show the denial alert, before the options hear
        // that presenting stopped.
        cancelUploadingFiles();

        if (null != mSessionListener) {
            mSessionListener.onPresentingStopped(this);
        }
    }

    @Override
    public void setListener(AnnotationListener listener) {
        Log.i(TAG, "setListener");
        mITalvaViaEventListener = listener;
    }

    public void cleanup() {
        // Tears the component down for good. It invalidates first so in-flight callbacks drop
        // their results, then releases the subscriber, page listener, tool and importer. Parked
        // shares fail with 773, and the session and client references are cleared. After this, the
        // map of waiting callbacks is null as well.
        Log.w(TAG, "cleanup");

        logEvent("cleanup");
        mIsSharingStarted = false;
        componentValid = false;


        if (mLaserPointerProvider != null) {
            mLaserPointerProvider.cleanup();
            mLaserPointerProvider = null;
        }

        if (mSessionInteractor != null) {
            mSessionInteractor.removePageListener(this);
        }

        if (mToolProvider != null) {
            /*Deinit*/
            mToolProvider.release();
            mToolProvider = null;
        }

        if (mFileImportInteractor != null) {
            mFileImportInteractor.release();
            mFileImportInteractor = null;
        }

        mChatContentFilteredListener = null;

        if (mCallbacks != null) {
            Collection<MeetCallback<Void>> callbacks = mCallbacks.values();
            Log.d(TAG,"cleanup: callbacks={}",callbacks);
            if (callbacks != null && callbacks.size() > 0) {
                // Iterating over a copy means a callback that changes the map during onError
                // cannot disturb the loop.
                for (MeetCallback<Void> callback : new ArrayList<MeetCallback<Void>>(callbacks)) {
                    if (callback != null) {
                        callback.onError(SdkError.withMessage(773, "Failed to start file sharing"));
                    }
                }
            }
            mCallbacks.clear();
            mCallbacks = null;
        }
        mIsSharingStarted = false;
        releaseSharingFragment();
        mSessionInteractor = null;
        mMessageClient = null;
        mAgentShareCallback = null;

    }

    @Override
    public void shareFileForAgent(DefaultEntity agent, EntityTree agentFile, final MeetCallback<Void> callback) {
        logEvent("shareAgentFiles");
        Log.i(TAG, "shareAgentFiles");
        if (null == callback) {
            Log.e(TAG, "shareAgentFiles  callback is null!");
            return;
        }

        mAgentShareCallback = callback;
        final Member member = MyProfileInteractorImpl.getInstance().getSettings();
        final ReminderInteractor interactor = new XeAgentInteractorImpl();
        // The agent interactor is built for the current user's settings and is cleaned up on every
        // outcome, including the no-session case.
        interactor.init(member, null);
        if (mSessionInteractor != null) {
            interactor.importEntryTo2(agent, agentFile, mSessionInteractor.getBinderId(), new Callback<Void>() {
                @Override
                public void onSuccess(Void param) {
                    Log.i(TAG, "share desktop files - import files successfully!");
                    if (null != interactor) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onError3(int code, String msg) {
                    Log.e(TAG, "share desktop files failed and error code is " + code + ", error message is " + msg);
                    // A failed import fails the caller and clears the pending agent callback, so
                    // later page events are not mistaken for this share.
                    callback.onError(SdkError.withMessage(code, msg));
                    mAgentShareCallback = null;

                    if (null != interactor) {
                        interactor.cleanup();
                    }
                }
            });
        } else {
            interactor.cleanup();
            mAgentShareCallback = null;
            callback.onError(SdkError.fromCode(260));
        }
    }

    @Override
    public void shareBinderFiles(String binderName, List<Document2> binderFiles, final MeetCallback<Void> callback) {
        logEvent("shareBinderFiles binderId=" + binderName);
        if (null == callback) {
            Log.e(TAG, "shareBinderFiles  callback is null!");
            return;
        }

        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (binderFiles == null || binderFiles.size() == 0) {
            callback.onError(SdkError.withMessage(2, "Invalid BinderFile!"));
            Log.e(TAG, "shareBinderFiles  no files!");
            return;
        }

        Log.i(TAG, "share binder files begin and binder id is " + binderName);
        final BinderContentInteractor2 binderFileFolderInteractor = new BinderFileFolderInteractor();
        final BinderEntity binder2 = new BinderEntity();
        binder2.setObjectId(binderName);
        binderFileFolderInteractor.initializeWithDefaults(binder2, null, null);
        // The session's file count before the copy marks where the first copied file will appear.
        final List pageList = mSessionInteractor.getFiles();
        binderFileFolderInteractor.copyFiles(binderFiles, mSessionInteractor.getBinderId(), null, null, true, false, null, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> param) {
                Log.i(TAG, "share binder files - copy files successfully!");
                if (!componentValid) {
                    return;
                }

                Document2 file = null;
                List newPageList = mSessionInteractor.getFiles();
                // For example, 3 files before and 5 after gives index 3, the first new file. If
                // the count did not grow, no file is found and the caller gets 772.
                if (newPageList.size() > pageList.size()) {
                    file = (Document2) newPageList.get(pageList.size());
                }

                /*On Success*/
                if (null == file) {
                    callback.onError(SdkError.withMessage(772, "Failed to upload file"));
                    return;
                }

                Page page = file.getFirstPage();
                if (page != null) {
                    /*Start share file*/
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    /*File maybe converting*/
                    final int status = file.getFileConvertStatus();
                    Log.i(TAG, "shareFile file is Converting, status={}", status);
                    // A file with no first page and a failure status is rejected at once with 775.
                    // Any other status parks the callback in mCallbacks until onPagesCreated or
                    // onFileConvertFailed settles it.
                    if (isConversionFailed(status)) {
                        if (callback != null) {
                            callback.onError(SdkError.fromCode(775));
                        }
                    } else {
                        mCallbacks.put(file, callback);
                    }
                }

                // The copy interactor's state is cleared after either outcome. The early return
                // for a stopped component skips this step.
                binderFileFolderInteractor.clearState();
            }

            @Override
            public void onError3(int code, String msg) {
                Log.e(TAG, "share binder files failed and error code is " + code + ", error message is " + msg);
                if (!componentValid) {
                    return;
                }

                callback.onError(SdkError.withMessage(code, msg));
                binderFileFolderInteractor.clearState();
            }
        });
    }

    @Override
    public void shareWebNote(String filePath, String fileName, final MeetCallback<Void> callback) {
        logEvent("shareWebNote filePath=" + filePath +" fileName="+fileName);
        if (callback == null) {
            Log.e(TAG, "shareWebNote  callback is null!");
            return;
        }

        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isNullOrEmpty(filePath)) {
            callback.onError(SdkError.withMessage(2, "Invalid  file path!"));
            Log.e(TAG, "shareWebNote  no file!");
            return;
        }

        Log.i(TAG, "share web note begin and file path is " + filePath + ", file name is " + fileName);
        ensureFileImportInteractor();
        // The zeros, nulls, false and -1 are passed to the importer as they stand.
        mFileImportInteractor.createWebNote2(null, filePath, fileName, 0, 0, null, false, null, -1, new Callback<Document2>() {
            @Override
            public void onError3(int code, String errMsg) {
                Log.e(TAG, "share web note - create web file failed and error code is " + code + ", error message is " + errMsg);
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.withMessage(code, errMsg));
            }

            @Override
            public void onSuccess(Document2 file) {
                Log.i(TAG, "share web note - create web file complete and file is " + file);
                if (!componentValid) {
                    return;
                }

                if (null == file) {
                    callback.onError(SdkError.withMessage(772, "Failed to upload file"));
                    return;
                }

                // A created note without its first page waits in mCallbacks for its pages.
                Page page = file.getFirstPage();
                if (page != null) {
                    /*Start share file*/
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    /*File maybe converting*/
                    mCallbacks.put(file, callback);
                }

            }
        });
    }

    @Override
    public void shareVideoFile(Uri uri, String title, final MeetCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareVideoFile  callback is null!");
            return;
        }

        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (uri == null) {
            callback.onError(SdkError.withMessage(2, "Invalid  file uri!"));
            Log.e(TAG, "shareVideoFile  no video file!");
            return;
        }

        Log.i(TAG, "share video file and file uri is "+uri+", name is "+title);
        ensureFileImportInteractor();
        Callback<Document2> createCallback = new Callback<Document2>() {
            @Override
            public void onError3(int code, String errMsg) {
                Log.e(TAG, "create video file failed and error code is " + code + ", error message is " + errMsg);
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.withMessage(code, errMsg));
            }

            @Override
            public void onSuccess(Document2 file) {
                Log.i(TAG, "share video file - create video file complete and file is " + file);
                if (!componentValid) {
                    return;
                }

                if (null == file) {
                    callback.onError(SdkError.withMessage(772, "Failed to upload file"));
                    return;
                }

                // A video with no first page yet waits in mCallbacks, the same as other uploads.
                Page page = file.getFirstPage();
                if (page != null) {
                    /*Start share file*/
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    /*File maybe converting*/
                    mCallbacks.put(file, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }

            }
        };
        mFileImportInteractor.uploadResourceFileFromUri(null, null, uri, title, false, null, createCallback);
    }

    @Override
    public void shareWhiteBoardWithFileName(long width, long height, String title, final MeetCallback<Void> callback) {
        logEvent("shareWhiteBoard width=" + width + " height=" + height);
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        Log.w(TAG, "shareWhiteBoardWithFileName size=(" + width + ":" + height + " callback=" + callback + " fileName=" + title);
        createWhiteboardFile(width, height, title, new Callback<Document2>() {
            @Override
            public void onError3(int errorCode, String errorTip) {
                if (!componentValid) {
                    return;
                }

                resetSharingCallback();
                if (callback != null) {
                    callback.onError(SdkError.withMessage(errorCode, errorTip));
                }
                Log.e(TAG, "Failed to create white board file and error code is " + errorCode + ", error message is " + errorTip);
            }

            @Override
            public void onSuccess(Document2 file) {
                Log.i(TAG,"create white board successfully!");
                if(!componentValid){
                    return;
                }

                // The built file has only its ids set, so when no first page is known, the
                // callback waits for onPagesCreated.
                Page page = file.getFirstPage();
                if (page != null) {
                    startShareWithPage(page, callback);
                } else {
                    Log.w(TAG,"shareWhiteBoard file is converting, waiting for callback!");
                    /*File maybe converting*/
                    mCallbacks.put(file, callback);
                }
            }
        });
    }

    @Override
    public void shareGeoLocation(String filePath, String fileName, long lat, long lng, String address, Map<String, String> properties, final MeetCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareGeoLocation  callback is null!");
            return;
        }

        if (!componentValid) {
            callback.onError(SdkError.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isNullOrEmpty(filePath)) {
            callback.onError(SdkError.withMessage(2, "Invalid file path!"));
            Log.e(TAG, "shareGeoLocation  no file!");
            return;
        }

        Log.i(TAG,"share Geo location begin and path is "+filePath+", file name is "+fileName);
        ensureFileImportInteractor();
        mFileImportInteractor.createLocationFile2(null, null, filePath, fileName, lat, lng, address, properties, false, null, new Callback<Document2>() {
            @Override
            public void onError3(int code, String errMsg) {
                Log.e(TAG, "share geo location - create location file failed and error code is " + code + ", error message is " + errMsg);
                if (!componentValid) {
                    return;
                }
                callback.onError(SdkError.withMessage(code, errMsg));
            }

            @Override
            public void onSuccess(Document2 file) {
                Log.i(TAG, "share geo location - create location file complete and file is " + file);
                if (!componentValid) {
                    return;
                }

                if (null == file) {
                    callback.onError(SdkError.withMessage(772, "Failed to upload file"));
                    return;
                }

                // When the created location file has no first page yet, its callback waits in
                // mCallbacks.
                Page page = file.getFirstPage();
                if (page != null) {
                    /*Start share file*/
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    /*File maybe converting*/
                    mCallbacks.put(file, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }

            }
        });
    }

    /** Ready once joinShare has made the component valid, until it stops. */
    @Override
    public void isReady(MeetCallback<Boolean> callback) {
        // The callback must be non-null. It gets false after stopShare or cleanup, even while the
        // session is still set.
        callback.onSuccess(componentValid);
    }

    /** Closing the presenting component ends the share. */
    @Override
    public void close(MeetCallback<Void> callback) {
        // endShare checks the component and presenter rights, so closing a stopped component
        // reports 260.
        endShare(callback);
    }

    /** Presents the files of a folder as binder files. */
    @Override
    public void addFiles(String mFolderId, List<Document2> mFileList, MeetCallback<Void> callback) {
        // No binder name is passed, so only the file list decides what is copied and shared.
        shareBinderFiles(null, mFileList, callback);
    }

    /** Presents a picked image as a shared file. */
    @Override
    public void uploadImage(Uri mImageUri, String type, MeetCallback<Void> callback) {
        // The image is handled like any other content Uri, including the FileInfo check and the
        // first-page rule.
        shareFile(mImageUri, callback);
    }

    /** The page the sharing fragment shows is the session's shared page. */
    @Override
    public Page getCurrentPage() {
        // After cleanup this is null, like getSharingPage.
        return getSharingPage();
    }

    /** The sharing fragment went away: it is let go so it calls back no more. */
    @Override
    public void onDismiss() {
        // Only the fragment reference and its listener are dropped. Sharing itself continues.
        releaseSharingFragment();
    }

    @Override
    public void onAnnotationUpdated(String userId, long updatedTime, long capturedTime) {
        // Remote annotation updates only go to the session log here. No local state changes.
        logEvent("onAnnotationUpdated userId=" + userId + " updatedTime=" + updatedTime);
    }
}
