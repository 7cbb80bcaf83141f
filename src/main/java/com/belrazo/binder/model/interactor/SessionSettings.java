package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * Gives read access to the logged-in session (server, token, user, device, locale) and to its
 * environment values by key. It also registers separate listeners for token, entity and sync
 * changes; each add has a matching remove.
 */
public interface SessionSettings {

    /**
     * @return app server URL
     */
    String getServerUrl();

    /**
     * @return session token
     */
    String getSessionToken();

    /**
     * @return logged in user's id
     */
    String getUserId();

    /**
     * @return current device id
     */
    String getDeviceId();

    /**
     * @return the logged in user's email
     */
    String getEmail();

    /**
     * @return the logged in user's region
     */
    String getRegion();

    /**
     * @return the logged in user's language
     */
    String getLanguage();

    /**
     * @return true if logged in, otherwise false
     */
    boolean isLoggedIn();

    /**
     * Clears all data.
     */
    void clear();

    /**
     * @return String value for environment variable named key, or defaultValue when absent
     */
    String getString(String key, String defaultValue);

    /**
     * @return int value for environment variable named key, or defaultValue when absent
     */
    int getInt(String key, int defaultValue);

    /**
     * Add a listener for token updates
     */
    void addTokenListener(EntityBase.PropertyListener listener);

    /**
     * Remove a listener for token updates
     */
    void removeTokenListener(EntityBase.PropertyListener listener);

    /**
     * Add a listener for entity updates
     */
    void addListener(EntityBase.PropertyListener listener);

    /**
     * Remove a listener for entity updates
     */
    void removeListener(EntityBase.PropertyListener listener);

    /**
     * Add a sync listener
     */
    void addSyncListener(EntityBase.PropertyListener listener);

    /**
     * Remove a sync listener
     */
    void removeSyncListener(EntityBase.PropertyListener listener);
}
