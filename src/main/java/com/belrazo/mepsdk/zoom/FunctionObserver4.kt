package com.belrazo.mepsdk.zoom

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Observer that forwards each change to [function]. Two such observers are equal
 * when they wrap the same function.
 */
internal class FunctionObserver4<X>(private val function: (X) -> Unit) : Observer<X>,
    FunctionAdapter {

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    /**
     * Equal to any observer that is also a FunctionAdapter wrapping the same function, matching
     * hashCode, so a fresh wrapper around one lambda finds the registered one.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*>
                && other is FunctionAdapter
                && functionDelegate == other.functionDelegate
    }

    override fun onChanged(param: X) {
        function.invoke(param)
    }

    override fun getFunctionDelegate(): Function<*> = function
}
