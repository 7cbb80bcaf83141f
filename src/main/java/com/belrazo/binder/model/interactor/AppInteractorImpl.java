/*
 * Sends app statistics to the binder service as an asynchronous UPDATE_APP_STATISTICS request and
 * reports the result to a Boolean callback: true on success, or the service's error code and
 * message otherwise. The service reference is taken once from SdkManager at construction.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import rpc.BinderService;

import java.util.UUID;

/**
 * Implementation of the app interactor, like update app statistics.
 */
public class AppInteractorImpl implements AppInteractor {

    private final BinderService sdk;

    public AppInteractorImpl() {
        sdk = SdkManager.getSdk();
    }

    @Override
    public void updateAppStatistics2(String appStats, final Callback<Boolean> callback) {
        Log.d("AppInteractorImpl", "updateAppStatistics()");
        // A null service throws before any request is built, so the callback is not called in that
        // case.
        if (this.sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        ApiRequest req = new ApiRequest("UPDATE_APP_STATISTICS");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("app_stats", appStats);
        Log.v("AppInteractorImpl", "updateAppStatistics(), req={}", req);
        this.sdk.startRequestAsync(req, new BinderService.RequestCallback() {
            // Both outcomes arrive through onError; the callback never gets false, only true or an
            // error.
            @Override
            public void onError(ApiResponse response, String requestId) {
                Log.d("AppInteractorImpl", "updateAppStatistics, response={}", response.toString());
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });

    }
}
