package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.CallLog;

import java.util.List;

/**
 * The interaction between the app's data model and their backend service for managing call logs.
 *
 */
public interface CallLogInteractor {


    /**
     * Subscribes for user's call logs.
     *
     * @param callback The callback with the call logs list.
     */
    void subscribeCallLogs(
            Callback<java.util.List<com.belrazo.binder.model.entity.CallLog>> callback);

    /**
     * Updates the call status of the user's call log.
     *
     * @param log        The {@code CallLog} instance to be updated.
     * @param callStatus The new call status of the call log.
     * @param callback   The callback fired when the request completes.
     */
    void updateCallLog(CallLog log, int callStatus, Callback<Void> callback);

    /**
     * Updates the call status of the user's call log.
     *
     * @param log           The {@code CallLog} instance to be updated.
     * @param callStatus    The new call status of the call log.
     * @param sessionKey    The ID of the call session; may be empty.
     * @param attachBoardId The ID of the attached binder; may be empty.
     * @param callback      The callback fired when the request completes.
     */
    void updateCallLog(CallLog log, int callStatus,
                       String sessionKey, String attachBoardId,
                       Callback<Void> callback);
}
