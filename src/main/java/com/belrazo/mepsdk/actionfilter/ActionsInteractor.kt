/*
 * Contract for loading, sorting and refreshing action lists, with start and stop bracketing the
 * work. Results come back through Listener: open actions arrive split into the caller's turns and
 * pending ones, and completed actions arrive on their own. Each result carries a hasMore flag.
 */
package com.belrazo.mepsdk.actionfilter

import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BinderEntity

interface ActionsInteractor {
    fun loadBinderActions(binder: BinderEntity?, listener: Listener)
    fun loadActions(types: IntArray?, turnsOnly: Boolean, listener: Listener)

    fun sortActions(sortType: SortOrder)
    fun setSortType(sortType: SortOrder)
    fun setLoading(isLoading: Boolean)
    fun start()
    fun reload()
    fun refresh()
    fun stop()

    interface Listener {
        fun onActions(yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, hasMore: Boolean, isRefresh: Boolean = false, isCompleted: Boolean = false)
        fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean)
    }
}
