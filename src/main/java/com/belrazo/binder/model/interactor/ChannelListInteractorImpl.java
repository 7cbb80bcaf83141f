/*
 * Keeps a live list of routing channels for one group object. init stores the group id and
 * listener. subscribe registers a callback under a fresh subscription id, then issues a
 * subscribing RETRIEVE_LIST request for the "routing_channels" property; its first answer goes to
 * handleChannelsResponse and later deltas go to handleChannelsUpdate. Both handlers share
 * channelsById, so while cached, one channel id maps to one BinderTemplate across the initial list
 * and the deltas. retrieveChannels runs a one-off fetch through the same list handler, and
 * unsubscribe ends the subscription, drops the listener and empties the cache.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.StringUtils2;

public class ChannelListInteractorImpl implements EntityListInteractor {

    private static final String TAG = "ACDChannelListInteractorImpl";

    private rpc.BinderService apiClient;
    /**
     * Id shared by the registered callback and the subscribing request; null or empty when no
     * subscription is live.
     */
    private String subscriptionId;
    private String groupId;
    private EntityListListener listener;
    /**
     * Cache of channels by id: filled by the initial list and by ADD deltas, shrunk by DELETE
     * deltas, emptied by unsubscribe.
     */
    private Map<String, BinderTemplate> channelsById = new HashMap<>();

    public ChannelListInteractorImpl() {
        apiClient = SdkManager.getSdk();
    }

    /**
     * Passes the live subscription id to apiClient.setSessionToken and forgets it, so a later
     * subscribe starts with no id held; does nothing when none is held.
     */
    private void cancelRequest() {
        if (!StringUtils2.isEmpty(subscriptionId)) {
            apiClient.setSessionToken(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Turns a delta response into listener calls. Example with an empty cache: items [ADD a,
     * UPDATE b, DELETE a] create and cache a, skip b as unknown, then remove a, giving
     * onItemsAdded([a]) followed by onItemsDeleted([a]).
     */
    private void handleChannelsUpdate(apimodel.ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        // Failed responses are dropped without a log or listener call.
        if (response.getStatus() != apimodel.ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }

        List<BinderTemplate> newRoutingChannels = null;
        List<BinderTemplate> updatedRoutingChannels = null;
        List<BinderTemplate> deletedRoutingChannels = null;

        final apimodel.ResponseData resData = response.getData();
        if (resData != null) {
            final List<apimodel.ResponseData> items = resData.getList("routing_channels");
            if (items != null && !items.isEmpty()) {
                for (apimodel.ResponseData item : items) {
                    String channelId = item.getString("id");
                    String operation = item.getString("operation");

                    if ("ADD".equals(operation)) {
                        // An ADD for an id already cached reuses that instance, so the listener
                        // receives the same object again rather than a second one.
                        BinderTemplate bindertemplate = channelsById.get(channelId);
                        if (bindertemplate == null) {
                            bindertemplate = new BinderTemplate();
                            bindertemplate.setObjectId(groupId);
                            bindertemplate.setId(channelId);

                            channelsById.put(channelId, bindertemplate);
                        }

                        if (newRoutingChannels == null) {
                            newRoutingChannels = new ArrayList<>();
                        }

                        newRoutingChannels.add(bindertemplate);
                    } else if ("UPDATE".equals(operation)) {
                        BinderTemplate bindertemplate = channelsById.get(channelId);
                        // UPDATE for an id not in the cache is ignored.
                        if (bindertemplate != null) {
                            if (updatedRoutingChannels == null) {
                                updatedRoutingChannels = new ArrayList<>();
                            }

                            updatedRoutingChannels.add(bindertemplate);
                        }
                    } else if ("DELETE".equals(operation)) {
                        // remove returns null for unknown ids, so deleting an absent channel
                        // reports nothing.
                        BinderTemplate bindertemplate = channelsById.remove(channelId);
                        if (bindertemplate != null) {
                            if (deletedRoutingChannels == null) {
                                deletedRoutingChannels = new ArrayList<>();
                            }

                            deletedRoutingChannels.add(bindertemplate);
                        }
                    }
                }
            }
        }

        // Each list is reported only when it has entries, in the order added, updated, deleted;
        // with no listener the cache still changes.
        if(listener != null) {
            if (newRoutingChannels != null && !newRoutingChannels.isEmpty()) {
                listener.onItemsAdded(newRoutingChannels);
            }
            if (updatedRoutingChannels != null && !updatedRoutingChannels.isEmpty()) {
                listener.onItemsUpdated(updatedRoutingChannels);
            }
            if (deletedRoutingChannels != null && !deletedRoutingChannels.isEmpty()) {
                listener.onItemsDeleted(deletedRoutingChannels);
            }
        }
    }

    /**
     * Builds the full channel list for the callback, reusing cached instances so later deltas
     * refer to the same objects. Ids missing from this response stay in the cache. A null response
     * only logs, so the callback never hears back in that case.
     */
    private void handleChannelsResponse(apimodel.ApiResponse response,
                                            Callback<List<BinderTemplate>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (response.getStatus() == apimodel.ApiResponse.ResponseStatus.SUCCESS) {
            // Success with no data or an empty list still calls onSuccess, with an empty list.
            List<BinderTemplate> channels = new ArrayList<>();

            final apimodel.ResponseData resData = response.getData();
            if (resData != null) {
                final List<apimodel.ResponseData> items = resData.getList("routing_channels");
                if (items != null && !items.isEmpty()) {
                    for (apimodel.ResponseData item : items) {
                        String channelId = item.getString("id");
                        BinderTemplate bindertemplate = channelsById.get(channelId);
                        if (bindertemplate == null) {
                            bindertemplate = new BinderTemplate();
                            // New entries created here take groupId as their object id, as ADD
                            // deltas do.
                            bindertemplate.setObjectId(groupId);
                            bindertemplate.setId(channelId);

                            channelsById.put(channelId, bindertemplate);
                        }
                        channels.add(bindertemplate);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(channels);
            }

        } else if (callback != null) {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void init(String groupId, EntityListListener listener) {
        // groupId must be non-empty before subscribe or retrieveChannels, or they report error
        // 400.
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    public void subscribe(Callback<List<BinderTemplate>> callback) {
        Log.i(TAG, "subscribe");

        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError3(400, "invalid group object");
            }
            return;
        }

        // Ends any earlier subscription first so only one subscription id is held; channelsById is
        // not cleared here.
        cancelRequest();

        final apimodel.ApiRequest req = new apimodel.ApiRequest("RETRIEVE_LIST");
        // A new random id per call keeps this subscription apart from earlier ones and from
        // retrieveChannels requests.
        subscriptionId = UUID.randomUUID().toString();

        // onError receives incremental updates, onRequestFailed the initial list
        apiClient.fetchData(subscriptionId, new rpc.BinderService.RequestFailureCallback() {
            @Override
            public void onError(apimodel.ApiResponse response, String errCode) {
                handleChannelsUpdate(response);
            }

            @Override
            public void onRequestFailed(apimodel.ApiResponse response, String errCode) {
                handleChannelsResponse(response, callback);
            }
        });

        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        req.setObjectId(groupId);
        req.addParam("property", "routing_channels");
        Log.i(TAG, "subscribe(), req={}", req);

        // The callback was registered under this same id above, before the request is handed over.
        apiClient.setLoginRequest(req);
    }

    @Override
    public void unsubscribe() {
        // groupId stays set, so subscribe can run again, but a listener must be supplied again
        // through init.
        cancelRequest();
        listener = null;
        channelsById.clear();
    }

    @Override
    public void retrieveChannels(Callback<List<BinderTemplate>> callback) {
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError3(400, "invalid group object");
            }
            return;
        }

        // One-off request with no subscribe flag; its id is not stored, so cancelRequest never
        // touches it. The single answer, success or failure, goes to handleChannelsResponse.
        final apimodel.ApiRequest req = new apimodel.ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.addParam("property", "routing_channels");
        Log.i(TAG, "retrieveChannels(), req={}", req);

        apiClient.startRequestAsync(req, new rpc.BinderService.RequestCallback() {
            @Override
            public void onError(apimodel.ApiResponse response, String errCode) {
                handleChannelsResponse(response, callback);
            }
        });
    }
}
