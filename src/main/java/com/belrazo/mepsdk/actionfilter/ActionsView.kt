/*
 * Receives a list of actions and whether more can be loaded.
 */
package com.belrazo.mepsdk.actionfilter

import app.ui.BaseView

interface ActionsView : BaseView {
    fun showActions(actions: List<ActionEntity>, hasMore: Boolean)
}
