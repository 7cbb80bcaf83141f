package analytics;

import com.belrazo.util.Log;

/**
 * Stand-in for the outside analytics service the app reports screen events to. No service can be
 * reached here, so each event is written to the log with its category and action.
 */
public final class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String category, String action) {
        Log.i(TAG, "event: category={}, action={}", category, action);
    }

    public void logEvent(String category, String action) {
        trackEvent(category, action);
    }
}
