package com.belrazo.binder.model.interactor;

/**
 * The result callback the interactors take. Callers implement one success method and one error
 * method under the names they use; each name hands on to the others, so a result reaches whichever
 * one is implemented.
 */
public interface Callback<T> extends ResultCallback<T> {

    @Override
    default void onSuccess(T result) {
        onCompleted(result);
    }

    default void onCompleted(T result) {
        onSuccess(result);
    }

    @Override
    default void onError3(int errorCode, String errorMessage) {
        onError(errorCode, errorMessage);
    }

    default void onError(int errorCode, String errorMessage) {
        onError2(errorCode, errorMessage);
    }

    default void onError2(int errorCode, String errorMessage) {
        onError3(errorCode, errorMessage);
    }
}
