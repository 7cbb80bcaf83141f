/*
 * Turns mention responses from the binder service into BinderFeed objects and reports them to
 * callbacks or to the listener. Each mention item's id is a board id. That board id plus the
 * "last_feed" value read from client forms the entityCache key, and boardIds maps the board id to
 * that feed id so a later DELETE can rebuild the key. The initial list, paged fetches and live
 * updates all reuse a cached BinderFeed for the same key or else create and register a new one.
 * fetchMentions and removeMentionsBefore send asynchronous requests and handle the reply in the
 * request callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;
import util.StringUtils2;

public class MentionsInteractorImpl extends AbstractMentionsInteractor {
    private static final String TAG3 = "UserMentionsInteractorImpl";

    @Override
    protected void handleMentionFeedsRetrieved(ApiResponse response, Callback<List<BinderFeed>> cb) {
        // A null response is logged and dropped, and cb is not called in that case.
        if (response == null) {
            Log.w(TAG3, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = response.getStatus();
        Log.d(TAG3, "handleMentionsResponse()");
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();

            // Stays empty, not null, when data or the mentionmes list is missing, so cb still gets
            // onSuccess with zero items.
            List<BinderFeed> items = new ArrayList<>();
            if (data != null) {
                List<ResponseData> mentionList = data.getList("mentionmes");
                if (mentionList != null && !mentionList.isEmpty()) {
                    for (ResponseData responseData : mentionList) {
                        String boardId = responseData.getString("id");
                        String last_feed_id = client.getAccessToken(boardId, "", "last_feed");
                        // The key is a plain concatenation: board "b1" with last feed "f9" gives
                        // "b1f9". A hit reuses the cached object, and boardIds is written only
                        // when a new item is created.
                        BinderFeed item = (BinderFeed) entityCache.get(boardId + last_feed_id);
                        if (item == null) {
                            item = new BinderFeed();
                            item.setObjectId(boardId);
                            item.setId(last_feed_id);
                            entityCache.put(boardId + last_feed_id,item);
                            boardIds.put(boardId, last_feed_id);
                        }
                        items.add(item);
                    }
                }
            }

            if (cb != null) {
                cb.onSuccess(items);
            }
        } else {
            if (cb != null) {
                cb.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    protected void handleMentionFeedsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG3, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = response.getStatus();
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            // Created lazily, so the listener below is called only for the kinds of change that
            // occurred.
            List<BinderFeed> addedItems = null;
            List<BinderFeed> removedItems = null;
            List<BinderFeed> updatedItems = null;

            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> mentionList = data.getList("mentionmes");
                if (mentionList != null && !mentionList.isEmpty()) {
                    BinderFeed item;
                    for (ResponseData responseData : mentionList) {
                        String boardId = responseData.getString("id");
                        String last_feed_id = client.getAccessToken(boardId, "", "last_feed");
                        // Operations other than ADD, UPDATE and DELETE are skipped.
                        String operation = responseData.getString("operation");
                        if ("ADD".equals(operation)) {
                            item = (BinderFeed) entityCache.get(boardId + last_feed_id);
                            if (item == null) {
                                item = new BinderFeed();
                                item.setObjectId(boardId);
                                item.setId(last_feed_id);
                                entityCache.put(boardId + last_feed_id,item);
                                boardIds.put(boardId, last_feed_id);
                            }
                            if (addedItems == null) {
                                addedItems = new ArrayList<>();
                            }
                            addedItems.add(item);
                        } else if ("UPDATE".equals(operation)) {
                            item = (BinderFeed) entityCache.get(boardId + last_feed_id);
                            if (item == null) {
                                item = new BinderFeed();
                                item.setObjectId(boardId);
                                item.setId(last_feed_id);
                                entityCache.put(boardId + last_feed_id,item);
                                boardIds.put(boardId, last_feed_id);
                            }
                            if (updatedItems == null) {
                                updatedItems = new ArrayList<>();
                            }
                            updatedItems.add(item);
                        } else if ("DELETE".equals(operation)) {
                            // Removing from boardIds first yields the feed id recorded when the
                            // item was created; a board with no recorded id is not reported as
                            // removed. If the cache no longer holds the entity, a placeholder with
                            // the same board and feed ids is reported instead.
                            String id = boardIds.remove(boardId);
                            if (!StringUtils2.isEmpty(id)) {
                                item = (BinderFeed) entityCache.remove(boardId + id);
                                if (item == null) {
                                    item = new BinderFeed();
                                    item.setObjectId(boardId);
                                    item.setId(id);
                                }
                                if (removedItems == null) {
                                    removedItems = new ArrayList<>();
                                }
                                removedItems.add(item);
                            }
                        }
                    }
                }

            }

            // Listener calls go in the order added, updated, removed, each with a non-empty list;
            // a non-success status notifies nothing.
            if (listener != null) {
                if (addedItems != null && !addedItems.isEmpty()) {
                    listener.onAdded(addedItems);
                }

                if (updatedItems != null && !updatedItems.isEmpty()) {
                    listener.onUpdated(updatedItems);
                }

                if (removedItems != null && !removedItems.isEmpty()) {
                    listener.onRemoved(removedItems);
                }
            }
        }
    }

    @Override
    public void fetchMentions(final Callback<HashMap<Long, List<BinderFeed>>> cb,
                                           final long pos, final long count) {
        // With no binder the request is not sent and cb is never called.
        if (binder == null) {
            Log.w(TAG3, "retrievePagedMentionFeeds(), no entity!");
            return;
        }

        final ApiRequest req = new ApiRequest("GET_MENTIONMES_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());

        // Passing -1 for pos leaves start out of the request, while count is always sent.
        if (pos != -1L) {
            req.put("start", pos);
        }
        req.put("count", count);

        Log.i(TAG3, "retrievePagedMentionFeeds(), req={}", req);

        client.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String asyncId) {
                // The reply arrives through this onError override and is passed on whatever its
                // status; handleMentionsResponse2 checks the status itself.
                Log.i(TAG3, "retrievePagedMentionFeeds(), response={}", response);
                handleMentionsResponse2(response, cb);
            }
        });
    }

    private void handleMentionsResponse2(ApiResponse response, Callback<HashMap<Long, List<BinderFeed>>> cb) {
        if (response == null) {
            Log.w(TAG3, "no response");
            return;
        }

        ApiResponse.ResponseStatus status = response.getStatus();
        // Stays -1 when the response has no data; otherwise it is replaced by next_page_start.
        long pos = -1;
        Log.d(TAG3, "handleMentionsResponse()");
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();

            List<BinderFeed> items = new ArrayList<>();
            if (data != null) {
                List<ResponseData> mentionList = data.getList("mentionmes");
                if (mentionList != null && !mentionList.isEmpty()) {
                    for (ResponseData responseData : mentionList) {
                        String boardId = responseData.getString("id");
                        String last_feed_id = client.getAccessToken(boardId, "", "last_feed");
                        BinderFeed item = (BinderFeed) entityCache.get(boardId + last_feed_id);
                        if (item == null) {
                            item = new BinderFeed();
                            item.setObjectId(boardId);
                            item.setId(last_feed_id);
                            entityCache.put(boardId + last_feed_id,item);
                            boardIds.put(boardId, last_feed_id);
                        }
                        items.add(item);
                    }
                }
                pos = data.getLong("next_page_start");
            }

            // The map holds exactly one entry, with the next page start as key and this page's
            // feeds as value. Example: 20 mentions with next_page_start 40 give {40=[20 feeds]},
            // and 40 can be passed as pos to the next fetchMentions.
            final HashMap<Long, List<BinderFeed>> result = new HashMap<>();
            result.put(pos, items);

            if (cb != null) {
                cb.onSuccess(result);
            }
        } else {
            if (cb != null) {
                cb.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Sends before_time for the current binder. On success cb receives null, as its type is Void;
     * any other status passes the error code and message to onError3.
     */
    @Override
    public void removeMentionsBefore(long before_time, Callback<Void> cb) {

        final ApiRequest req = new ApiRequest("USER_REMOVE_MENTIONMES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binder.getObjectId());
        req.put("before_time", before_time);

        Log.i(TAG3, "removeAllMentions(), req={}", req);

        client.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String asyncId) {
                // The response is used without a null check, unlike the other handlers here.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (cb != null) {
                        cb.onSuccess(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
