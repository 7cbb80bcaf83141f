/*
 * Marks the holder as needing a refresh, then hides the progress shown by its callback, if it has
 * one.
 */
package com.belrazo.mepsdk.action

class ResetRefreshLambda(private val holder: ActionDetailsViewHolder) : () -> Unit {
    override fun invoke() {
        holder.setRefreshNeeded(true)
        holder.callback?.hideProgress()
    }
}
