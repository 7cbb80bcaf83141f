/*
 * Callback that reloads the documents of the given view holder.
 */
package com.belrazo.mepsdk.action

class ReloadLambda(private val holder: ActionDetailsViewHolder) : () -> Unit {
    override fun invoke() {
        holder.loadDocuments()
    }
}
