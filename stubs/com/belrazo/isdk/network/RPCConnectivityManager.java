package com.belrazo.isdk.network;

import com.belrazo.binder.model.SdkManager;

import rpc.BinderService;

/**
 * Stand-in for the native client core's connectivity monitor. The client core here is the
 * in-memory upload.UploadService, so the network counts as up exactly while that service is
 * connected.
 */
public final class RPCConnectivityManager {
    private static final RPCConnectivityManager INSTANCE = new RPCConnectivityManager();

    private RPCConnectivityManager() {
    }

    public static RPCConnectivityManager getInstance() {
        return INSTANCE;
    }

    public BinderService.NetworkType getNetworkType() {
        BinderService sdk = SdkManager.getSdk();
        return sdk != null && sdk.isConnected() ? BinderService.NetworkType.WIFI : BinderService.NetworkType.NONE;
    }
}
