/*
 * Watches the system auto-rotate setting and forwards each change notification to
 * onRotationChanged.
 */
package com.belrazo.mepsdk.util2;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

@SuppressWarnings("unused")
public class RotationObserver extends ContentObserver {

    public RotationObserver(Handler handler) {
        super(handler);
    }

    /**
     * The resolver is passed on each call; this observer keeps no reference to it.
     */
    public void register(ContentResolver resolver) {
        // Only the exact accelerometer-rotation settings URI is watched, since
        // notifyForDescendants is false.
        resolver.registerContentObserver(Settings.System
                .getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,
                this);
    }

    public void unregister(ContentResolver resolver) {
        resolver.unregisterContentObserver(this);
    }

    public void onRotationChanged() {
        throw null;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        onRotationChanged();
    }

}
