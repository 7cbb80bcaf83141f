/*
 * Presenter contract for an actions screen tied to an optional BinderEntity: it starts loading,
 * fetches completed actions by type filter, sets sort order, refreshes, and resolves a
 * BinderTransaction to a BoardItem.
 */
package com.belrazo.mepsdk.actionfilter

import app.ui.Presenter
import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.interactor.Callback

interface ActionsPresenter : Presenter<ActionsView, BinderEntity> {
    fun start()
    fun loadCompletedActions(types: IntArray?)
    fun setSortType(sortType: SortOrder)
    fun loadTransaction(transaction: BinderTransaction?, callback: Callback<BoardItem>?)
    fun refresh()
}
