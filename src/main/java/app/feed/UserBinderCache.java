/*
 * Keeps the current user's conversations in a map keyed by board id and keeps that map in step
 * with the server. As an ObjectRepository it subscribes with RETRIEVE_TIMELINE_V1, rebuilds the
 * map from a full list in convertItems, and applies ADD, UPDATE and DELETE entries in
 * classifyChanges. loadMore and refresh read older pages with READ_USERBOARD_BY_PAGINATION
 * starting at the user's bottom feed timestamp. fetchBinders answers from the map and queries the
 * server only for ids it lacks. findRelationBinders asks which of the known conversations belong
 * to given users and fills its result asynchronously.
 */
package app.feed;

import android.text.TextUtils;
import android.util.ArrayMap;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class UserBinderCache extends ObjectRepository<UserBinder> {
    private final Member user;
    /**
     * Keyed by binder.getBoardId(), taken from real_board_id, in convertItems and classifyChanges,
     * but by the page entry's board_id field in onPageRead.
     */
    private final HashMap<String, UserBinder> binderMap = new HashMap<>();
    /**
     * Read once at construction; later changes on the user are not seen.
     */
    private final boolean filterByUser;

    UserBinderCache(BinderService client, Member user) {
        super(client);
        this.user = user;
        filterByUser = user.isFilterByUser();
        // Sets the base class's log tag used by every log line here.
        tag = UserBinderCache.class.getSimpleName();

        addListener(null);
    }

    private static UserBinder parseBinder(ResponseData info, String currentUserId) {
        // The local named type holds, in turn, the id, board_id and real_board_id. An entry
        // without an id yields null, which the callers skip. The optional fields are set only when
        // non-empty, and the meet flag only when present.
        String type = info.getString("id");
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        UserBinder binder = new UserBinder(currentUserId, type);
        type = info.getString("board_id");
        if (!TextUtils.isEmpty(type)) {
            binder.setInnerBoardId(type);
        }

        type = info.getString("real_board_id");
        if (!TextUtils.isEmpty(type)) {
            binder.setBoardId(type);
        }

        if (info.contains("is_meet")) {
            binder.setMeetFlag(info.getBoolean("is_meet"));
        }

        return binder;
    }

    private void parseRelationBinders(Map<String, Collection<UserBinder>> resMap, ApiResponse resp,
                                      String error) {
        // Any failed response, missing data or missing users list leaves resMap empty.
        if (!resp.isSuccess()) {
            return;
        }

        ResponseData data = resp.getData();
        if (data == null) {
            return;
        }

        Collection<ResponseData> usersList = data.getList("users");
        if (usersList == null) {
            return;
        }

        for (ResponseData userObj : usersList) {
            String userId = userObj.getString("user_id");
            if (TextUtils.isEmpty(userId)) {
                continue;
            }

            Collection<ResponseData> boardsList = userObj.getList("boards");
            if (boardsList == null || boardsList.isEmpty()) {
                continue;
            }

            Collection<UserBinder> relationBinders = new ArrayList<>(boardsList.size());

            for (ResponseData boardObj : boardsList) {
                String boardId = boardObj.getString("real_board_id");
                if (TextUtils.isEmpty(boardId)) {
                    continue;
                }

                // Only boards already in binderMap count; unknown board ids are skipped without a
                // request.
                UserBinder binder = binderMap.get(boardId);
                if (binder == null) {
                    continue;
                }

                // With filtering off, every known board counts. With it on, the binder's board
                // item must belong to this user: a board whose item user is u2, listed under u1,
                // is dropped.
                if (!filterByUser || binder.getBoardItem().getUserId().equals(userId)) {
                    relationBinders.add(binder);
                }
            }

            // Users left with no matching binders get no entry at all, rather than an empty
            // collection.
            if (!relationBinders.isEmpty()) {
                resMap.put(userId, relationBinders);
            }
        }
    }

    boolean hasMorePages() {
        // A positive bottom timestamp means older pages remain; 0 or below ends paging.
        long cond = user.getTimelineBottomFeedTimestamp();
        Log.d(tag, "timeline bottom user board timestamp: " + cond);
        return cond > 0;
    }

    @Override
    protected ApiRequest newSubscribeRequest() {
        ApiRequest req = new ApiRequest("RETRIEVE_TIMELINE_V1");
        req.setUserId(client.getUserId());
        List<String> props = new ArrayList<>();
        // Asks for is_meet so that parseBinder can set the meet flag.
        props.add("is_meet");
        req.put("properties", props);
        return req;
    }

    @Override
    protected Collection<UserBinder> loadCachedItems() {
        // A new list is returned, so callers can change it without touching the map.
        return new ArrayList<>(binderMap.values());
    }

    @Override
    protected void clearCache() {
        binderMap.clear();
    }

    @Override
    protected Collection<ResponseData> extractChanges(ResponseData data) {
        // Missing data or a missing boards list becomes an empty list, never null.
        Collection<ResponseData> list = (data != null) ? data.getList("boards") : null;
        return (list != null) ? list : Collections.emptyList();
    }

    @Override
    protected Collection<UserBinder> convertItems(Collection<ResponseData> items) {
        // A full list replaces the whole map. When two entries share a board id the later one
        // wins, so the returned list holds one binder per board id.
        binderMap.clear();
        for (ResponseData item : items) {
            UserBinder binder = parseBinder(item, client.getUserId());
            if (binder == null) {
                continue;
            }

            String boardId = binder.getBoardId();
            binderMap.put(boardId, binder);
        }
        return new ArrayList<>(binderMap.values());
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> changes,
                                   Collection<UserBinder> added,
                                   Collection<UserBinder> updated,
                                   Collection<UserBinder> removed) {
        for (ResponseData change : changes) {
            UserBinder binder = parseBinder(change, client.getUserId());
            if (binder == null) {
                continue;
            }

            String boardId = binder.getBoardId();
            UserBinder oldBinder = binderMap.get(boardId);

            String operation = change.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (oldBinder == null) {
                    binderMap.put(boardId, binder);
                    added.add(binder);
                } else {
                    // The stored instance is reported as updated; nothing from the parsed change
                    // is copied into it.
                    updated.add(oldBinder);
                }
            } else if ("DELETE".equals(operation)) {
                // A DELETE for a board that isn't held is ignored.
                if (oldBinder != null) {
                    binderMap.remove(boardId);
                    removed.add(oldBinder);
                }
            }
        }
    }

    UserBinder getBinder(String boardId) {
        return binderMap.get(boardId);
    }

    Map<String, Collection<UserBinder>> findRelationBinders(Collection<String> userIds) {
        // The map is returned empty right away and is filled only when the asynchronous response
        // arrives, so callers see entries later or never on failure.
        final Map<String, Collection<UserBinder>> resMap = new ArrayMap<>(userIds.size() * 2);
        ApiRequest req = new ApiRequest("GET_RELATION_BINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(client.getUserId());
        req.put("user_ids", userIds);

        Log.d(tag, "findRelationConversations, req={}", req);
        client.startRequestAsync(req,
                (resp, error) -> parseRelationBinders(resMap, resp, error));
        return resMap;
    }

    void loadMore(int limit, Callback<List<UserBinder>> callback) {
        if (!hasMorePages()) {
            Log.d(tag, "retrieveMore done: no more pages");
            if (callback != null) {
                // No more pages is reported as success with null, not an empty list.
                callback.onSuccess(null);
            }
        } else {
            readPage(limit, callback);
        }
    }

    void refresh(Callback<Void> callback) {
        // Refresh reads one page of 30. Binders are announced to listeners only when the page
        // yields new ones, and the caller then gets success with null either way.
        loadMore(30, new Callback<List<UserBinder>>() {
            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError3(errorCode, errorMessage);
                }
            }

            @Override
            public void onSuccess(List<UserBinder> items) {
                if (items != null && !items.isEmpty()) {
                    notifyBindersCreated(items);
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    void fetchBinders(final Collection<String> boardIds,
                      final Callback<Collection<UserBinder>> callback) {
        final List<UserBinder> cachedItems = new ArrayList<>(boardIds.size());
        final List<String> missingIds = new ArrayList<>(boardIds.size());
        // Cached binders come first in the result and queried ones after, so the order can differ
        // from boardIds.
        for (String id : boardIds) {
            UserBinder binder = getBinder(id);
            if (binder != null) {
                cachedItems.add(binder);
            } else {
                missingIds.add(id);
            }
        }
        if (missingIds.isEmpty()) {
            callback.onSuccess(cachedItems);
        } else {
            queryBinders(missingIds, new Callback<Collection<UserBinder>>() {
                @Override
                public void onSuccess(Collection<UserBinder> items) {
                    // Queried binders are handed back but not stored in binderMap.
                    cachedItems.addAll(items);
                    callback.onSuccess(cachedItems);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    // A failed query still succeeds, with just the cached part.
                    callback.onSuccess(cachedItems);
                }
            });
        }
    }

    private void readPage(int limit, Callback<List<UserBinder>> callback) {
        ApiRequest request = new ApiRequest("READ_USERBOARD_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setUserId(client.getUserId());
        // The page starts at the user's bottom timestamp; this class never advances that value
        // itself.
        request.put("page_start", user.getTimelineBottomFeedTimestamp());
        request.put("page_size", limit);

        Log.d(tag, "readUserBindersByPagination, req={}", request);
        client.startRequestAsync(request,
                (resp, error) -> onPageRead(callback, resp, error));
    }

    private void onPageRead(Callback<List<UserBinder>> callback,
                            ApiResponse resp, String error) {
        Log.d(tag, "readUserBindersByPagination, resp={}", resp);
        if (!resp.isSuccess()) {
            if (callback != null) {
                callback.onError3(resp.getCode(), resp.getMessage());
            }
            return;
        }

        ResponseData resData = resp.getData();
        Collection<ResponseData> list = (resData != null) ? resData.getList("boards") : null;
        if (list == null) {
            list = Collections.emptyList();
        }

        List<UserBinder> items = new ArrayList<>(list.size());
        for (ResponseData data : list) {
            String boardId = data.getString("board_id");
            String itemId = data.getString("item_id");
            UserBinder binder = new UserBinder(client.getUserId(), itemId);
            // put returns the previous value, so only board ids new to the map are reported. For
            // example, a page with boards a and b where a is already held reports only b, though
            // a's entry is replaced with the new instance.
            if (binderMap.put(boardId, binder) == null) {
                items.add(binder);
            }
        }

        if (callback != null) {
            callback.onSuccess(items);
        }
    }

    private void notifyBindersCreated(List<UserBinder> newBinders) {
        if (!newBinders.isEmpty()) {
            // Listeners are copied before the loop, and each one gets its own copy of the list.
            Collection<RepositoryListener<UserBinder>> listeners = new ArrayList<>(this.listeners);
            for (RepositoryListener<UserBinder> listener : listeners) {
                listener.onCreated(new ArrayList<>(newBinders));
            }
        }
    }

    private void queryBinders(final Collection<String> boardIds,
                      Callback<Collection<UserBinder>> callback) {
        ApiRequest req = new ApiRequest("QUERY_USERBOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setUserId(client.getUserId());
        // Asks the server not to answer from its local data only.
        req.put("only_query_from_local", Boolean.FALSE);
        req.put("board_ids", boardIds);

        Log.d(tag, "queryUserBinders, req={}", req);
        client.startRequestAsync(req,
                (resp, error) -> onQueried(callback, boardIds, resp, error));
    }

    private void onQueried(Callback callback, Collection boardIds, ApiResponse resp,
                           String error) {
        Log.d(tag, "queryUserBinders, resp={}", resp);
        if (!resp.isSuccess()) {
            // fetchBinders turns this error into a success carrying the cached items.
            callback.onError3(resp.getCode(), resp.getMessage());
            return;
        }

        ResponseData data = resp.getData();
        Collection<ResponseData> responseData = (data != null) ? data.getList("boards") : null;
        if (responseData == null) {
            responseData = Collections.emptyList();
        }

        List<UserBinder> ret = new ArrayList<>(boardIds.size());
        for (ResponseData resInfo : responseData) {
            // The id comes from item_id; entries without one are skipped, so the result can be
            // shorter than boardIds.
            String boardId = resInfo.getString("item_id");
            if (TextUtils.isEmpty(boardId)) {
                continue;
            }

            UserBinder binder = new UserBinder(client.getUserId(), boardId);
            ret.add(binder);
        }

        callback.onSuccess(ret);
    }

}
