/*
 * Wraps a lambda as a LiveData Observer whose onChanged calls it. It also equals any other
 * FunctionAdapter observer with the same delegate, and hashCode uses that delegate, keeping hashed
 * collections consistent.
 */
package com.belrazo.mepsdk.docusign

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/** Observer that forwards each value to [callback]; equality follows the wrapped function. */
internal class FunctionObserver<T>(
    private val callback: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        callback(value)
    }

    override fun getFunctionDelegate(): Function<*> = callback

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
