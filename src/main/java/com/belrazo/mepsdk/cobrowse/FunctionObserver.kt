/*
 * Wraps a Kotlin lambda as a LiveData Observer whose equality and hash come from the wrapped
 * function, so two wrappers around the same lambda count as one observer.
 */
package com.belrazo.mepsdk.cobrowse

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

    override fun getFunctionDelegate() = function

    override fun equals(other: Any?) = other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    override fun hashCode() = functionDelegate.hashCode()

    override fun onChanged(value: T) = function(value)
}
