/*
 * Turns connection state changes from the SDK's BinderService into integer codes delivered to a
 * Callback. subscribe registers one listener on the service fetched when the helper is built, and
 * unsubscribe removes that same listener.
 */
package com.belrazo.mepsdk.util2;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.interactor.Callback;

import rpc.BinderService;

public class ConnectionStatusHelper {

    /**
     * Fetched once when the helper is created, so subscribe and unsubscribe act on the same
     * service instance.
     */
    private final BinderService connectionManager = SdkManager.getSdk();

    /**
     * Holds the listener that subscribe registered so unsubscribe can hand the same instance back;
     * null when nothing is registered.
     */
    private BinderService.StatusListener statusListener;

    public void unsubscribe() {
        // With no listener held this does nothing, and clearing the field makes a repeated call a
        // no-op.
        if (statusListener != null) {
            connectionManager.removeStatusListener(statusListener);
            statusListener = null;
        }
    }

    // Reports 0 for none, 1 for connected, 2 for disconnected, 3 for connecting
    public void subscribe(final Callback<Integer> callback) {
        statusListener = new BinderService.StatusListener() {
            @Override
            public void onStatusChanged(BinderService.ConnectionState state,
                                        BinderService.ProxyError proxyError,
                                        BinderService.ErrorType errorType) {
                // Only the state is mapped; proxyError and errorType are ignored, and a null
                // callback receives nothing.
                switch (state) {
                    case NONE:
                        if (callback != null)
                            callback.onSuccess(0);
                        break;
                    case CONNECTED:
                        if (callback != null)
                            callback.onSuccess(1);
                        break;
                    case DISCONNECTED:
                        if (callback != null)
                            callback.onSuccess(2);
                        break;
                    // CONNECTING and RECONNECTING both report 3, so a caller cannot tell a first
                    // connect from a reconnect.
                    case CONNECTING:
                    case RECONNECTING:
                        if (callback != null)
                            callback.onSuccess(3);
                        break;
                    default:
                        break;
                }
            }
        };
        connectionManager.setStatusListener(statusListener);
    }

}
