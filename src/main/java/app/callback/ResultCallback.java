package app.callback;

/**
 * Receives the outcome of one SDK request: a result, or an error code and message.
 * <p>
 * Callers and implementations name the two outcomes in several ways (onSuccess, onCompleted or
 * onResult for the result; onError, onFailure or onFailed for the error). Each name passes the
 * call on to the others, so an implementation overrides one method of each kind and receives
 * every call of that kind.
 */
public interface ResultCallback<T> {
    default void onSuccess(T result) {
        onCompleted(result);
    }

    default void onCompleted(T result) {
        onSuccess(result);
    }

    default void onResult(T result) {
        onSuccess(result);
    }

    default void onError(int errorCode, String errorMessage) {
        onFailure(errorCode, errorMessage);
    }

    default void onFailure(int errorCode, String errorMessage) {
        onError(errorCode, errorMessage);
    }

    default void onFailed(int errorCode, String errorMessage) {
        onError(errorCode, errorMessage);
    }
}
