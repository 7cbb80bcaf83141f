package app.context;

import android.content.ContextWrapper;

/**
 * The last step of wrapping an activity's base context. The app adds no further layer around the
 * localized context, so the wrapper is handed back as it is.
 */
public final class ContextWrappers {

    private ContextWrappers() {
    }

    public static ContextWrapper wrap(ContextWrapper wrapper) {
        return wrapper;
    }
}
