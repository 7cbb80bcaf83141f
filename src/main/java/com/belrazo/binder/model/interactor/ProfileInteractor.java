package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AppConfig;

/**
 * The interaction between the app client's data model and their backend service for
 * profile managing.
 *
 */
public interface ProfileInteractor {

    /**
     * Loads a web app's configuration.
     *
     * @param webappId The web app id.
     * @param callback The callback with the app's configuration.
     */
    void fetchAppConfig2(String webappId, Callback<AppConfig> callback);

    /**
     * Returns synchronously, unlike the other members, which report through callbacks.
     */
    String getWebAppId2();

    /**
     * Checks email's availability.
     *
     * @param email    The account's email that needs to be checked.
     * @param callback The callback with the email's status.
     */
    void isM0App2(String email, Callback<Boolean> callback);
}
