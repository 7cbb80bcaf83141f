package com.belrazo.mxtracer;

/** Stand-in for the native tracer's server log listener. */
public interface OnServerLogListener {
    void onOutputServerLog(String tag, int level, String message);
}
