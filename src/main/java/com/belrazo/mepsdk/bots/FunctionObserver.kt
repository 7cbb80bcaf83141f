/*
 * Gives a function-backed Observer equality and hashing by the wrapped function, so two wrappers
 * of one function count as one observer.
 */
package com.belrazo.mepsdk.bots

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a one-argument function to [Observer]
 */
internal class FunctionObserver<C>(
        private val function: (C) -> Unit
) : Observer<C>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Any FunctionAdapter observer with an equal delegate matches, ObserverWrapper included.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun onChanged(value: C) = function.invoke(value)
}
