package com.belrazo.mxtracer;

/** Stand-in for the native tracer's log levels (the maker's native library is not available). */
public enum MXLogLevel {
    Debug,
    Info,
    Warn,
    Error
}
