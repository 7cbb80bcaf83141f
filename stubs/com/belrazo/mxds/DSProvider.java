package com.belrazo.mxds;

/**
 * Stand-in for the maker's screen-share (desktop share) engine, which is not available here. It
 * holds only what the project's code names: the engine's error codes, which
 * sdk.errors.SdkError.fromDsError maps to the SDK's own codes.
 */
public final class DSProvider {

    public enum DSErrorCode {
        INVALID_PARAM,
        NETWORK_PROXY_FAILED,
        NETWORK_PROXY_PASSWD,
        TIMEOUT_JOINSERVER,
        START_DS_DENIED,
        STOP_DS_DENIED,
        INVALID_DSID,
        INTERNAL_SERVER
    }

    private DSProvider() {
    }
}
