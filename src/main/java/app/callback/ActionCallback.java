package app.callback;

/**
 * ActionCallback is a callback without arguments.
 */

public interface ActionCallback {
    /**
     * Invoked with no arguments, so implementers receive no result or error.
     */
    void onAction();
}
