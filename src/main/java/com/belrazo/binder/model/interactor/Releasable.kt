/*
 * Contract for objects that free the resources they hold through release.
 */
package com.belrazo.binder.model.interactor

interface Releasable {
    fun release()
}
