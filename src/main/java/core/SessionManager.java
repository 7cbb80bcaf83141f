package core;

import android.app.Application;
import android.content.Context;

import app.callback.ResultCallback;
import app.resources.MepClient;

import com.elmerex.rmekonnect.R;

/**
 * The app shell's hold on the SDK session: it starts the SDK for the application, links a user
 * by the access token that the bridge hands in, and unlinks the user on logout. All of it goes
 * through the SDK's public calls in MepClient.
 */
public class SessionManager {
    private final Application application;

    public SessionManager(Context context) {
        this.application = (Application) context.getApplicationContext();
    }

    /**
     * Starts the SDK for this application and sets up the app's server domain. It runs once, from
     * Application.onCreate.
     */
    public void init() {
        MepClient.initialize(application);
        MepClient.setupDomain(application.getString(R.string.server_domain), null);
    }

    /**
     * Links the user that the access token names; the callback hears whether the SDK accepted it.
     * MepClient throws IllegalStateException when no server domain was set up.
     */
    public void validateToken(String accessToken, ResultCallback<Void> callback) {
        MepClient.linkWithAt(accessToken, callback);
    }

    /**
     * Unlinks the current user from the SDK.
     */
    public void logout(ResultCallback<Void> callback) {
        MepClient.unlink(callback);
    }
}
