package com.belrazo.meetsdk.internal;

import android.app.Application;

/**
 * Stand-in for the meeting engine's start-up, which the meeting SDK runs with the application:
 * it keeps the application the engine would be started with.
 */
public final class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();

    private Application application;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }
}
