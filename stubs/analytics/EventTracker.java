package analytics;

import android.util.Log;

/**
 * Stand-in for the product-analytics service the screens report UI events to (category, action).
 * Each event is written to the log; nothing is sent.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(String category, String action) {
        Log.d(TAG, category + "/" + action);
    }

    public void trackEvent(String category, String action) {
        logEvent(category, action);
    }

    public void track(String category, String action) {
        logEvent(category, action);
    }
}
