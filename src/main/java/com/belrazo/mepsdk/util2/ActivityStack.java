package com.belrazo.mepsdk.util2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's live activities in the order they were created, kept from the activity lifecycle
 * callbacks once register() has run (the SDK facade registers it at initialisation). The top
 * activity is the one created last that is still alive.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public void register(Application application) {
        // Unregistering first keeps a second call from doubling the callbacks.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    /** The latest live activity of that class, or null. */
    public synchronized Activity findActivity(Class<? extends Activity> activityClass) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activityClass.isInstance(activity)) {
                return activity;
            }
        }
        return null;
    }

    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Drops the activity from the stack and finishes it. */
    public void removeActivity(Activity activity) {
        synchronized (this) {
            activities.remove(activity);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void finishActivity(Activity activity) {
        removeActivity(activity);
    }

    /** Finishes every activity of that class. */
    public void finishActivity(Class<? extends Activity> activityClass) {
        for (Activity activity : snapshot()) {
            if (activityClass.isInstance(activity)) {
                removeActivity(activity);
            }
        }
    }

    /** Finishes every tracked activity that is not of the given class, leaving that class's instances. */
    public void clearActivityClass(Class<? extends Activity> activityClass) {
        for (Activity activity : snapshot()) {
            if (!activityClass.isInstance(activity)) {
                removeActivity(activity);
            }
        }
    }

    private synchronized List<Activity> snapshot() {
        return new ArrayList<>(activities);
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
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
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
