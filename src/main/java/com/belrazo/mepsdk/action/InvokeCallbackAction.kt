package com.belrazo.mepsdk.action

/**
 * Hands [flag] to [callback], if there is one.
 */
internal class InvokeCallbackAction(
    private val callback: ((Boolean) -> Unit)?,
    private val flag: Boolean,
) : Function0<Unit> {

    override fun invoke() {
        // With a null callback this does nothing and flag is dropped.
        callback?.invoke(flag)
    }
}
