package com.belrazo.binder.model.interactor;

/**
 * Define the app specific interactor interface which will provide the app related
 * methods implementation, like update app statistics...
 */
public interface AppInteractor {
    /**
     * Update the app statistics.
     *
     * @param appStatistics
     * @param callback
     */
    public void updateAppStatistics2(String appStatistics, Callback<Boolean> callback);
}
