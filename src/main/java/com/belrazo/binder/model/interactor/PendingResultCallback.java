/*
 * A ResultCallback that can also receive plain string messages through onMessage.
 */
package com.belrazo.binder.model.interactor;

public interface PendingResultCallback<T> extends ResultCallback<T> {
    void onMessage(String message);
}
