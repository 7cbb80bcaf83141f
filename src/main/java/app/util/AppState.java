package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.ApplicationDelegate;

/**
 * The app's cached state between runs (preferences file "app_state"); clear() drops it when the
 * SDK is pointed at another server.
 */
public class AppState {
    private static final AppState INSTANCE = new AppState();
    private static final String PREFS = "app_state";

    public static AppState getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void clear() {
        prefs().edit().clear().apply();
    }
}
