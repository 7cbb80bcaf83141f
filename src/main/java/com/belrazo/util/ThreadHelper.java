/*
 * Submits Task objects to one of two daemon pools, a scheduled pool sized to the CPU count or a
 * single scheduled thread. The resulting Future goes back to the task so it can be cancelled. The
 * task's run method calls doInBackground on the pool thread and posts the result or error to a
 * lazily created main-thread Handler. There a cancelled flag decides whether the callback still
 * fires.
 */
package com.belrazo.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs Tasks on background pools and reports their outcome on the main thread.
 */
public final class ThreadHelper {
    /**
     * Example: 4 cores give 5 threads, and 1 core still gives 2.
     */
    private static final ScheduledExecutorService CPU = Executors.newScheduledThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() + 1), daemon("cpu"));
    private static final ScheduledExecutorService SINGLE =
            Executors.newSingleThreadScheduledExecutor(daemon("single"));
    private static volatile Handler sMain;

    private ThreadHelper() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            // Names are numbered per factory, e.g. thread-helper-cpu-1, thread-helper-cpu-2.
            Thread t = new Thread(r, "thread-helper-" + name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private static Handler main() {
        if (sMain == null) {
            synchronized (ThreadHelper.class) {
                if (sMain == null) {
                    sMain = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMain;
    }

    public static <T> void executeByCpu(Task<T> task) {
        task.start(CPU.submit(task::run));
    }

    public static <T> void executeBySingle(Task<T> task) {
        task.start(SINGLE.submit(task::run));
    }

    public static <T> void executeByCpuWithDelay(Task<T> task, long delay, TimeUnit unit) {
        task.start(CPU.schedule(task::run, delay, unit));
    }

    /** Runs the task now and then every period until cancelled. */
    public static <T> void executeByCpuAtFixRate(Task<T> task, long period, TimeUnit unit) {
        executeByCpuAtFixRate(task, 0, period, unit);
    }

    public static <T> void executeByCpuAtFixRate(Task<T> task, long initialDelay, long period, TimeUnit unit) {
        // run catches every Throwable, so a failing doInBackground does not stop the repeating
        // schedule. Each period posts its own onSuccess or onFail.
        task.start(CPU.scheduleAtFixedRate(task::run, initialDelay, period, unit));
    }

    public static void cancel(Task<?> task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Work for ThreadHelper: doInBackground runs on a pool thread; onSuccess, onFail and onCancel
     * run on the main thread. A cancelled task reports nothing more after onCancel.
     */
    public abstract static class Task<T> {
        private volatile boolean cancelled;
        private volatile Future<?> future;

        public abstract T doInBackground() throws Throwable;

        public void onSuccess(T result) {
        }

        public void onFail(Throwable error) {
        }

        public void onCancel() {
        }

        public boolean isCanceled() {
            return cancelled;
        }

        /** True once the scheduled run has finished or been cancelled; false before it is scheduled. */
        public boolean isDone() {
            Future<?> f = future;
            return f != null && f.isDone();
        }

        /**
         * Clears the flag, so a task object cancelled earlier can be scheduled again.
         */
        void start(Future<?> f) {
            cancelled = false;
            future = f;
        }

        void run() {
            // A run that begins after cancel skips the work entirely.
            if (cancelled) {
                return;
            }
            try {
                T result = doInBackground();
                main().post(() -> {
                    // Checked again on the main thread, because cancel may come after
                    // doInBackground returns but before this post runs.
                    if (!cancelled) {
                        onSuccess(result);
                    }
                });
            } catch (Throwable th) {
                main().post(() -> {
                    if (!cancelled) {
                        onFail(th);
                    }
                });
            }
        }

        public void cancel() {
            // Repeated calls return here, so onCancel is posted at most once per cancellation.
            if (cancelled) {
                return;
            }
            cancelled = true;
            Future<?> f = future;
            if (f != null) {
                // Passing true interrupts the pool thread if doInBackground is running, and it
                // also stops any further fixed-rate runs.
                f.cancel(true);
            }
            main().post(this::onCancel);
        }
    }
}
