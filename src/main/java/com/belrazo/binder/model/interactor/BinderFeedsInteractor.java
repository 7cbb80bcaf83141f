package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import chat.ChatInfo;
import chat.CommentBuilder;
import com.belrazo.binder.model.ConfirmationListener;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;
import app.chat.settings.ActionDispatcher;
import draft.ChatMessageDraft;
import rpc.BinderService;

import java.util.Collections;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One instance serves one binder at a time. Calling addItemsListenerWithSync again swaps the
 * binder but keeps both caches, so entries from the earlier binder stay until a DELETE or
 * setItemHidden removes them.
 */
public class BinderFeedsInteractor implements BinderItemInteractor {
    private final static String TAG = "BinderFeedsInteractor";

    /**
     * Fetched once when the instance is created. Every request, subscription and release goes
     * through this one client.
     */
    private final BinderService apiClient = SdkManager.getSdk();
    /**
     * When non-null, each send and update method first takes a dispatch pass. addEventListener
     * sets it and cleanup clears it.
     */
    private ActionDispatcher mediaProcessor; // listener for an outside media processor
    /**
     * When non-null, sendTextMessage and updateTextMessage wait for confirm before building a
     * request. subscribe sets it and cleanup clears it.
     */
    private ConfirmationListener<ChatMessageDraft> commentProcessor; // listener for an outside comment processor
    /**
     * Null until addItemsListenerWithSync runs. Methods that read binder.getObjectId() throw
     * NullPointerException before that.
     */
    private BinderEntity binder;
    /**
     * Receives board-feed and delegate-feed push batches and the too-many-feeds completion. While
     * it is null, those pushes are parsed but nobody is told.
     */
    private BinderItemListener listener;
    /**
     * Only handleRawFeedsUpdated reports to this listener.
     */
    private BinderItemsListener rawFeedsListener;
    /**
     * Each of the three ids is set when its subscription starts and cleared by the matching
     * unsubscribe method. A non-empty value means that subscription is held.
     */
    private String allFeedsRequestId;
    private String delegateFeedsRequestId;
    private String rawFeedsRequestId;
    /**
     * Board feeds by feed id. parseFeeds, handleBoardFeedsRetrieved, ADD pushes and
     * createVoiceMessageFeed add entries. DELETE pushes and setItemHidden remove them. Looking
     * feeds up by id keeps one shared instance per feed.
     */
    private Map<String, BinderFeed> feedCache = new HashMap<>();
    /**
     * Delegate feeds by id, kept apart from feedCache so a DELETE on one stream never removes an
     * object from the other.
     */
    private Map<String, BinderFeed> delegateFeedCache = new HashMap<>();

    /**
     * The board-feed and raw-feed paths use this to drop feeds of type 810 from the lists they
     * hand out. The delegate-feed paths do not call it, and hidden feeds stay in the caches.
     */
    private static boolean isHiddenFeed(BinderFeed feed) {
        return feed.getType() == 810;
    }

    /**
     * Passes the held id to setSessionToken and clears the field. With no id held it does nothing,
     * so a second call, or a call before any subscription, is harmless.
     */
    private void unsubscribeDelegateFeeds() {
        if (!TextUtils.isEmpty(delegateFeedsRequestId)) {
            apiClient.setSessionToken(delegateFeedsRequestId);
            delegateFeedsRequestId = null;
        }
    }

    /**
     * Applies a delegate-feed push. Each event carries an id and an operation, and the three
     * batches are collected over the whole push before any listener call. A non-success status or
     * null data is ignored without notifying anyone.
     */
    private void handleDelegateFeedsUpdated(final ApiResponse resp) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = resp.getData();
            if (data != null) {
                final List<ResponseData> delegateFeeds = data.getDataList("delegate_feeds");
                List<BinderFeed> loadedList = null;
                List<BinderFeed> changedList = null;
                List<BinderFeed> deletedList = null;
                if (delegateFeeds != null) {
                    // Events are applied in push order. For example, an ADD then a DELETE for one
                    // id in the same push leaves that feed in both the loaded and the deleted
                    // batch.
                    for (ResponseData event : delegateFeeds) {
                        final String id = event.getString("id");
                        final String op = event.getString("operation");
                        // ADD reuses the cached instance when the id is already known, so a
                        // repeated ADD puts the same object into the loaded batch again.
                        if ("ADD".equals(op)) {
                            BinderFeed feed = delegateFeedCache.get(id);
                            if (feed == null) {
                                feed = BinderFeed.create(id, binder.getObjectId());
                                delegateFeedCache.put(id, feed);
                            }
                            if (loadedList == null) {
                                loadedList = new ArrayList<>();
                            }
                            loadedList.add(feed);
                        } else if ("UPDATE".equals(op)) {
                            final BinderFeed feed = delegateFeedCache.get(id);
                            if (feed != null) {
                                if (changedList == null) {
                                    changedList = new ArrayList<>();
                                }
                                changedList.add(feed);
                            }
                        } else if ("DELETE".equals(op)) {
                            // remove returns the cached object, so a DELETE for an unknown id adds
                            // nothing to the deleted batch.
                            final BinderFeed feed = delegateFeedCache.remove(id);
                            if (feed != null) {
                                if (deletedList == null) {
                                    deletedList = new ArrayList<>();
                                }
                                deletedList.add(feed);
                            }
                        }
                    }
                }

                // The changed, added and deleted batches are delivered in that order, each as its
                // own listener call. An empty or never-created batch produces no call.
                if (null != listener) {
                    if (changedList != null && !changedList.isEmpty()) {
                        listener.onLoaded(changedList);
                    }

                    if (loadedList != null && !loadedList.isEmpty()) {
                        listener.onRemoved(loadedList);
                    }

                    if (deletedList != null && !deletedList.isEmpty()) {
                        listener.onChanged(deletedList);
                    }
                }
            }
        }
    }

    /**
     * Handles the answer that arrives through onRequestFailed for the delegate-feed subscription.
     * A success with data turns every listed id into a cached BinderFeed, with no type-810
     * filtering. A success with null data, or any other status, reports the response's error code
     * and message.
     */
    private void handleDelegateFeedsRetrieved(final ApiResponse resp, final Callback<Collection<BinderFeed>> callback) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            final ResponseData data = resp.getData();
            if (data != null) {
                final List<ResponseData> delegateFeeds = data.getDataList("delegate_feeds");
                if (delegateFeeds != null) {
                    for (ResponseData feed : delegateFeeds) {
                        final String id = feed.getString("id");
                        // An id shared with an earlier push reuses that object, so later UPDATE
                        // and DELETE pushes act on the same instance the callback received.
                        BinderFeed binderFeed = delegateFeedCache.get(id);
                        if (binderFeed == null) {
                            binderFeed = BinderFeed.create(id, binder.getObjectId());
                            delegateFeedCache.put(id, binderFeed);
                        }

                        feeds.add(binderFeed);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(feeds);
                }
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Same release pattern as unsubscribeDelegateFeeds, applied to the raw-feed id.
     */
    private void unsubscribeRawFeeds() {
        if (!TextUtils.isEmpty(rawFeedsRequestId)) {
            apiClient.setSessionToken(rawFeedsRequestId);
            rawFeedsRequestId = null;
        }
    }

    /**
     * Only ADD events count for raw feeds; UPDATE and DELETE entries are skipped. Each ADD builds
     * a new BinderFeed that is not cached, so two ADDs for one id give two separate objects.
     */
    private void handleRawFeedsUpdated(final ApiResponse resp) {
        Log.d(TAG, "handleRetrieveRawFeedsUpdated(),  response = {}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = resp.getData();
            if (data != null) {
                final List<ResponseData> feedsChanged = data.getDataList("raw_feeds");
                List<BinderFeed> loadedList = null;
                if (feedsChanged != null) {
                    for (ResponseData event : feedsChanged) {
                        final String id = event.getString("id");
                        final String op = event.getString("operation");
                        if ("ADD".equals(op)) {
                            final BinderFeed feed = BinderFeed.create(id, binder.getObjectId());
                            // The list is created on the first ADD even when that feed is hidden.
                            // A push made only of type-810 feeds therefore leaves it empty, and
                            // the non-empty check below stops the listener call.
                            if (loadedList == null) {
                                loadedList = new ArrayList<>();
                            }
                            if (!isHiddenFeed(feed)) {
                                loadedList.add(feed);
                            }
                        }
                    }
                }

                if (rawFeedsListener != null && loadedList != null && !loadedList.isEmpty()) {
                    rawFeedsListener.onItems(loadedList);
                }
            }
        }
    }

    /**
     * Same release pattern for the board-feed id. subscribeAllFeeds calls it before taking a new
     * id.
     */
    private void unsubscribeAllFeeds() {
        if (!TextUtils.isEmpty(allFeedsRequestId)) {
            apiClient.setSessionToken(allFeedsRequestId);
            allFeedsRequestId = null;
        }
    }

    /**
     * Turns the page's feeds entries, each a JSON string holding an id, into cached BinderFeed
     * objects. A malformed entry is logged and skipped, and the rest still load. For example,
     * entries {"id":"a"}, "x", {"id":"b"} yield feeds a and b plus one warning. Missing data or a
     * missing list yields an empty list, never null.
     */
    private List<BinderFeed> parseFeeds(final ApiResponse resp, final String objectId) {
        List<BinderFeed> feeds = new ArrayList<>(0);
        final ResponseData data = resp.getData();
        if (data != null) {
            final List<String> feedList = data.getStringList("feeds");
            if (feedList != null) {
                // Sized to the entry count. Hidden or malformed entries leave the final list
                // shorter.
                feeds = new ArrayList<>(feedList.size());
                for (String feedStr : feedList) {
                    try {
                        JSONObject jsonObj = new JSONObject(feedStr);
                        String feedId = jsonObj.getString("id");

                        // Re-use the cached feed if there is one.
                        BinderFeed feed = feedCache.get(feedId);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(feedId);
                            feed.setObjectId(binder.getObjectId());
                            feedCache.put(feedId, feed);
                        }

                        if (!isHiddenFeed(feed)) {
                            feeds.add(feed);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "", e);
                    }
                }
            }
        }

        return feeds;
    }

    /**
     * Answer to subscribeAllFeeds that is delivered through onRequestFailed. The response's data
     * string array is read as feed ids, each resolved through feedCache and filtered of type 810.
     * A null array gives the callback an empty collection rather than an error.
     */
    private void handleBoardFeedsRetrieved(final ApiResponse resp, final Callback<Collection<BinderFeed>> callback) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList<>();
            final String[] feedIds = resp.getStringArray("data");
            if (feedIds != null) {
                for (String feedId : feedIds) {
                    // Same reuse as parseFeeds: cached objects are returned as they are, and new
                    // ids are cached before the hidden filter runs.
                    BinderFeed feed = feedCache.get(feedId);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(feedId);
                        feed.setObjectId(binder.getObjectId());
                        feedCache.put(feedId, feed);
                    }

                    if (!isHiddenFeed(feed)) {
                        feeds.add(feed);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(feeds);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Applies a board-feed push. A BOARD_TOO_MANY_FEEDS event anywhere in the event list ends
     * handling before any feed entry is read, and only listener.onComplete is called. Otherwise
     * each feeds entry is sorted into added, changed and deleted batches.
     */
    private void handleFeedsUpdated(final ApiResponse resp) {
        Log.d(TAG, "handleRetrieveFeedsUpdated(),  response = {}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = resp.getData();
            if (data != null) {
                final List<ResponseData> events = data.getDataList("event");
                if (events != null) {
                    boolean tooManyFeeds = false;
                    for (ResponseData e : events) {
                        final String name = e.getString("name");
                        if (TextUtils.equals(name, "BOARD_TOO_MANY_FEEDS")) {
                            tooManyFeeds = true;
                            break;
                        }
                    }

                    if (tooManyFeeds) {
                        if (listener != null) {
                            listener.onComplete();
                        }
                        return;
                    }
                }

                final List<ResponseData> feeds = data.getDataList("feeds");
                List<BinderFeed> loadedList = null;
                List<BinderFeed> changedList = null;
                List<BinderFeed> deletedList = null;
                if (feeds != null) {
                    // For example, a push with ADD then UPDATE for id f1 puts the same f1 object
                    // into both the added and the changed batch, and the changed batch is
                    // delivered first.
                    for (ResponseData event : feeds) {
                        final String id = event.getString("id");
                        // Read for every entry, but only the UPDATE branch uses it, to carry
                        // upload progress.
                        final ResponseData eventObj = event.getObject("event");
                        final String op = event.getString("operation");
                        if ("ADD".equals(op)) {
                            // Reusing the cached object keeps one instance per feed id, so objects
                            // already handed to listeners change in place. A hit here can be a
                            // feed created locally before the server sent ADD, for example by
                            // createVoiceMessageFeed, which caches under the same feed id.
                            BinderFeed feed = feedCache.get(id);
                            if (feed == null) {
                                feed = BinderFeed.create(id, binder.getObjectId());
                                feedCache.put(id, feed);
                            } else { // add offline feed.
                                // When the server's ADD meets a cached feed, the offline flag is
                                // cleared on both the feed and its comment.
                                Post post = feed.getBoardComment();
                                if (post != null) {
                                    post.setOffline(false);
                                }
                                feed.setOffline(false); // add set offline flag as false
                            }
                            if (loadedList == null) {
                                loadedList = new ArrayList<>();
                            }
                            // Hidden feeds still enter the cache above; only the loaded batch
                            // skips them.
                            if (!isHiddenFeed(feed)) {
                                loadedList.add(feed);
                            }
                        } else if ("UPDATE".equals(op)) {
                            BinderFeed feed = feedCache.get(id);
                            /**
                             * It is possible that some operations(ie: UPDATE) received before the ADD
                             * operation. Thus, create the feed if it's null.
                             */
                            if (feed == null) {
                                // A feed created here is not put into feedCache. A later ADD for
                                // the same id therefore builds a different object from the one in
                                // this batch.
                                feed = BinderFeed.create(id, binder.getObjectId());
                            }

                            if (changedList == null) {
                                changedList = new ArrayList<>();
                            }
                            changedList.add(feed);

                            // Upload progress arrives on UPDATE events named FILE_UPLOAD.
                            // UPLOADING sets completion status 10 and stores the progress, DONE
                            // sets 30, and ERROR sets 40. Any other status leaves those fields as
                            // they were, but the feed still goes in the changed batch.
                            if (eventObj != null) {
                                final String name = eventObj.getString("name");
                                if ("FILE_UPLOAD".equals(name)) {
                                    final String uploadStatus = eventObj.getString("upload_status");
                                    if ("UPLOADING".equals(uploadStatus)) {
                                        final float progress = (float) eventObj.getDouble("progress");
                                        feed.setCompletionStatus(10);
                                        feed.setProgress(progress);
                                    } else if ("DONE".equals(uploadStatus)) {
                                        feed.setCompletionStatus(30);
                                    } else if ("ERROR".equals(uploadStatus)) {
                                        feed.setCompletionStatus(40);
                                    }
                                }
                            }
                        } else if ("DELETE".equals(op)) {
                            // Only cached feeds reach the deleted batch; a DELETE for an unknown
                            // id is dropped.
                            final BinderFeed feed = feedCache.remove(id);
                            if (feed != null) {
                                if (deletedList == null) {
                                    deletedList = new ArrayList<>();
                                }
                                deletedList.add(feed);
                            }
                        }
                    }
                }

                // Same delivery order as the delegate handler: changed, then added, then deleted,
                // each only when non-empty.
                if (null != listener) {
                    if (changedList != null && !changedList.isEmpty()) {
                        listener.onLoaded(changedList);
                    }

                    if (loadedList != null && !loadedList.isEmpty()) {
                        listener.onRemoved(loadedList);
                    }

                    if (deletedList != null && !deletedList.isEmpty()) {
                        listener.onChanged(deletedList);
                    }
                }
            }
        }
    }

    public void createTodo(final String name, final String note,
                            List<String> mentionedUserIds, int editableEditorTypeMask,
                            int completableEditorTypeMask, final Callback<Task> callback) {
        // The name argument is required. note and an empty mention list are simply left
        // out.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        // Each one-off request gets a fresh random id; only the subscriptions keep theirs in
        // fields.
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        req.addParam("name", name);
        if (!TextUtils.isEmpty(note)) {
            req.addParam("note", note);
        }

        if (mentionedUserIds != null && mentionedUserIds.size() != 0) {
            req.addParam("mentioned_user_ids", mentionedUserIds);
        }

        if (editableEditorTypeMask != -1) req.addParam("editable_editor_type", editableEditorTypeMask);
        if (completableEditorTypeMask != -1) req.addParam("completable_editor_type", completableEditorTypeMask);

        Log.d(TAG, "createTodo(), req={}", req);
        // Every request in this class uses a RequestCallback whose single onError override
        // branches on the response status. SUCCESS goes to onSuccess, and anything else goes to
        // onError with the response's code and message.
        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse r, String s) {
                if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    Task t = null;
                    final ResponseData data = r.getData();
                    if (data != null) {
                        String id = data.getString("todo_id");
                        t = new Task();
                        t.setId(id);
                        t.setObjectId(binder.getObjectId());
                    }

                    if (callback != null) {
                        callback.onSuccess(t);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(r.getErrorCode(), r.getErrorMessage());
                    }

                }

            }
        });
    }

    @Override
    public void addEventListener(ActionDispatcher listener) {
        // Replaces any earlier processor, since only one is kept.
        mediaProcessor = listener;
    }

    @Override
    public void cleanup() {
        // Clearing the processors makes later sends skip the dispatch and confirmation passes.
        // Clearing listener drops later pushes. The board-feed, raw-feed and delegate-feed
        // subscriptions are released.
        this.listener = null;
        this.mediaProcessor = null;
        this.commentProcessor = null;

        unsubscribeAllFeeds();
        unsubscribeRawFeeds();
        unsubscribeDelegateFeeds();
    }

    @Override
    public void subscribe(ConfirmationListener<ChatMessageDraft> listener) {
        // Replaces any earlier confirmation listener.
        this.commentProcessor = listener;
    }

    /**
     * Second pass of a voice send. info must be the CommentBuilder built in the first pass,
     * because it is cast back here. The produced geotag becomes its enabled custom info, so the
     * re-entered send includes it as custom_info when non-empty. Because info is now non-null, the
     * re-entry skips dispatch.
     */
    private void continueSendVoiceMessage(ChatInfo info, BinderFeed feed, String filePath, long duration, String text, EntityBase original, Callback<Void> callback, String customInfo) {
        Log.i("Geotagging", "sendVoiceMessage(), customInfo={}", customInfo);
        CommentBuilder builder = (CommentBuilder) info;
        builder.setCustomInfo(customInfo);
        builder.setCustomInfoEnabled(true);
        sendVoiceMessage(feed, filePath, duration, text, original, info, callback);
    }

    @Override
    public void sendVoiceMessage(final BinderFeed feed, final String filePath, final long time, final String note, final Callback<Void> callback) {
        // Passes no original entity and no ChatInfo, so with a media processor set this always
        // goes through the dispatch pass first.
        sendVoiceMessage(feed, filePath, time, note, null, null, callback);
    }

    @Override
    public void sendVoiceMessage(final BinderFeed feed, final String filePath, final long duration, final String text,
                           final EntityBase original, final ChatInfo info, final Callback<Void> callback) {
        // Checked on every pass, before any dispatch.
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }

        final BinderFeedsInteractor self = this;
        // With a media processor set and no ChatInfo yet, nothing is sent on this pass. The
        // processor gets a fresh voice-message builder, and its produce callback re-enters
        // sendVoiceMessage through continueSendVoiceMessage with a non-null info, which takes the
        // request branch below. If dispatch throws, the error is only logged and callback is never
        // called. If produce is never called, no request is made.
        if (mediaProcessor != null && info == null) {
            // builtInfo is built before dispatch and is the object that produce hands back to
            // continueSendVoiceMessage.
            CommentBuilder builder = new CommentBuilder();
            builder.setMessageType(ChatInfo.MessageType.VoiceMessage);
            try {
                ChatInfo builtInfo = builder.build();
                mediaProcessor.dispatch(binder, builder, new ActionDispatcher.Resource() {
                    @Override
                    public void produce(String geotag) {
                        self.continueSendVoiceMessage(builtInfo, feed, filePath, duration, text, original, callback, geotag);
                    }
                });
            } catch (Exception ex) {
                Log.w(TAG, "", ex);
            }
        } else {
            ApiRequest req = new ApiRequest("UPLOAD_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(binder.getObjectId());
            if (!TextUtils.isEmpty(text)) {
                req.addParam("text", text);
            }
            req.addParam("path", filePath);
            req.addParam("duration", duration);
            // upload_id ties the request to the local feed, so feed must be non-null.
            // createVoiceMessageFeed supplies a feed whose id is the generated upload id.
            req.addParam("upload_id", feed.getId());

            // At most one original_* parameter is sent, chosen by the first matching type. For a
            // UserBinder the board id is sent instead of getId(). A null or any other type sends
            // none.
            if (original instanceof Post) {
                req.addParam("original_comment", original.getId());
            } else if (original instanceof SignatureFile) {
                req.addParam("original_signature", original.getId());
            } else if (original instanceof Document2) {
                req.addParam("original_file", original.getId());
            } else if (original instanceof UserBinder) {
                req.addParam("original_session", ((UserBinder) original).getBoardId());
            } else if (original instanceof BinderTransaction) {
                req.addParam("original_transaction", original.getId());
            }

            // custom_info is sent only when info has it enabled and non-empty, which the dispatch
            // pass arranges through the continue method.
            if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo())) {
                req.addParam("custom_info", info.getCustomInfo());
            }

            Log.d(TAG, "sendVoiceMessage(), req={}", req);
            apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse r, String s) {
                    if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(r.getErrorCode(), r.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Second pass of updateTextMessage. It does the same cast and custom-info step as
     * continueSendVoiceMessage, then re-enters with the draft it was given, which is null on a
     * first call. The confirmation step therefore still runs if a comment processor is set.
     */
    private void continueUpdateTextMessage(ChatInfo info, BinderFeed feed, String text,
                                           String note, List<String> mentionedUserIds, boolean shouldUpdateUrlPreview, String urlPreview,
                                           ChatMessageDraft draft, Callback<Void> callback, String customInfo) {
        Log.i("Geotagging", "updateTextMessage(), result={}, customInfo={}", customInfo);
        CommentBuilder builder = (CommentBuilder) info;
        builder.setCustomInfo(customInfo);
        builder.setCustomInfoEnabled(true);
        updateTextMessage(feed, text, note, mentionedUserIds,
                shouldUpdateUrlPreview, urlPreview, info, draft, callback);
    }

    @Override
    public void updateTextMessage(final BinderFeed feed, final String text, final String note,
                                  final List<String> mentionedUserIds, final boolean shouldUpdateUrlPreview,
                                  final String urlPreview, final ChatInfo info,
                                  final ChatMessageDraft draft, final Callback<Void> callback) {
        // Throws only when both are empty; either one alone is enough. The check runs again on
        // each re-entry.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(note)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        final BinderFeedsInteractor self = this;

        // The comment being edited. When the feed has none, the request is sent without
        // comment_id.
        final Post post = feed.getBoardComment();

        if (mediaProcessor != null && info == null) {
            CommentBuilder builder = new CommentBuilder();
            builder.setMessageType(ChatInfo.MessageType.TextMessage);
            // The post's existing custom info seeds the builder, so the processor sees the current
            // value before producing a new one.
            if (post != null) {
                builder.setCustomInfo(post.getCustomInfo());
            }
            builder.setCustomInfoEnabled(true);
            try {
                ChatInfo builtInfo = builder.build();
                mediaProcessor.dispatch(binder, builder, new ActionDispatcher.Resource() {
                    @Override
                    public void produce(String geotag) {
                        self.continueUpdateTextMessage(builtInfo, feed, text, note, mentionedUserIds, shouldUpdateUrlPreview, urlPreview,
                            draft, callback, geotag);

                    }
                });
            } catch (Exception ex) {
                Log.w(TAG, "", ex);
            }
        } else {
            // Same confirmation step as in sendTextMessage. Re-entry passes the confirmed draft, so
            // the next pass goes straight to UPDATE_COMMENT. Without a confirmation the comment is
            // never updated.
            if (commentProcessor != null && draft == null) {
                // The draft wraps text only. note, mentions and the preview reach the next pass
                // through the lambda's captured arguments.
                ChatMessageDraft outgoing = new ChatMessageDraft(text);
                commentProcessor.confirm(outgoing, () -> self.updateTextMessage(feed, text, note, mentionedUserIds,
                        shouldUpdateUrlPreview, urlPreview, info, outgoing, callback));
            } else {
                ApiRequest req = new ApiRequest("UPDATE_COMMENT");

                req.setRequestId(UUID.randomUUID().toString());
                req.setBinderId(binder.getObjectId());
                // isMember decides whether the request is marked as sent by a member.
                if (apiClient.isMember(binder.getObjectId())) {
                    req.setAsMember(true);
                }

                if (post != null) {
                    req.addParam("comment_id", post.getId());
                }

                // Trimming happens after the emptiness check, so a text made only of spaces is
                // sent as an empty string.
                if (!TextUtils.isEmpty(text)) {
                    req.addParam("text", text.trim());
                }

                if (!TextUtils.isEmpty(note)) {
                    req.addParam("rich_text", note.trim());
                }

                // With shouldUpdateUrlPreview set, urlPreview is sent as given, even when null.
                // Without it, only the FALSE flag goes.
                if (shouldUpdateUrlPreview) {
                    req.addParam("is_update_url_preview", Boolean.TRUE);
                    req.addParam("url_preview", urlPreview);
                } else {
                    req.addParam("is_update_url_preview", Boolean.FALSE);
                }

                // Edits of text mark the comment modified. updateURLPreview sends FALSE for the same
                // request type when only the preview changes.
                req.addParam("is_modified", Boolean.TRUE);
                if (info != null && info.isCustomInfoEnabled() && !TextUtils.isEmpty(info.getCustomInfo())) {
                    req.addParam("custom_info", info.getCustomInfo());
                }
                Log.d(TAG, "updateTextMessage(), req={}", req);

                apiClient.startRequest(req, new BinderService.RequestCallback() {
                    @Override
                    public void onError(ApiResponse r, String s) {
                        if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(r.getErrorCode(), r.getErrorMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public BinderFeed createVoiceMessageFeed(String id) {
        BinderFeed binderFeed = null;
        // One timestamp serves as both the created and updated time of the feed and of its
        // comment.
        long time = System.currentTimeMillis();
        FileImportInteractor interactor = new FileImportInteractorImpl();
        interactor.setBinder(binder);
        FileImportInteractor.UploadFeed ids = new FileImportInteractor.UploadFeed();
        interactor.generateUploadFileFeed2(ids);

        Log.d(TAG, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}", id, ids.uploadId, ids.uploadFileId);

        binderFeed = new BinderFeed(true);
        binderFeed.setId(ids.uploadId);
        binderFeed.setObjectId(binder.getObjectId());
        // Type 102 is the case that setItemHidden routes to deleteComment.
        binderFeed.setType(102);
        binderFeed.setActor(binder.getSelfMember());
        binderFeed.setCreatedTime(time);
        binderFeed.setUpdatedTime(time);

        // comment
        Post post = new Post(true);
        post.setHasMedia(true);
        post.setId(ids.uploadFileId);
        post.setObjectId(binder.getObjectId());
        post.setCreatedTime(time);
        post.setUpdatedTime(time);
        post.setCustomInfo(id);
        binderFeed.setBoardComment(post);

        feedCache.put(binderFeed.getId(), binderFeed);
        return binderFeed;
    }

    @Override
    public void addItemsListener(BinderEntity binder, BinderItemListener listener) {
        // No raw-feed listener is passed, so raw pushes are parsed but not reported.
        addItemsListenerWithSync(binder, listener, null);
    }

    @Override
    public void addItemsListenerWithSync(BinderEntity binder, final BinderItemListener listener, final BinderItemsListener rawFeedsListener) {
        // Only stores these values and subscribes to nothing. subscribeAllFeeds, subscribeRawFeeds
        // and subscribePendingInvites must be called separately, and each needs the binder set
        // here first.
        this.binder = binder;
        this.listener = listener;
        this.rawFeedsListener = rawFeedsListener;
    }

    @Override
    public void deleteItem(final BinderFeed feed, final Callback<Void> callback) {
        // Only feeds backed by a file are deleted; for any other feed the callback is never
        // called.
        final Document2 file = feed.getFile();
        if (file != null) {
            // A fresh file interactor is set up on each call with this binder and no listeners.
            BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            interactor.initializeWithDefaults(binder, null, null);
            interactor.deleteFiles(Collections.singletonList(file), callback);
        }
    }

    @Override
    public void subscribePendingInvites(final Callback<Collection<BinderFeed>> callback) {
        // Any earlier delegate-feed subscription is released first, so calling subscribePendingInvites again
        // replaces it instead of holding two ids.
        unsubscribeDelegateFeeds();

        // The callback is registered under the new id before the request carrying that same id
        // goes to setLoginRequest. onResponse sends pushes to handleDelegateFeedsUpdated.
        // onRequestFailed goes to handleDelegateFeedsRetrieved, the only path that calls the
        // caller's callback.
        delegateFeedsRequestId = UUID.randomUUID().toString();
        apiClient.fetchData(delegateFeedsRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {
                handleDelegateFeedsUpdated(apiResponse);
            }

            @Override
            public void onRequestFailed(ApiResponse apiResponse, String s) {
                handleDelegateFeedsRetrieved(apiResponse, callback);
            }
        });

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(delegateFeedsRequestId);
        req.setSubscribe(true);
        req.setBinderId(binder.getObjectId());
        req.addParam("property", "delegate_feeds");

        Log.d(TAG, "subscribePendingInvites(), request={}", req);
        apiClient.setLoginRequest(req);
    }

    @Override
    public void subscribeAllFeeds(final Callback<Collection<BinderFeed>> callback) {
        // Drops any earlier board-feed subscription first, as subscribePendingInvites does for
        // delegate feeds.
        unsubscribeAllFeeds();

        allFeedsRequestId = UUID.randomUUID().toString();
        // Pushes go to handleFeedsUpdated. onRequestFailed goes to handleBoardFeedsRetrieved, the
        // only path that reports to the callback.
        apiClient.fetchData(allFeedsRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {
                handleFeedsUpdated(apiResponse);
            }

            @Override
            public void onRequestFailed(ApiResponse apiResponse, String s) {
                handleBoardFeedsRetrieved(apiResponse, callback);
            }
        });

        // Unlike the delegate and raw subscriptions, this request has no property parameter; the
        // request type alone selects the list.
        ApiRequest req = new ApiRequest("RETRIEVE_BOARD_FEEDS_V1");
        req.setRequestId(allFeedsRequestId);
        req.setSubscribe(true);
        req.setBinderId(binder.getObjectId());

        Log.d(TAG, "subscribeAllFeeds(), request={}", req);
        apiClient.setLoginRequest(req);
    }

    @Override
    public void setFeedStatus(final BinderFeed feed, final int status, final Callback<Void> callback) {
        // The binder id and feed id come from the feed itself, so this method does not read the
        // stored binder.
        ApiRequest req = new ApiRequest("FEED_SET_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(feed.getObjectId());
        req.setFeedId(feed.getId());
        req.addParam("status", status);
        Log.d(TAG, "setFeedStatus(), req={}", req);

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse r, String s) {
                if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(r.getErrorCode(), r.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setFavorite(final BinderFeed feed, final boolean isPin, final Callback<Void> callback) {
        ApiRequest req;
        // isPin picks between two request types, and both carry the same binder and feed ids.
        if (isPin) {
            req = new ApiRequest("FEED_SET_FAVORITE");
        } else {
            req = new ApiRequest("FEED_REMOVE_FAVORITE");
        }

        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(feed.getObjectId());
        req.setFeedId(feed.getId());
        Log.d(TAG, "setFavorite(), req={}", req);

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse r, String s) {
                if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(r.getErrorCode(), r.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setItemHidden(final BinderFeed feed, boolean isHide, final Callback<Void> callback) {
        // offline feed? just discard it.
        if (feed.isOffline()) {
            final BinderFeed offlineFeed = feedCache.remove(feed.getId());
            if (offlineFeed != null) {
                if (listener != null) {
                    listener.onChanged(Arrays.asList(offlineFeed));
                    return;
                }
            }
        }

        // delete the comment, file or todo behind the feed
        final int type = feed.getType();
        switch (type) {
            case 102: {
                final Post post = feed.getBoardComment();
                if (post != null) {
                    deleteComment(post, callback);
                }
                return;
            }

            case 200:
            case 201:
            case 230:
            case 240:
            case 260:
            case 300: {
                final Document2 file = feed.getFile();
                if (file != null) {
                    BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                    interactor.initializeWithDefaults(binder, null, null);
                    interactor.deleteFiles(Arrays.asList(file), callback);
                }
                return;
            }

            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610: {
                Task task = feed.getTodo();
                if (task != null) {
                    // bindTodo runs before deleteTodo on this fresh interactor, with a null second
                    // argument.
                    BinderInteractor3 interactor = new TodoProfileInteractor();
                    interactor.bindTodo(task, null);
                    interactor.deleteTodo(callback);
                }
                return;
            }

            default:
                break;
        }
    }

    @Override
    public void createWebappToken(final BinderFeed feed, final Callback<String> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        ApiRequest req = new ApiRequest("BOARD_CREATE_WEBAPP_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(feed.getObjectId());
        req.setFeedId(feed.getId());
        Log.d(TAG, "createWebappToken(), req={}", req);

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse r, String s) {
                if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    final ResponseData data = r.getData();
                    final String value = data != null ? data.getString("account_link_token") : null;

                    if (callback != null) {
                        callback.onSuccess(value);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(r.getErrorCode(), r.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void subscribeRawFeeds(final Callback<Collection<BinderFeed>> callback) {
        unsubscribeRawFeeds();

        // The new id replaces the field only after the old one has been released above.
        rawFeedsRequestId = UUID.randomUUID().toString();
        // onRequestFailed does nothing here, so the callback passed to subscribeRawFeeds is never
        // called. Raw feeds arrive only through rawFeedsListener.
        apiClient.fetchData(rawFeedsRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {
                handleRawFeedsUpdated(apiResponse);
            }

            @Override
            public void onRequestFailed(ApiResponse apiResponse, String s) {
            }
        });

        // Same list request as subscribePendingInvites, but for the raw_feeds property.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(rawFeedsRequestId);
        req.addParam("property", "raw_feeds");
        req.setSubscribe(true);
        req.setBinderId(binder.getObjectId());

        Log.d(TAG, "subscribeRawFeeds(), request={}", req);
        apiClient.setLoginRequest(req);
    }

    @Override
    public void createTodo(final String name, final String note,
                                 List<String> mentionedUserIds, Callback<Task> listener) {
        // Passing -1 for both masks leaves editable_editor_type and completable_editor_type out of
        // the request.
        createTodo(name, note, mentionedUserIds, -1, -1, listener);
    }

    /**
     * Second pass of forwardTextMessage. The produced geotag replaces the geotags value that
     * seeded the builder.
     */
    private void continueForwardTextMessage(ChatInfo info, String richText, String richTextHtml, String urlPreview, String geotags, Callback<Void> callback, String customInfo) {
        Log.i("Geotagging", "forwardTextMessage(), customInfo={}", customInfo);
        CommentBuilder builder = (CommentBuilder) info;
        builder.setCustomInfo(customInfo);
        builder.setCustomInfoEnabled(true);
        forwardTextMessage(richText, richTextHtml, urlPreview, geotags, info, callback);
    }

    @Override
    public void forwardTextMessage(final String richText, final String richTextHtml, final String urlPreview,
                              final String geotags, final ChatInfo chatInfo, final Callback<Void> callback) {
        if (TextUtils.isEmpty(richText) && TextUtils.isEmpty(richTextHtml)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        final BinderFeedsInteractor self = this;

        // On the dispatch pass, the caller's geotags seed the builder's custom info before the
        // processor sees it.
        if (mediaProcessor != null && chatInfo == null) {
            CommentBuilder builder = new CommentBuilder();
            builder.setMessageType(ChatInfo.MessageType.TextMessage);
            builder.setCustomInfo(geotags);
            try {
                ChatInfo builtInfo = builder.build();
                mediaProcessor.dispatch(binder, builder, new ActionDispatcher.Resource() {
                    @Override
                    public void produce(String geotag) {
                        self.continueForwardTextMessage(builtInfo, richText, richTextHtml, urlPreview, geotags, callback, geotag);
                    }
                });
            } catch (Exception ex) {
                Log.w(TAG, "", ex);
            }
        } else {
            ApiRequest req = new ApiRequest("CREATE_INSTANT_COMMENT");
            req.setRequestId(UUID.randomUUID().toString());
            // The target binder is sent as to_board_id instead of through setBinderId.
            req.addParam("to_board_id", binder.getObjectId());
            if (apiClient.isMember(binder.getObjectId())) {
                req.setAsMember(true);
            }
            // Plain text wins. rich_text is sent only when text is empty, whereas sendTextMessage
            // sends both when both are present.
            if (!TextUtils.isEmpty(richText)) {
                req.addParam("text", richText.trim());
            } else if (!TextUtils.isEmpty(richTextHtml)) {
                req.addParam("rich_text", richTextHtml.trim());
            }
            if (!TextUtils.isEmpty(urlPreview)) {
                req.addParam("url_preview", urlPreview);
            }

            // custom_info is sent only when enabled and non-empty. A first-pass builder from
            // forwardTextMessage has it disabled, so only the continued pass sends it.
            if (chatInfo != null && chatInfo.isCustomInfoEnabled()) {
                if (!TextUtils.isEmpty(chatInfo.getCustomInfo())) {
                    req.addParam("custom_info", chatInfo.getCustomInfo());
                }
            }

            apiClient.startRequest(req, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse r, String s) {
                    if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(r.getErrorCode(), r.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void sendTextMessage(String richText, String richTextHtml, List<String> mentionedUserIds, String urlPreview, final Callback<BinderFeed> callback) {
        // Passes no original, ChatInfo or draft, so a call runs all three passes when both
        // processors are set.
        sendTextMessage(richText, richTextHtml, mentionedUserIds, urlPreview, null, null, null, callback);
    }

    /**
     * Second pass of sendTextMessage. Like the other continue methods, it casts info back to
     * CommentBuilder, sets the geotag as enabled custom info, and re-enters with the draft it was
     * given.
     */
    private void continueSendTextMessage(ChatInfo info, String text, String richText, List<String> mentionedUserIds,
                                         String urlPreview, EntityBase original, ChatMessageDraft draft, Callback<BinderFeed> callback, String customInfo) {
        Log.i("Geotagging", "sendTextMessage(), result={}, customInfo={}", customInfo);
        CommentBuilder builder = (CommentBuilder) info;
        builder.setCustomInfo(customInfo);
        builder.setCustomInfoEnabled(true);
        sendTextMessage(text, richText, mentionedUserIds, urlPreview, original, info, draft, callback);
    }

    @Override
    public void sendTextMessage(final String text, final String richText, final List<String> mentionedUserIds, final String urlPreview,
                               final EntityBase original, final ChatInfo info, final ChatMessageDraft draft, final Callback<BinderFeed> callback) {
        // At least one of text and richText must be non-empty. The check runs on every pass,
        // including re-entry after confirmation.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }

        final BinderFeedsInteractor self = this;
        // Trace with both processors set: the first call dispatches, and produce re-enters with
        // info. That pass calls confirm with a new draft. The confirmation re-enters with both
        // info and draft, which sends CREATE_COMMENT. When a processor is missing, its pass is
        // skipped.
        if (mediaProcessor != null && info == null) {
            CommentBuilder builder = new CommentBuilder();
            builder.setMessageType(ChatInfo.MessageType.TextMessage);
            try {
                ChatInfo builtInfo = builder.build();
                mediaProcessor.dispatch(binder, builder, new ActionDispatcher.Resource() {
                    @Override
                    public void produce(String geotag) {
                        self.continueSendTextMessage(builtInfo, text, richText, mentionedUserIds, urlPreview, original, draft, callback, geotag);
                    }
                });
            } catch (Exception ex) {
                Log.w(TAG, "", ex);
            }
        } else {
            if (commentProcessor != null && draft == null) {
                // The draft holds text only. richText, mentions, the preview and original come
                // through the lambda's captured arguments.
                ChatMessageDraft outgoing = new ChatMessageDraft(text);
                commentProcessor.confirm(outgoing, () -> self.sendTextMessage(text, richText, mentionedUserIds, urlPreview, original, info,
                        outgoing, callback));
            } else {
                ApiRequest req = new ApiRequest("CREATE_COMMENT");
                req.setRequestId(UUID.randomUUID().toString());
                req.setBinderId(binder.getObjectId());
                if (apiClient.isMember(binder.getObjectId())) {
                    req.setAsMember(true);
                }

                // text and rich_text are both sent, each trimmed, when both are non-empty.
                if (!TextUtils.isEmpty(text)) {
                    req.addParam("text", text.trim());
                }

                if (!TextUtils.isEmpty(richText)) {
                    req.addParam("rich_text", richText.trim());
                }

                if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
                    req.addParam("mentioned_user_ids", mentionedUserIds);
                }

                if (!TextUtils.isEmpty(urlPreview)) {
                    req.addParam("url_preview", urlPreview);
                }

                if (original instanceof Post) {
                    req.addParam("original_comment", original.getId());
                } else if (original instanceof SignatureFile) {
                    req.addParam("original_signature", original.getId());
                } else if (original instanceof Document2) {
                    req.addParam("original_file", original.getId());
                } else if (original instanceof UserBinder) {
                    req.addParam("original_session", ((UserBinder) original).getBoardId());
                } else if (original instanceof BinderTransaction) {
                    req.addParam("original_transaction", original.getId());
                }

                if (info != null && info.isCustomInfoEnabled()) {
                    if (!TextUtils.isEmpty(info.getCustomInfo())) {
                        req.addParam("custom_info", info.getCustomInfo());
                    }
                }

                Log.d(TAG, "sendTextMessage(), req={}", req);
                // startRequest is used here, whereas createTodo, setFeedStatus and the voice send
                // use startRequestAsync.
                apiClient.startRequest(req, new BinderService.RequestCallback() {
                    @Override
                    public void onError(ApiResponse r, String s) {
                        Log.d(TAG, "sendTextMessage(), response={}", r);
                        if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                            // The returned feed is a new object built from feed_id and is not
                            // placed in feedCache. It is null when the response has no data.
                            BinderFeed feed = null;
                            final ResponseData data = r.getData();
                            if (data != null) {
                                String feedId = data.getString("feed_id");
                                feed = new BinderFeed();
                                feed.setId(feedId);
                                feed.setObjectId(binder.getObjectId());
                            }

                            if (callback != null) {
                                callback.onSuccess(feed);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(r.getErrorCode(), r.getErrorMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void queryItems(final Long startFeed, Integer prevCount,
                                Integer nextCount, final Callback<Collection<BinderFeed>> callback) {
        ApiRequest req = new ApiRequest("GET_FEEDS_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (startFeed != null) {
            req.addParam("start_feed", startFeed);
        }

        if (prevCount != null) {
            req.addParam("prev_count", prevCount);
        }

        if (nextCount != null) {
            req.addParam("next_count", nextCount);
        }

        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse r, String s) {
                if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // parseFeeds caches each parsed feed, so a page can hand back objects that
                    // listeners already hold.
                    List<BinderFeed> feeds = parseFeeds(r, binder.getObjectId());

                    callback.onSuccess(feeds);
                } else {
                    callback.onError(r.getErrorCode(), r.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateURLPreview(final BinderFeed feed, final String urlPreview, final ChatInfo info, final Callback<Void> callback) {
        final BinderFeedsInteractor self = this;

        final Post post = feed.getBoardComment();
        // Same two-pass flow as updateTextMessage. The post's custom info seeds the builder, and
        // continueUpdateTextMessageUrl re-enters with a non-null info.
        if (mediaProcessor != null && info == null) {
            CommentBuilder builder = new CommentBuilder();
            builder.setMessageType(ChatInfo.MessageType.TextMessage);

            if (post != null) {
                builder.setCustomInfo(post.getCustomInfo());
            }

            builder.setCustomInfoEnabled(true);
            try {
                ChatInfo builtInfo = builder.build();
                mediaProcessor.dispatch(binder, builder, new ActionDispatcher.Resource() {
                    @Override
                    public void produce(String geotag) {
                        self.continueUpdateTextMessageUrl(builtInfo, feed, urlPreview, callback, geotag);
                    }
                });
            } catch (Exception ex) {
                Log.w(TAG, "", ex);
            }
        } else {
            // Only the preview changes here: no text fields are sent, and urlPreview is sent even
            // when null.
            ApiRequest req = new ApiRequest("UPDATE_COMMENT");

            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(binder.getObjectId());
            if (apiClient.isMember(binder.getObjectId())) {
                req.setAsMember(true);
            }

            if (post != null) {
                req.addParam("comment_id", post.getId());
            }

            req.addParam("is_update_url_preview", Boolean.TRUE);
            req.addParam("url_preview", urlPreview);

            req.addParam("is_modified", Boolean.FALSE);

            if (info != null && info.isCustomInfoEnabled()) {
                if (!TextUtils.isEmpty(info.getCustomInfo())) {
                    req.addParam("custom_info", info.getCustomInfo());
                }
            }

            Log.d(TAG, "updateURLPreview(), req={}", req);

            apiClient.startRequest(req, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse r, String s) {
                    if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(r.getErrorCode(), r.getErrorMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Second pass of updateURLPreview. Re-entry with a non-null info goes straight to the request,
     * since this path has no confirmation step.
     */
    private void continueUpdateTextMessageUrl(ChatInfo info, BinderFeed feed, String urlPreview, Callback<Void> callback, String customInfo) {
        Log.i("Geotagging", "updateTextMessage(), customInfo={}", customInfo);
        CommentBuilder builder = (CommentBuilder) info;
        builder.setCustomInfo(customInfo);
        builder.setCustomInfoEnabled(true);
        updateURLPreview(feed, urlPreview, info, callback);
    }

    @Override
    public void deleteURLPreview(final Post post, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        if (apiClient.isMember(binder.getObjectId())) {
            req.setAsMember(true);
        }

        if (post != null) {
            req.addParam("comment_id", post.getId());
        }

        req.addParam("is_delete_url_preview", Boolean.TRUE);
        Log.d(TAG, "deleteURLPreview(), req={}", req);

        apiClient.startRequest(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse r, String s) {
                if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(r.getErrorCode(), r.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void copyResource(final BinderFeed feed, final UserBinder targetBinder, final Folder folder,
                         final String newFileName, final Callback<Void> callback) {
        // Both feed and targetBinder are required; otherwise only a warning is logged and the
        // callback is never called. folder and newFileName are optional.
        if (feed != null && targetBinder != null) {
            ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setBinderId(binder.getObjectId());
            req.addParam("feed_id", feed.getId());
            // The target is identified by its board id, the same value that is sent as
            // original_session for a UserBinder.
            req.addParam("to_board_id", targetBinder.getBoardId());
            if (folder != null) {
                req.addParam("to_folder_id", folder.getId());
            }
            if (!TextUtils.isEmpty(newFileName)) {
                req.addParam("new_file_name", newFileName);
            }

            Log.d(TAG, "copyFeedResource(), req={}", req);
            apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse r, String s) {
                    if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(r.getErrorCode(), r.getErrorMessage());
                        }
                    }
                }
            });
            return;
        }

        Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
    }

    @Override
    public void deleteComment(final Post post, final Callback<Void> callback) {
        // post must be non-null, since its id is read without a check. setItemHidden calls this
        // only with a non-null comment.
        ApiRequest req = new ApiRequest("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        req.addParam("comment_id", post.getId());

        Log.d(TAG, "deleteComment(), req={}", req);
        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse r, String s) {
                if (r.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(r.getErrorCode(), r.getErrorMessage());
                    }

                }
            }
        });
    }

    /**
     * Public static entry that forwards to the private second pass of sendTextMessage. info must
     * be a CommentBuilder, as in the instance method.
     */
    public static void continueSendTextMessageStatic(BinderFeedsInteractor interactor, ChatInfo info, String text, String richText, List<String> mentionedUserIds, String urlPreview, EntityBase original, ChatMessageDraft draft, Callback<BinderFeed> callback, String customInfo) {
        interactor.continueSendTextMessage(info, text, richText, mentionedUserIds, urlPreview, original, draft, callback, customInfo);
    }

    /**
     * Same forwarding, for the voice-message second pass.
     */
    public static void continueSendVoiceMessageStatic(BinderFeedsInteractor interactor, ChatInfo info, BinderFeed feed, String filePath, long duration, String text, EntityBase original, Callback<Void> callback, String customInfo) {
        interactor.continueSendVoiceMessage(info, feed, filePath, duration, text, original, callback, customInfo);
    }

    /**
     * Same forwarding, for the updateTextMessage second pass.
     */
    public static void continueUpdateTextMessageStatic(BinderFeedsInteractor interactor, ChatInfo info, BinderFeed feed, String text, String note, List<String> mentionedUserIds, boolean shouldUpdateUrlPreview, String urlPreview, ChatMessageDraft draft, Callback<Void> callback, String customInfo) {
        interactor.continueUpdateTextMessage(info, feed, text, note, mentionedUserIds, shouldUpdateUrlPreview, urlPreview, draft, callback, customInfo);
    }
}
