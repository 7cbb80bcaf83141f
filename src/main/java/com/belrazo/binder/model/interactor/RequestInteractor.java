/*
 * Declares one callback-based submission taking six strings, plus request cancellation.
 */
package com.belrazo.binder.model.interactor;

public interface RequestInteractor {
    void cancelRequests();

    void submitRequest(String message, String feedbackId, String constId, String equalsId, String id, String rev, Callback<Void> callback);
}
