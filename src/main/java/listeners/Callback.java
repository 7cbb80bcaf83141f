package listeners;

import android.view.View;

/**
 * A listener that the host app sets on the SDK (join meet, close button, add chat member, ...):
 * called with the view that was acted on, or null, and the item concerned.
 * <p>
 * Callers name the call in several ways (onCallback, onResult, onClick, onEvent, call,
 * onItemClick, invoke, handle); each
 * passes on to onAction, the one method an implementation writes.
 */
public interface Callback<T> {
    void onAction(View view, T data);

    default void onCallback(View view, T data) {
        onAction(view, data);
    }

    default void onResult(View view, T data) {
        onAction(view, data);
    }

    default void onClick(View view, T data) {
        onAction(view, data);
    }

    default void onEvent(View view, T data) {
        onAction(view, data);
    }

    default void call(View view, T data) {
        onAction(view, data);
    }
    default void onItemClick(View view, T data) {
        onAction(view, data);
    }
    default void invoke(View view, T data) {
        onAction(view, data);
    }
    default void handle(View view, T data) {
        onAction(view, data);
    }
}
