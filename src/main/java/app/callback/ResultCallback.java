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
        onResult(result);
    }

    default void onResult(T result) {
        try {
            if (!getClass().getMethod("onSuccess", Object.class).isDefault()
                    || !getClass().getMethod("onCompleted", Object.class).isDefault()) {
                onSuccess(result);
            }
        } catch (NoSuchMethodException e) {
            // not reached: the interface declares both methods
        }
    }

    default void onError(int errorCode, String errorMessage) {
        onFailure(errorCode, errorMessage);
    }

    default void onFailure(int errorCode, String errorMessage) {
        onFailed(errorCode, errorMessage);
    }

    default void onFailed(int errorCode, String errorMessage) {
        try {
            if (!getClass().getMethod("onError", int.class, String.class).isDefault()
                    || !getClass().getMethod("onFailure", int.class, String.class).isDefault()) {
                onError(errorCode, errorMessage);
            }
        } catch (NoSuchMethodException e) {
            // not reached: the interface declares both methods
        }
    }
}
