package com.belrazo.binder.model

import java.util.EventListener

interface ConfirmationListener<T> : EventListener {

    /**
     * Either argument may be null, so implementations must handle a missing target or confirm.
     */
    fun confirm(target: T?, confirm: Attachable<Boolean>?)

    /**
     * A confirmation request as the to-do interactor names it.
     */
    fun requestConfirmation(target: T?, confirm: Attachable<Boolean>?) {
        confirm(target, confirm)
    }
}
