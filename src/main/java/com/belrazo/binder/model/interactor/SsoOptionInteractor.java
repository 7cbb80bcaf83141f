/*
 * Sends one GET_IDPS request per fetchSsoOption call, addressed to the signed-in user's id. It
 * turns the response into an SsoOption, or into an error code and message, for the caller's
 * callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.mepsdk.helpers.SsoHelper;
import com.belrazo.util.Log;

import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import rpc.BinderService;

/**
 * Reads the signed-in user's org sign-on options: the "idps" list, the same JSON the data store
 * keeps under moxo_idps, parsed by SsoHelper.
 */
public class SsoOptionInteractor {
    private static final String TAG = "SsoOptionInteractor";

    /**
     * Taken when the interactor is constructed, so getSdk may create the service at that point.
     */
    private final BinderService sdk = SdkManager.getSdk();

    public void fetchSsoOption(final Callback<SsoOption> callback) {
        ApiRequest req = new ApiRequest("GET_IDPS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        Log.d(TAG, "fetchSsoOption(), req={}", req);
        sdk.startRequestAsync(req, (response, requestId) -> {
            // A null callback does not stop the request; its response is dropped here.
            if (callback == null) {
                return;
            }
            if (response.isSuccess()) {
                // Missing response data passes null idps on to parseSsoOptions.
                String idps = response.getData() != null ? response.getData().getString("idps") : null;
                callback.onSuccess(SsoHelper.parseSsoOptions(idps, System.currentTimeMillis()));
            } else {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }
}
