package com.belrazo.meetsdk;

/**
 * The result of one asynchronous meeting call. The SDK's parts report under either pair of names
 * (onCompleted or onSuccess for the result; onError, onFailed or onFailure for the error), and
 * callers implement one result method and one error method under the names they use: each name
 * hands on to the others, so a result reaches whichever one is implemented.
 */
public interface MeetCallback<T> {
    default void onCompleted(T result) {
        onSuccess(result);
    }

    default void onSuccess(T result) {
        onCompleted(result);
    }

    default void onError(MeetError error) {
        onFailed(error);
    }

    default void onFailed(MeetError error) {
        onFailure(error);
    }

    default void onFailure(MeetError error) {
        onError(error);
    }
}
