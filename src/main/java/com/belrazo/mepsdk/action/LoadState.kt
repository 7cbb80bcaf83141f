/*
 * Three-state load status: INIT, SUCCESS or FAILURE, declared in that order.
 */
package com.belrazo.mepsdk.action

enum class LoadState {
    INIT,
    SUCCESS,
    FAILURE,
}
