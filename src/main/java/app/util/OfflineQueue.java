package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Work held back while the user is offline: run in order when the user comes online again,
 * dropped when the user logs out.
 */
public final class OfflineQueue {
    private static final OfflineQueue INSTANCE = new OfflineQueue();

    private final List<Runnable> pending = new ArrayList<>();

    private OfflineQueue() {
    }

    public static OfflineQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void add(Runnable work) {
        pending.add(work);
    }

    public void flush() {
        List<Runnable> work;
        synchronized (this) {
            work = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : work) {
            r.run();
        }
    }

    public synchronized void clear() {
        pending.clear();
    }
}
