/*
 * Delivers an asynchronous result of type T, or an error code with its message.
 */
package com.belrazo.binder.model.interactor;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError3(int errorCode, String errorMessage);
}
