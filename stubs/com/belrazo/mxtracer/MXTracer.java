package com.belrazo.mxtracer;

/**
 * Stand-in for the maker's native tracer: log lines given to outputNativeLog go to the local
 * listener, and to the server listener with the level's ordinal.
 */
public final class MXTracer {
    private static volatile OnNativeLogListener nativeLogListener;
    private static volatile OnServerLogListener serverLogListener;

    private MXTracer() {
    }

    public static void setNativeLogListener(OnNativeLogListener listener) {
        nativeLogListener = listener;
    }

    public static void setServerLogListener(OnServerLogListener listener) {
        serverLogListener = listener;
    }

    public static void outputNativeLog(String tag, MXLogLevel level, String message) {
        OnNativeLogListener local = nativeLogListener;
        if (local != null) {
            local.onOutputLocalLog(tag, level, message);
        }
        OnServerLogListener server = serverLogListener;
        if (server != null) {
            server.onOutputServerLog(tag, level.ordinal(), message);
        }
    }
}
