package com.belrazo.meetsdk.internal;

/**
 * A part of a meeting session (chat, shared pages) that hears the session's connection drop,
 * come back, or fail to come back in time.
 */
public interface SessionComponent {
    default void onDisconnected() {
    }

    default void onReconnected() {
    }

    default void onReconnectingTimeout() {
    }
}
