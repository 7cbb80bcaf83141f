/*
 * Keeps an in-memory, time-ordered list of chat items (comments and files) for a live session's
 * binder and reports additions and removals to a ChatOptions listener. joinChat stores the
 * listener, marks the component valid and opens one data subscription for comments and, if file
 * upload is enabled, one for files through BinderService; responses from both feed handlers that
 * update a map by id and a sorted list together. Outgoing text may first pass through a
 * confirmation sink, whose PendingChatMessage calls sendMessage again with a draft before a
 * CREATE_COMMENT request is sent. Files go through a lazily built FileImportInteractor, and
 * cleanup reverses joinChat and drops every collaborator.
 */
package app.chat2;

import com.belrazo.binder.model.ConfirmationListener;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.meetsdk.ChatComponent;
import com.belrazo.meetsdk.ChatItem;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.internal.SessionComponent;
import com.belrazo.util.Log;

import app.chat.settings.ChatActionHandler;
import app.feed.CoreManager;
import app.util2.StringUtils;
import util.StringUtils2;

import draft.ChatMessageDraft;
import files.FileInfo;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import rpc.BinderService;

import sdk.errors.SdkError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatProviderImpl implements ChatComponent, SessionComponent {

    private static final String TAG = ChatProviderImpl.class.getSimpleName();

    /**
     * Run by quitChat and then cleared, so it fires at most once per registration.
     */
    public interface QuitCallback {
        void onQuit();
    }

    /**
     * Index of every stored item by entity id, always changed together with chats; it lets
     * duplicate ADD operations be skipped and UPDATE or DELETE operations find their item.
     */
    private Map<String, ChatItem> chatsById = new HashMap<>();

    /**
     * Re-sorted with chatOrder after any batch that adds items, so it stays ordered by created
     * time.
     */
    private List<ChatItem> chats = new ArrayList<>();

    private BinderService mBinderSdk;

    private LiveSessionInteractor mLiveSessionInteractor;

    /**
     * When set, a new text message goes through this sink for confirmation before any request is
     * made.
     */
    private ConfirmationListener<ChatMessageDraft> messageSink;

    /**
     * Read only when ensureInteractor creates the interactor, so it is fixed for that interactor's
     * lifetime.
     */
    private ChatActionHandler fileFilter;

    private FileImportInteractor fileInteractor;

    /**
     * True from joinChat until cleanup; getChatMessages, sendMessage, quitChat and onChatsOperated
     * all check it before doing anything.
     */
    private boolean componentValid = false;

    /**
     * The comments id is fixed for the object's lifetime, while the files id is replaced on every
     * subscribeChatFile and is null when no file subscription is held.
     */
    private String commentsSubscriptionId;
    private String filesSubscriptionId;

    private ChatOptions eventListener;

    private QuitCallback quitCallback;

    /**
     * Ascending by created time, with equal times giving 0; Collections.sort is stable, so items
     * with equal times keep their insertion order. For times 100 and 50 the item at 50 comes
     * first.
     */
    private final Comparator<ChatItem> chatOrder = new Comparator<ChatItem>() {
        @Override
        public int compare(ChatItem t, ChatItem t1) {
            return t.getCreatedTime() < t1.getCreatedTime() ? -1 : t.getCreatedTime() > t1.getCreatedTime() ? 1 : 0;
        }
    };


    public ChatProviderImpl(BinderService sdk, LiveSessionInteractor interactor) {
        Log.w(TAG, "ChatProviderImpl ");
        mBinderSdk = sdk;
        mLiveSessionInteractor = interactor;
        // Created once here so that cleanup can pass the same id that subscribeChatMessages
        // registered.
        commentsSubscriptionId = UUID.randomUUID().toString();
    }

    @Override
    public void setMessageSink(ConfirmationListener<ChatMessageDraft> sink) {
        messageSink = sink;
    }

    @Override
    public List<ChatItem> getChatMessages() {
        // Before joinChat or after cleanup this returns a new empty list, not the stored one.
        if (!componentValid) {
            Log.e(TAG, "Component invalid and return empty message list!");
            return new ArrayList<ChatItem>();
        }

        // Callers get a sorted copy, so changing the returned list never touches the stored items.
        List<ChatItem> copy = new ArrayList<>(chats);
        Collections.sort(copy, chatOrder);
        return copy;
    }

    @Override
    public void sendFile(FileInfo file, final MeetCallback<Void> callback) {
        // Adapts the internal Callback to MeetCallback: the uploaded Document2 is dropped and
        // success is reported as null, while an error code and message are wrapped with
        // SdkError.withMessage.
        sendFile(file, new Callback<Document2>() {

            @Override
            public void onError3(int code, String message) {
                if (callback != null) {
                    callback.onError(SdkError.withMessage(code, message));
                }
            }

            @Override
            public void onSuccess(Document2 document) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    private void sendFile(FileInfo file, Callback<Document2> callback) {
        // A null or invalid file fails at once with code 771, before any interactor is created;
        // the callback here is always the non-null adapter above.
        if (file == null || !file.isValid()) {
            callback.onError3(771, "File not exist");
            return;
        }

        ensureInteractor();
        // A URI takes precedence over a path; if neither is present no upload starts and the
        // callback is never called.
        if (file.getUri() != null) {
            fileInteractor.uploadResourceFileFromUri(null, null, file.getUri(), file.getName(), false, null, callback);
        } else if (!StringUtils.isNullOrEmpty(file.getPath())) {
            fileInteractor.uploadResourceFile2(null, null, file.getPath(), file.getName(), false, null, callback);
        }
    }

    /**
     * Reverses joinChat; the file unsubscribe must run before mBinderSdk is nulled because
     * unsubscribeChatFile uses it, and log runs while mLiveSessionInteractor is still set.
     */
    public void cleanup() {
        Log.w(TAG,"cleanup, mEventLisener="+eventListener+" mLiveSessionInteractor="+mLiveSessionInteractor+" mBinderSdk="+mBinderSdk);
        log("cleanup");
        // Cleared first so that subscription updates arriving during or after cleanup are ignored
        // by onChatsOperated.
        componentValid = false;
        eventListener = null;

        chatsById.clear();
        chats.clear();

        if (mBinderSdk != null) {
            unsubscribeChatFile();
            // Hands the comments subscription id to the service, just as unsubscribeChatFile does
            // with the files id.
            mBinderSdk.setSessionToken(commentsSubscriptionId);
            mBinderSdk = null;
        }

        mLiveSessionInteractor = null;

        // The interactor is released and forgotten, so a later sendFile builds a new one.
        if (fileInteractor != null) {
            fileInteractor.release();
            fileInteractor = null;
        }

        fileFilter = null;
        messageSink = null;
    }

    @Override
    public void sendMessage(String msg, ChatMessageDraft message, final MeetCallback<Void> callback) {
        log("sendMessage msg=" + msg + " mComponentValid=" + componentValid);
        // Before joinChat or after cleanup the caller gets error 260 and nothing is sent.
        if (!componentValid) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "sendMessage failed because of invalid component");
            return;
        }

        // First pass: with a sink and no draft, the text is wrapped in a draft and handed to the
        // sink with a PendingChatMessage; its proceed calls back here with a non-null draft, so
        // this branch is skipped and the request below is sent. The request carries msg, not the
        // draft.
        if (messageSink != null && message == null) {
            ChatMessageDraft output = new ChatMessageDraft(msg);
            messageSink.confirm(output, new PendingChatMessage(this, msg, output, callback));
            return;
        }

        // Each send uses a fresh random request id.
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(mLiveSessionInteractor.getBinderId());
        req.addParam("text", msg);
        // This single callback receives the response in every case and branches on isSuccess; a
        // failure with no caller callback is only logged.
        mBinderSdk.startRequest(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String msg) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(SdkError.withMessage(response.getCode(), response.getMessage()));
                    } else {
                        Log.e(TAG, "sendChat failed to send response=" + response);
                    }
                }
            }
        });
    }


    /**
     * The listener and valid flag are set before subscribing, so responses that arrive straight
     * away are processed and reported. Success is reported at once, without waiting for any data.
     */
    public void joinChat(ChatOptions options, MeetCallback<Void> callback) {
        Log.w(TAG, "setOnChatEventListener listener=" + options);
        log("joinChat");

        eventListener = options;
        componentValid = true;
        subscribeChatMessages();
        // The file subscription is opened only when the sync manager reports file upload as
        // enabled.
        if (CoreManager.getInstance().getUserManager().getSyncManager().isFileUploadEnabled()) {
            subscribeChatFile();
        }

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Only fires the quit callback; it neither clears componentValid nor ends any subscription,
     * which cleanup does.
     */
    public void quitChat(final MeetCallback<Void> meetCallback) {
        log("quitChat");
        if (!componentValid) {
            if (meetCallback != null) {
                meetCallback.onError(SdkError.fromCode(260));
            }
            Log.e(TAG, "quitChat failed because of invalid component");
            return;
        }

        if (quitCallback != null) {
            quitCallback.onQuit();
            quitCallback = null;
        }
        if (meetCallback != null) {
            meetCallback.onSuccess(null);
        }
    }

    /**
     * The interactor is bound to a BinderEntity whose id is the session's binder id at the time of
     * first use.
     */
    private void ensureInteractor() {
        if (fileInteractor == null) {
            fileInteractor = new FileImportInteractorImpl();
            BinderEntity binder = new BinderEntity();
            binder.setObjectId(mLiveSessionInteractor.getBinderId());
            fileInteractor.setBinder(binder);
            fileInteractor.setFileAllowedChecker(fileFilter);
        }
    }

    /**
     * Handles a list of file entity ids under "data" from the files subscription; each becomes a
     * type-2 Comment unless its first page has type 80.
     */
    private void onChatsRetrieved(ApiResponse response) {
        if (response == null || mLiveSessionInteractor == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }

        String binderId = mLiveSessionInteractor.getBinderId();
        List<ChatItem> added = new ArrayList<ChatItem>();
        boolean needSort = false;
        // A non-SUCCESS status adds nothing, so the steps below report nothing.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String[] elements = response.getStringArray("data");
            if (elements != null) {
                for (String entityId : elements) {
                    Comment chat = new Comment(mBinderSdk, binderId, entityId, 2);
                    // skip files whose first page is of type 80
                    if (chat.getFirstPage() == null || chat.getFirstPage().getPageType() != 80) {
                        added.add(chat);
                        chatsById.put(entityId, chat);
                        chats.add(chat);
                        needSort = true;
                    }
                }
            }
        }

        if (needSort) {
            Collections.sort(chats, chatOrder);
        }

        // Stored state is updated even without a listener; only the notification is skipped.
        if (eventListener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");
            return;
        }

        if (added.size() > 0) {
            // The batch is sorted on its own so the listener receives new items in created order.
            Collections.sort(added, chatOrder);
            eventListener.onChatsAdded(this, added);
        }
    }

    /**
     * Applies a batch of comment operations from the "comments" list. Cases: a known id with ADD
     * is skipped; an unknown id with any operation is added as a type-1 Comment; a known id with
     * DELETE is removed from both collections; any other operation is logged and skipped.
     */
    private void onChatsOperated(ResponseData respData) {
        if (!componentValid) {
            Log.e(TAG, "do not handle onChatsOperated because of invalid component");
            return;
        }

        log("onChatsOperated respData=" + respData);
        List<ResponseData> chatsNode = respData.getList("comments");
        List<ChatItem> added = new ArrayList<ChatItem>();
        List<ChatItem> updated = new ArrayList<ChatItem>();
        List<ChatItem> deleted = new ArrayList<ChatItem>();
        boolean needSort = false;
        String binderId = mLiveSessionInteractor.getBinderId();
        for (ResponseData node : chatsNode) {
            String entityId = node.getString("id");
            String operation = node.getString("operation");
            ChatItem existItem = chatsById.get(entityId);
            // Ignoring a repeated ADD keeps an id from appearing twice in chats.
            if (existItem != null && "ADD".equals(operation)) {
                continue;
            }
            if (existItem == null || "ADD".equals(operation)) {
                Comment newChat = new Comment(mBinderSdk, binderId, entityId, 1);
                added.add(newChat);
                chatsById.put(entityId, newChat);
                chats.add(newChat);
                needSort = true;

                continue;
            }

            if ("DELETE".equals(operation)) {
                ChatItem rem = chatsById.remove(entityId);
                if (rem != null) {
                    chats.remove(rem);
                    deleted.add(rem);
                }
            } else if ("UPDATE".equals(operation)) {
                existItem = chatsById.get(entityId);
                if (existItem != null) {
                    updated.add(existItem);
                }
            } else {
                Log.e(TAG, "onChatsOperated Invalid Chat!!!");
                continue;
            }
        }

        if (needSort) {
            Collections.sort(chats, chatOrder);
        }

        if (eventListener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");
            return;
        }

        if (added.size() > 0) {
            Collections.sort(added, chatOrder);
            eventListener.onChatsAdded(this, added);
        }

        // Removals are reported after additions, each only when its batch is non-empty.
        if (deleted.size() > 0) {
            eventListener.onChatsRemoved(this, deleted);
        }
    }

    /**
     * Unlike the comment handler, an UPDATE or DELETE for an unknown id is ignored here, ADD skips
     * items whose first page has type 80, and an unrecognised operation is dropped without a log.
     */
    private void onFilesUpdate(ApiResponse response) {
        if (response == null || mLiveSessionInteractor == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<ChatItem> added = new ArrayList<>();
            List<ChatItem> updated = new ArrayList<>();
            List<ChatItem> deleted = new ArrayList<>();
            boolean needSort = false;
            ResponseData resData = response.getData();
            String binderId = mLiveSessionInteractor.getBinderId();
            if (resData != null) {
                List<ResponseData> fileNodeList = resData.getList("files");
                if (fileNodeList != null) {
                    for (ResponseData node : fileNodeList) {
                        String entityId = node.getString("id");
                        String operation = node.getString("operation");
                        ChatItem existItem;
                        if ("ADD".equals(operation)) {
                            if (chatsById.containsKey(entityId)) {
                                continue;
                            }
                            Comment newChat = new Comment(mBinderSdk, binderId, entityId, 2);

                            // skip files whose first page is of type 80
                            if (newChat.getFirstPage() != null && newChat.getFirstPage().getPageType() == 80) {
                                continue;
                            }

                            added.add(newChat);
                            chatsById.put(entityId, newChat);
                            chats.add(newChat);
                            needSort = true;
                        } else if ("UPDATE".equals(operation)) {
                            existItem = chatsById.get(entityId);
                            if (existItem != null) {
                                updated.add(existItem);
                            }
                        } else if ("DELETE".equals(operation)) {
                            ChatItem rem = chatsById.remove(entityId);
                            if (rem != null) {
                                chats.remove(rem);
                                deleted.add(rem);
                            }
                        }
                    }
                }
            }

            if (needSort) {
                Collections.sort(chats, chatOrder);
            }

            if (eventListener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
                return;
            }

            if (added.size() > 0) {
                Collections.sort(added, chatOrder);
                eventListener.onChatsAdded(this, added);
            }

            if (deleted.size() > 0) {
                eventListener.onChatsRemoved(this, deleted);
            }
        }
    }

    /**
     * Subscribes to the chat files of the session's binder.
     */
    private void subscribeChatFile() {
        log("subscribeChatFile");
        // Any earlier file subscription is dropped first, so joining again leaves only one.
        unsubscribeChatFile();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        filesSubscriptionId = UUID.randomUUID().toString();
        // The handler is registered under the new id before the request is issued below. onError
        // goes to onFilesUpdate and onRequestFailed goes to onChatsRetrieved.
        mBinderSdk.fetchData(filesSubscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse response, String msg) {
                onFilesUpdate(response);
            }

            @Override
            public void onRequestFailed(ApiResponse response, String msg) {
                onChatsRetrieved(response);
            }
        });
        req.setRequestId(filesSubscriptionId);
        req.setBinderId(mLiveSessionInteractor.getBinderId());
        req.setRequireData(true);
        req.addParam("property", "files");

        Log.i(TAG, "subscribeChatFile(), req={}", req);
        // Issues the request; responses arrive through the handler registered above under the same
        // id.
        mBinderSdk.setLoginRequest(req);

    }

    /**
     * Uses the fixed comments id; both callback methods treat the response the same way, passing
     * its data to onChatsOperated only when isSuccess is true.
     */
    private void subscribeChatMessages() {
        log("subscribeChatMessages");
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(commentsSubscriptionId);
        req.setBinderId(mLiveSessionInteractor.getBinderId());
        req.setRequireData(true);
        req.addParam("property", "comments");
        mBinderSdk.fetchData(commentsSubscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse response, String msg) {
                if (response.isSuccess()) {
                    onChatsOperated(response.getData());
                } else {
                    Log.w(TAG, "onResponse invalid response!");
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response, String err) {
                if (response.isSuccess()) {
                    onChatsOperated(response.getData());
                } else {
                    Log.w(TAG, "onExecute error!");
                }
            }
        });
        mBinderSdk.setLoginRequest(req);
    }

    /**
     * Cancels the chat file subscription.
     */
    private void unsubscribeChatFile() {
        // Acts only while an id is held, and clearing it makes a repeated call do nothing.
        if (StringUtils2.isNotEmpty(filesSubscriptionId)) {
            mBinderSdk.setSessionToken(filesSubscriptionId);
            filesSubscriptionId = null;
        }
    }

    /**
     * Replaces any callback set earlier; quitChat clears it after one use.
     */
    public void setQuitCallback(QuitCallback quitCallback) {
        this.quitCallback = quitCallback;
    }

    /**
     * The SessionComponent lifecycle hooks do nothing here; all setup and teardown happens in
     * joinChat, quitChat and cleanup.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }


    /**
     * Messages go to the session interactor's log while one is set, and to Log.w after cleanup
     * clears it.
     */
    public void log(String msg) {
        if (mLiveSessionInteractor != null) {
            mLiveSessionInteractor.log(ChatProviderImpl.class.getSimpleName(), msg);
        } else {
            Log.w(ChatProviderImpl.class.getSimpleName(), msg);
        }
    }
}
