package com.belrazo.binder.model

/**
 * This interface has no members, so T only types the value passed to callers such as
 * ConfirmationListener.
 */
interface Attachable<T>
