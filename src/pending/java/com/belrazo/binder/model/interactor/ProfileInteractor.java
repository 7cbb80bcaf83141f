package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Profile;

/**
 * The interaction between the app client's data model and their backend service for
 * profile managing.
 *
 */
public interface ProfileInteractor {

    /**
     * Loads user's profile.
     *
     * @param userId   The user id.
     * @param callback The callback with the profile data.
     */
    void loadProfile(String userId, Callback<Profile> callback);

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
