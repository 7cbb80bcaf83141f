package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.ApplicationDelegate;

import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground by observing the process lifecycle,
 * and keeps the last started activity through the activity lifecycle callbacks.
 *
 * <p>The flag {becameForeground} is set to true every time the app comes to the
 * foreground, and reset when another activity is started while the app is in the
 * foreground.</p>
 */

public class Foreground implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so the unlocked read in getOrCreateInstance never sees a half-constructed instance
     * from another thread.
     */
    private static volatile Foreground instance = null;

    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners inside its own
     * callback without breaking the loop.
     */
    private final List<Listener> listeners =
            new CopyOnWriteArrayList<Listener>();
    private boolean isForeground = false;
    private boolean becameForeground = false;
    private Activity currentActivity;

    /**
     * Its private constructor can only be called from {@link #getOrCreateInstance}.
     */
    private Foreground() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Application app = ApplicationDelegate.getInstance().getApplication();
        // Registered on the Application, so started and destroyed events arrive for every
        // activity; this class never unregisters.
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Gets the singleton instance, creating one instance if one is not present yet.
     *
     * @return the singleton instance of this class
     * @see #getOrCreateInstance()
     */
    public static Foreground getInstance() {
        return getOrCreateInstance();
    }

    /**
     * Gets the singleton instance, creating one instance if one is not present yet.
     *
     * @return the singleton instance of this class
     * @see #getInstance()
     */
    public static Foreground getOrCreateInstance() {
        // Fast path without the lock once the instance exists.
        if (instance != null) return instance;

        synchronized (Foreground.class) {
            // Checked again under the lock so two threads that both passed the first check still
            // create only one instance.
            if (instance == null) {
                instance = new Foreground();
            }

            return instance;
        }
    }

    public static interface Listener {
        void onBecameForeground2();

        void onBecameBackground2();
    }

    private void updateState2(boolean isForeground) {
        Log.d("Foreground", "updateState(), mIsForeground={}, isForeground={}", this.isForeground, isForeground);
        this.isForeground = isForeground;

        Listener listener;
        if (isForeground) {
            // The update clause runs the callback after next() has set listener, so each listener
            // is called once, in the order added.
            for (Iterator iterator = this.listeners.iterator(); iterator.hasNext(); listener.onBecameForeground2()) {
                listener = (Listener) iterator.next();
            }
            // set the foreground to true *after* the listener's callback is called.
            this.becameForeground = true;
        } else {
            for (Iterator iterator = this.listeners.iterator(); iterator.hasNext(); listener.onBecameBackground2()) {
                listener = (Listener) iterator.next();
            }
        }
    }

    public void addListener(Listener listener) {
        // Duplicates are skipped, so a listener is never notified twice for one transition.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isBackground() {
        return !isForeground;
    }

    public boolean isForegroundState() {
        return isForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only a switch to a different activity while in the foreground clears the flag;
        // restarting the same activity or the first start keeps it.
        if (currentActivity != null && currentActivity != activity && isForeground) {
            Log.d("Foreground", "onActivityStarted: set becameForeground to false");
            becameForeground = false;
        }
        currentActivity = activity;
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
    public void onActivityDestroyed(Activity activity) {
        // An older activity destroyed after a newer one started leaves currentActivity untouched.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.d("Foreground", "onAppBackgrounded: ");
        updateState2(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.d("Foreground", "onAppForegrounded: ");
        updateState2(true);
    }
}
