package services;

import android.app.Application;

/**
 * Stand-in for the meeting engine's service locator, which the meeting SDK starts with the
 * application: it keeps the application its services would be made with.
 */
public final class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private Application application;

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }
}
