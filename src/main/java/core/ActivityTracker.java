/*
 * Tracks live activities through the Application's lifecycle callbacks: onActivityCreated adds
 * each one to a list and onActivityDestroyed takes it out, while onActivityResumed replaces a weak
 * reference to the last resumed one. Nothing is recorded until startTracking has registered the
 * callbacks, so activities created earlier never enter the list. There is one shared instance, so
 * all callers see the same state.
 */
package core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities and the one last resumed, from the activity lifecycle
 * callbacks, between startTracking and stopTracking. getCurrentActivity() is null until an
 * activity has resumed.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Strong references: an activity stays here until its destroy callback arrives.
     */
    private final List<Activity> activities = new ArrayList<>();
    private WeakReference<Activity> currentActivity;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application) {
        // Unregistering first keeps a second start from doubling the callbacks.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    public void stopTracking(Application application) {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Returns the reference itself, which is null before any resume and after that activity is
     * destroyed; its get() can also yield null once the activity has been collected.
     */
    public WeakReference<Activity> getCurrentActivity() {
        return currentActivity;
    }

    public List<Activity> getActivities() {
        // A copy, so callers may iterate over it while the callbacks change the list.
        return new ArrayList<>(activities);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity = null;
        }
    }
}
