package com.belrazo.binder.model

import java.util.EventListener

interface ConfirmationListener<T> : EventListener {

    /**
     * Either argument may be null, so implementations must handle a missing target or confirm.
     */
    fun onConfirm(target: T?, confirm: Attachable<Boolean>?)
}
