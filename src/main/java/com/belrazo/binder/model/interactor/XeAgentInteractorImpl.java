/*
 * Asks the binder service to have an agent upload a resource entry into another binder and reports
 * the result to a callback. init stores the agent and listener. importEntryTo2 checks its input,
 * records a new request id and sends AGENT_REQUEST_UPLOAD_RESOURCE asynchronously, calling
 * onSuccess with null on success and onError3 otherwise. cleanup hands the last recorded id to
 * setSessionToken and forgets it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.util.Log;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import rpc.BinderService;
import util.StringUtils2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class XeAgentInteractorImpl implements ReminderInteractor {
    private static final String TAG = "XeAgentInteractorImpl";

    private User2 agent;
    private ReminderListener listener;
    private BinderService sdk;
    /**
     * Each import overwrites it without cancelling the previous one, so cleanup reaches only the
     * most recent request.
     */
    private String requestId;
    private Map<String, DefaultEntity> resourceCache = new HashMap<>();

    public XeAgentInteractorImpl() {
        sdk = SdkManager.getSdk();
    }

    ////////////////////////////////////////////////
    // Private Method
    private void cancelPendingRequest() {
        // An empty id means no import was recorded since the last cleanup, so nothing is passed to
        // the service.
        if (!StringUtils2.isEmpty(requestId)) {
            sdk.setSessionToken(requestId);
            requestId = null;
        }
    }

    ////////////////////////////////////////////////
    // Public Override Method
    @Override
    public void init(User2 agent, ReminderListener listener) {
        this.agent = agent;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        cancelPendingRequest();
    }

    @Override
    public void importEntryTo2(DefaultEntity resource, EntityTree entry, String destBinderId, final Callback<Void> callback) {
        // Bad input only logs and returns; the callback is not called and no request id is
        // recorded.
        if (resource == null || entry == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }
        if (StringUtils2.isEmpty(destBinderId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setResourceId(resource.getId());
        // The source binder comes from the resource's object id, while the destination goes in the
        // board_id parameter.
        req.setBinderId(resource.getObjectId());
        req.addParam("board_id", destBinderId);
        req.addParam("entry_id", entry.getId());
        Log.i(TAG, "importEntryTo(), req={}", req);
        sdk.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                // Both outcomes arrive through onError; the status decides which callback runs.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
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
