/*
 * Base for interactors that follow a binder's mention list. subscribeMentions stores the target
 * entity and listener. loadMentions registers a handler under a new random request ID with
 * client.fetchData, then sends a subscribing RETRIEVE_LIST request that carries the same ID.
 * Responses delivered to onRequestFailed go to handleMentionFeedsRetrieved together with the
 * caller's callback, and those delivered to onError go to handleMentionFeedsUpdate. Only one
 * mention request ID is held at a time, because loading again or calling unsubscribe first passes
 * the old ID to setSessionToken and clears it.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;
import rpc.BinderService;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractMentionsInteractor implements BinderContentInteractor {
    private final static String TAG = "AbsMentionsInteractor";

    /**
     * Set by subscribeMentions; its object ID becomes the board ID of every request built here, so
     * it must be set before loadMentions or removeMention is called.
     */
    protected EntityBase binder;
    protected BinderService client = SdkManager.getSdk();
    protected ContentActionListener listener;
    /**
     * The two maps are not filled here; unsubscribe empties them, so any entries a subclass keeps
     * last only until the next unsubscribe.
     */
    protected Map<String, BinderFeed> entityCache = new HashMap<>();
    protected Map<String, String> boardIds = new HashMap<>();

    /**
     * ID of the live mentions subscription; null or empty means none, which makes
     * unsubscribeMentions a no-op.
     */
    private String mentionsRequestId;

    @Override
    public void loadMentions(final Callback<List<BinderFeed>> callback, boolean initAll) {
        // With no entity, no handler is registered and the callback is never invoked, so a caller
        // waiting on it gets no answer.
        if (binder == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }

        // Ends the previous subscription before a new ID replaces it, so an earlier handler ID is
        // not left registered.
        unsubscribeMentions();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        mentionsRequestId = UUID.randomUUID().toString();
        // The handler is registered under the ID before the request carrying that ID is sent
        // below.
        client.fetchData(mentionsRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse resp, String mappingId) {
                handleMentionFeedsUpdate(resp);
            }

            @Override
            public void onRequestFailed(ApiResponse resp, String mappingId) {
                handleMentionFeedsRetrieved(resp, callback);
            }
        });
        req.setRequestId(mentionsRequestId);
        req.setBoardId(binder.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "mentionmes");
        req.addFlag("is_initall_mentiones", initAll);
        // Subscribe.
        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        client.setLoginRequest(req);
    }

    @Override
    public void unsubscribe() {
        if (entityCache != null) {
            entityCache.clear();
        }
        if (boardIds != null) {
            boardIds.clear();
        }
        unsubscribeMentions();
    }

    @Override
    public <T extends EntityBase> void subscribeMentions(T binder, ContentActionListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void removeMention(String mentionBoardId, final Callback<Void> callback) {
        // TextUtils.isEmpty is true for both null and "", so an empty ID also throws, despite what
        // the message says.
        if (TextUtils.isEmpty(mentionBoardId)) {
            throw new IllegalArgumentException("<mentionBoardId> must not be null!");
        }

        ApiRequest req = new ApiRequest("USER_REMOVE_MENTIONME");
        // The random ID is not stored, so this one-shot request is never passed to
        // unsubscribeMentions.
        req.setRequestId(UUID.randomUUID().toString());
        req.setBoardId(binder.getObjectId());
        req.addParam("mention_board_id", mentionBoardId);

        Log.i(TAG, "removeMention(), req={}", req);
        client.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String mappingId) {
                // A SUCCESS status gives onSuccess(null), which fits Callback<Void>; any other
                // status forwards the error code and message. A null callback drops the result.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    private void unsubscribeMentions() {
        if (!StringUtils.isEmpty(mentionsRequestId)) {
            client.setSessionToken(mentionsRequestId);
            mentionsRequestId = null;
        }
    }

    protected abstract void handleMentionFeedsRetrieved(ApiResponse resp, Callback<List<BinderFeed>> callback);

    protected abstract void handleMentionFeedsUpdate(ApiResponse resp);
}
