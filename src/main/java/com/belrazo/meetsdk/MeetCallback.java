package com.belrazo.meetsdk;

/**
 * The result of one asynchronous meeting call. The SDK reports through onCompleted and onError;
 * a caller may listen under either pair of names: onCompleted/onSuccess for the result and
 * onError/onFailed/onFailure for the error.
 */
public interface MeetCallback<T> {
    default void onCompleted(T result) {
        onSuccess(result);
    }

    default void onError(MeetError error) {
        onFailed(error);
    }

    default void onSuccess(T result) {
    }

    default void onFailed(MeetError error) {
        onFailure(error);
    }

    default void onFailure(MeetError error) {
    }
}
