package com.belrazo.mxtracer;

/** Stand-in for the native tracer's local log listener. */
public interface OnNativeLogListener {
    void onOutputLocalLog(String tag, MXLogLevel level, String message);
}
