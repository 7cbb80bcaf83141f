/*
 * Holds one lazily built instance which, on cleanup, sends an unsubscribe request for the user
 * audit log through the SDK client and then drops its subscription id.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;

import apimodel.ApiRequest;
import rpc.BinderService;
import util.StringUtils2;

public class AuditLogInteractorImpl implements SdkProvider {
    private static final String TAG = AuditLogInteractorImpl.class.getSimpleName();
    /**
     * Taken from SdkManager when the single instance is constructed, so every later call on that
     * instance goes through this same client.
     */
    private BinderService client = SdkManager.getSdk();
    private String subscriptionId;

    public static SdkProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void cleanup() {
        // With no subscription id held, nothing is sent, so calls to cleanup after the first one
        // that clears the id do nothing.
        if (!StringUtils2.isEmpty(subscriptionId)) {
            Log.i(TAG, "cleanup");

            ApiRequest request = new ApiRequest("UNSUBSCRIBE_USER_AUDIT_LOG");
            request.setRequestId(subscriptionId);
            request.setUserId(client.getUserId());

            // A null callback means the reply to the unsubscribe request is not handled here.
            client.startRequestAsync(request, null);

            client.setSessionToken(subscriptionId);

            subscriptionId = null;
        }
    }

    /**
     * The holder class is initialized only when getInstance first reads INSTANCE, and class
     * initialization runs once, so one instance is built on first use.
     */
    private static class InstanceHolder {
        public static final SdkProvider INSTANCE = new AuditLogInteractorImpl();
    }
}
