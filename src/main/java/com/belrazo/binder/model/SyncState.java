/*
 * Lists the synchronization states, with no codes or behaviour attached.
 */
package com.belrazo.binder.model;

public enum SyncState {
    NONE,
    READY,
    UPTODATE,
    MEET_UPTODATE
}
