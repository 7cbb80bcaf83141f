// Stand-in for the outside analytics service that screens report UI events to (not part of this
// project): each event is written to the debug log.
package analytics;

import android.util.Log;

public final class AnalyticsTracker {
    private static final String TAG = "Analytics";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(String category, String action) {
        Log.d(TAG, category + ": " + action);
    }

    public void trackEvent(String category, String action) {
        logEvent(category, action);
    }
}
