/*
 * Receives turn and pending lists with their flags, plus a redraw signal.
 */
package com.belrazo.mepsdk.actionfilter

import app.ui.BaseView

interface TurnsView : BaseView {
    fun setDataList(yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, hasMore: Boolean, isRefresh: Boolean = false, isCompleted: Boolean = false)
    fun notifyChanged()
}
