/*
 * Four commit states: in progress, committed, failed, or invalid flow-step status.
 */
package com.belrazo.mepsdk.action

enum class ActionCommitState {
    COMMITTING,
    COMMITTED,
    FAILED,
    FLOW_STEP_INVALID_STATUS
}
