package app;

import android.content.Context;

import listeners.BinderListener;

/**
 * The listener BinderSdkManager sets on the SDK client before init. BinderListener declares no
 * calls, so this only holds the context it was made with.
 */
public class BinderSdkListener implements BinderListener {
    private final Context context;

    public BinderSdkListener(Context context) {
        this.context = context;
    }
}
