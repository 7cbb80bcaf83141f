/*
 * Presenter contract for a turns screen: it loads actions by type filter, sorts or sets the sort
 * order, toggles the loading state, reloads, and resolves a BinderTransaction to a BoardItem
 * through a callback.
 */
package com.belrazo.mepsdk.actionfilter

import app.ui.Presenter
import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.interactor.Callback

interface TurnsPresenter : Presenter<TurnsView, BinderEntity> {
    fun loadTurns(types: IntArray?)
    fun sortActions(sortType: SortOrder)
    fun setSortType(sortType: SortOrder)
    fun setLoading(isLoading: Boolean)
    fun loadTransaction(transaction: BinderTransaction?, callback: Callback<BoardItem>?)
    fun reload()
}
