/*
 * Enumerates four flow commit states: committing, committed, switching template and failed.
 */
package com.belrazo.mepsdk.flow

enum class FlowCommitState {
    COMMITTING,
    COMMITTED,
    SWITCHING_TEMPLATE,
    FAILED
}
