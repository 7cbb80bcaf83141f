package com.belrazo.binder.model.interactor;

import java.util.List;

/**
 * Define the user cap specific interactor interface which will provide the user cap related
 * methods implementation, like fetch user cap, get user cap etc..
 */
public interface UserCapInteractor {

    /**
     * Fetch user cap for the current user.
     */
    void fetchUserCap2(Callback<Void> callback);

    /**
     * Fetch user cap for meet session owner by session key.
     */
    void fetchSessionOwnerCapByKey(String sessionKey, Callback<Void> callback);

    /**
     * Fetch user cap for meet session owner by session key and optional password,
     * or reuse the local user cap when useLocal is set.
     */
    void fetchSessionOwnerCap2(String sessionKey, String password, boolean useLocal, Callback<Void> callback);

    /**
     * Get the long user cap with the user cap key, or the default value if absent.
     */
    long getLongCap(int capType, String capKey, long defaultVal);

    /**
     * Get the string list user cap with the user cap key.
     */
    List<String> getStringListCap(int capType, String capKey);
}
