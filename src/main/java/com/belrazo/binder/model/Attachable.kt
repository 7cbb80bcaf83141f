package com.belrazo.binder.model

/**
 * What a held-back action does once it is confirmed: a ConfirmationListener gets it with the
 * draft, and the host app gets it inside a ModelHolder. proceed() runs the action again with the
 * confirmed draft, so it now goes through. T only types the value callers such as
 * ConfirmationListener name.
 */
fun interface Attachable<T> {
    fun proceed()
}
