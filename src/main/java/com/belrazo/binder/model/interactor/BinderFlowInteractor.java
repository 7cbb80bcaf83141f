/*
 * Tracks one board's flow. init stores the board and listeners; refresh subscribes to board-flow
 * events and subscribeActivities subscribes to the activity list. Each subscription registers a
 * handler under a new random request ID with fetchData and then sends a subscribing request with
 * setLoginRequest. Responses passed to onRequestFailed report the first result to the caller's
 * callback, and those passed to onError carry later changes to the listeners. Activities are kept
 * in activityCache by ID, so the same BinderFeed object is reused across the first list and later
 * ADD, UPDATE and DELETE changes. init must run before any other method, because every request
 * reads board.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.util.Log;
import rpc.BinderService;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderFlowInteractor implements ParticipantInteractor {
    private final static String TAG = "BinderFlowInteractorImpl";

    private BoardItem board;               ///< The entity which initialized this interactor.
    private BinderEntity flowEntity;
    private final BinderService client = SdkManager.getSdk();
    private ParticipantActionListener listener;
    private ParticipantListener activityListener;
    /**
     * Activity ID to its BinderFeed; entries are added by the first list and by ADD, and removed
     * only by DELETE.
     */
    private Map<String, BinderFeed> activityCache = new HashMap<>();
    private String flowSubscriptionId;    ///< The unique ID for board subscription.
    /**
     * ID of the live activity subscription, or null once it has been released.
     */
    private String activitiesRequestId;

    @Override
    public void subscribeActivities(final Callback<List<BinderFeed>> callback) {
        Log.i(TAG, "subscribeActivities");
        // Releases any earlier activity subscription, so that only the newest handler ID stays
        // registered.
        unsubscribeActivities();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        activitiesRequestId = UUID.randomUUID().toString();
        client.fetchData(activitiesRequestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse resp, String mappingId) {
                handleActivitiesUpdate(resp);
            }

            @Override
            public void onRequestFailed(ApiResponse resp, String mappingId) {
                handleActivitiesRetrieved(resp, callback);
            }
        });
        req.setRequestId(activitiesRequestId);
        // The request names the board both by its entity ID and by its object ID.
        req.setEntityId(board.getId());
        req.setBoardId(board.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "activities");
        // Subscribe.
        Log.i(TAG, "subscribeActivities(), req={}", req);
        client.setLoginRequest(req);

    }

    private void unsubscribeActivities() {
        if (!TextUtils.isEmpty(activitiesRequestId)) {
            client.setSessionToken(activitiesRequestId);
            activitiesRequestId = null;
        }
    }

    /**
     * Builds the activity list in response order. It reuses the cached BinderFeed for a known ID
     * and otherwise creates one with the board's object ID and caches it. For example, ids [a, b]
     * with only a cached return [cached a, new b] and add b to the cache. IDs missing from the
     * list are not pruned from the cache.
     */
    private void handleActivitiesRetrieved(ApiResponse resp, Callback<List<BinderFeed>> callback) {
        // With a null response the callback is never called.
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            // Retrieve activity list.
            List<BinderFeed> activities = new ArrayList<>();

            ResponseData result = resp.getData();
            // Missing data or a missing "activities" list still reaches onSuccess, as an empty
            // list.
            if (result != null) {
                List<ResponseData> activityList = result.getDataList("activities");
                if (activityList != null) {
                    BinderFeed activity;
                    for (ResponseData activityItem : activityList) {
                        String id = activityItem.getString("id");
                        activity = activityCache.get(id);
                        if (activity == null) {
                            activity = new BinderFeed();
                            activity.setId(id);
                            activity.setObjectId(board.getObjectId());
                            activityCache.put(id, activity);
                        }
                        activities.add(activity);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(activities);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Sorts change entries into added, updated and deleted lists by their "operation" value. For
     * example, entries ADD x, UPDATE y (uncached) and DELETE z (cached) give added [x] and deleted
     * [z], and y is dropped.
     */
    private void handleActivitiesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            // Parse response.
            List<BinderFeed> addedList = new ArrayList<>();
            List<BinderFeed> updatedList = new ArrayList<>();
            List<BinderFeed> deletedList = new ArrayList<>();

            BinderFeed activity = null;
            ResponseData result = resp.getData();
            if (result != null) {
                List<ResponseData> activityList = result.getDataList("activities");
                if (activityList != null) {
                    for (ResponseData activityData : activityList) {
                        String id = activityData.getString("id");
                        String operation = activityData.getString("operation");
                        // ADD creates a feed only when the ID is new; UPDATE reports only cached
                        // IDs; DELETE removes the entry from the cache and reports it only if it
                        // was there. Any other operation is skipped.
                        if ("ADD".equals(operation)) {
                            activity = activityCache.get(id);
                            if (activity == null) {
                                activity = new BinderFeed();
                                activity.setId(id);
                                activity.setObjectId(board.getObjectId());
                                activityCache.put(id, activity);
                            }
                            addedList.add(activity);
                        } else if ("UPDATE".equals(operation)) {
                            activity = activityCache.get(id);
                            if (activity != null) {
                                updatedList.add(activity);
                            }
                        } else if ("DELETE".equals(operation)) {
                            activity = activityCache.remove(id);
                            if (activity != null) {
                                deletedList.add(activity);
                            }
                        }
                    }
                }
            }

            // Each non-empty list is delivered once per response, in the order added, updated,
            // deleted; empty lists produce no call.
            if (activityListener != null) {
                if (!addedList.isEmpty()) {
                    activityListener.onActivitiesAdded(addedList);
                }

                if (!updatedList.isEmpty()) {
                    activityListener.onActivitiesUpdated(updatedList);
                }

                if (!deletedList.isEmpty()) {
                    activityListener.onActivitiesDeleted(deletedList);
                }
            }
        }
    }

    @Override
    public void refresh(final Callback<Void> callback) {
        // Tears down the current flow subscription before a new ID replaces flowSubscriptionId.
        unsubscribeFlow();

        flowSubscriptionId = UUID.randomUUID().toString();
        client.fetchData(flowSubscriptionId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse resp, String mappingId) {
                handleFlowEvent(resp);
            }

            @Override
            public void onRequestFailed(ApiResponse resp, String mappingId) {
                // This branch reports only success or failure of the subscription to the Void
                // callback; later flow events go to handleFlowEvent.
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

        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD_FLOW");
        req.setRequestId(flowSubscriptionId);
        req.setSubscribe(true);
        req.setEntityId(board.getId());
        req.setBoardId(board.getObjectId());
        // Subscribe.
        Log.i(TAG, "subscribe(), request={}", req);
        client.setLoginRequest(req);
    }

    @Override
    public void unsubscribe() {
        // Releases both subscriptions; each step does nothing if its ID is already empty.
        unsubscribeFlow();
        unsubscribeActivities();
    }

    @Override
    public void init(BoardItem board, ParticipantActionListener listener, ParticipantListener activityListener) {
        this.board = board;
        // The flow entity is keyed by the board's binder ID, not by its object ID.
        this.flowEntity = new BinderEntity();
        this.flowEntity.setObjectId(board.getBinderId());
        this.listener = listener;
        this.activityListener = activityListener;
    }

    /**
     * Walks the events in order and calls the listener once for each recognised name.
     * FLOW_SET_BOOKMARK_UPDATE is reported as onFlowUpdated, like FLOW_UPDATED. Unknown names and
     * non-SUCCESS responses are ignored.
     */
    private void handleFlowEvent(ApiResponse resp) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            // Handle event.
            ResponseData data = resp.getData();
            // Without an "event" key the response is ignored.
            if (data != null && data.hasKey("event")) {
                List<ResponseData> event = data.getDataList("event");
                if (event != null) {
                    for (ResponseData e : event) {
                        String name = e.getString("name");
                        if ("FLOW_UPDATED".equals(name)) {
                            if (listener != null) {
                                listener.onFlowUpdated();
                            }
                        } else if ("FLOW_DELETED".equals(name)) {
                            if (listener != null) {
                                listener.onFlowDeleted();
                            }
                        } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                            if (listener != null) {
                                listener.onFlowUpdated();
                            }
                        } else if ("FLOW_TODO_UPDATED".equals(name)) {
                            if (listener != null) {
                                listener.onTodoUpdated();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends UNSUBSCRIBE_BOARD_FLOW with a null callback, so its outcome is not observed. It then
     * passes the subscription ID to setSessionToken and clears it, so a second call does nothing.
     */
    private void unsubscribeFlow() {
        if (!TextUtils.isEmpty(flowSubscriptionId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD_FLOW");
            req.setBoardId(board.getObjectId());
            req.setRequestId(UUID.randomUUID().toString());
            client.startRequestAsync(req, null);

            client.setSessionToken(flowSubscriptionId);
            flowSubscriptionId = null;
        }
    }

    /**
     * Sends a one-shot FLOW_BOOKMARK request with the flag as "is_bookmarked" through
     * startRequest, and maps its status to the callback as the other one-shot requests do.
     */
    @Override
    public void setEnabled(boolean bookmarked, final Callback<Void> callback) {
        Log.i(TAG, "setBookmarked: bookmarked={}", bookmarked);
        ApiRequest req = new ApiRequest("FLOW_BOOKMARK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setEntityId(board.getId());
        req.setBoardId(board.getObjectId());
        req.addParam("is_bookmarked", bookmarked);

        Log.i(TAG, "setBookmarked: req={}", req);
        client.startRequest(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String mappingId) {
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
}
