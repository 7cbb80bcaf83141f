/*
 * Wraps a Kotlin function as a LiveData Observer that passes each value to it, and bases equality
 * and hashCode on the wrapped function.
 */
package com.belrazo.mepsdk.zoom

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver3<T>(private val function: Function1<T, Unit>) :
    Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun onChanged(t: T) {
        function(t)
    }

    /**
     * Any Observer that is also a FunctionAdapter and wraps the same function counts as equal.
     */
    override fun equals(o: Any?): Boolean {
        return o is Observer<*> &&
                o is FunctionAdapter &&
                getFunctionDelegate() == o.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
