/*
 * Holds a lazily created main-thread Handler and a single daemon thread for disk work, both shared
 * across the process.
 */
package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors: the main thread's Handler and one background thread for disk work.
 */
public final class AppExecutors {
    private static volatile Handler sMainHandler;
    /**
     * The single thread runs tasks in submission order, and as a daemon it does not keep the
     * process alive.
     */
    private static final ExecutorService DISK_IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "disk-io");
        t.setDaemon(true);
        return t;
    });

    private AppExecutors() {
    }

    public static Handler mainHandler() {
        // Double-checked locking, where the volatile field makes the created Handler visible to
        // other threads.
        if (sMainHandler == null) {
            synchronized (AppExecutors.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainHandler;
    }

    public static Executor diskIO() {
        return DISK_IO;
    }
}
