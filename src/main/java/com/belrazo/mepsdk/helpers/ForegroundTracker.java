/*
 * Keeps one process-wide flag saying whether the app is in the foreground, updated by a Foreground
 * listener that the private constructor registers. The flag is false until the first foreground
 * callback arrives, and isInForeground only reads it.
 */
package com.belrazo.mepsdk.helpers;

import android.os.Handler;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.util.Log;

public class ForegroundTracker {
    private static final String TAG = "n";
    private boolean inForeground = false;
    private boolean resumed = false;
    private Handler handler = new Handler();

    public static ForegroundTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    private ForegroundTracker() {
        Foreground.getInstance().addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground2() {
                Log.d(TAG, "onBecameForeground: ");
                inForeground = true;
            }

            @Override
            public void onBecameBackground2() {
                Log.d(TAG, "onBecameBackground: ");
                inForeground = false;
            }
        });
    }

    /**
     * Holder idiom: the JVM builds INSTANCE, and so registers the listener, on the first
     * getInstance call. Class initialization makes that single creation thread-safe.
     */
    private static class InstanceHolder {
        public static final ForegroundTracker INSTANCE = new ForegroundTracker();
    }
}
