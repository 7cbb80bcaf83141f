/*
 * Fetches a group's sr_channels list as BinderTemplate entries, either once through queryItems or
 * repeatedly through a subscribed RETRIEVE_LIST request. subscribeChannels stores its request id
 * in subscriptionId and registers a handler under that id before handing the request to
 * setLoginRequest. Each onError for that id triggers a fresh queryItems, so the callback receives
 * full lists rather than changes. cleanup and cancelChannelSubscription release the subscription
 * through unsubscribeChannels.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import util.StringUtils2;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ApiResponse.ResponseStatus;
import apimodel.ResponseData;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.util.Log;
import rpc.BinderService;
import rpc.BinderService.RequestCallback;
import rpc.BinderService.RequestFailureCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SRChannelListInteractorImpl implements BinderQueryInteractor {
    public static final String TAG = "SRChannelListInteractorImpl";

    private BinderService binderSdk;
    /**
     * Id of the active channel subscription; null or empty when none is held.
     */
    private String subscriptionId;

    public SRChannelListInteractorImpl() {
        binderSdk = SdkManager.getSdk();
    }

    @Override
    public void queryItems(String groupObjectId, Callback<List<BinderTemplate>> callback) {
        // An empty group id is rejected with 400 before any request is built.
        if (TextUtils.isEmpty(groupObjectId)) {
            if (callback != null) {
                callback.onError3(400, "invalid group object");
            }
            return;
        }
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(groupObjectId);
        request.addParam("property", "sr_channels");

        Log.i(TAG, "retrieveChannels(), req={}", request);

        binderSdk.startRequestAsync(request, new RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String session) {
                handleChannelsResponse(resp, callback);
            }
        });
    }

    public void cancelChannelSubscription() {
        unsubscribeChannels();
    }

    /**
     * The teardown name the presenters call; hands on to cancelChannelSubscription().
     */
    public void cleanup() {
        cancelChannelSubscription();
    }

    private void unsubscribeChannels() {
        // Passing the id to setSessionToken and then nulling it makes a second call do nothing.
        if (!StringUtils2.isEmpty(subscriptionId)) {
            binderSdk.setSessionToken(subscriptionId);
            subscriptionId = null;
        }
    }

    public void subscribeChannels(final String groupObjectId,
            final Callback<List<BinderTemplate>> callback) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(groupObjectId)) {
            if (callback != null) {
                callback.onError3(400, "invalid group object");
            }
            return;
        }
        // Any earlier subscription is released first, so only one is held at a time.
        unsubscribeChannels();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        // Registered under the same id before setLoginRequest receives the request.
        binderSdk.fetchData(subscriptionId, new RequestFailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                // The pushed reply is not parsed; a full retrieval runs instead, and each result
                // goes to the same callback.
                queryItems(groupObjectId, callback);
            }

            @Override
            public void onRequestFailed(ApiResponse response, String requestId) {
            }
        });

        request.setRequestId(subscriptionId);
        request.setObjectId(groupObjectId);
        request.addParam("property", "sr_channels");
        request.setSubscribe(true);

        Log.i(TAG, "subscribe(), req={}", request);

        binderSdk.setLoginRequest(request);
    }

    private void handleChannelsResponse(ApiResponse resp,
            Callback<List<BinderTemplate>> callback) {
        // A null reply returns without calling the callback at all.
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData resData = null;
            List<BinderTemplate> channels = new ArrayList<BinderTemplate>();

            resData = resp.getData();
            if (resData != null) {
                List<ResponseData> items = resData.getList("sr_channels");
                // A missing or empty list still leads to onSuccess, with an empty list.
                if (items != null && !items.isEmpty()) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        BinderTemplate channel = new BinderTemplate();
                        channel.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
                        channel.setId(id);
                        channels.add(channel);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(channels);
            }
        } else {
            if (callback != null) {
                callback.onError3(resp.getCode(), resp.getMessage());
            }
        }
    }
}
