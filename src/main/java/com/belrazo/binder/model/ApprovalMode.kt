/*
 * Plain enum of approval modes, carrying no values or behaviour.
 */
package com.belrazo.binder.model

enum class ApprovalMode {
    ANYONE,

    MAJORITY,

    ALL
}
