package com.belrazo.mepsdk.contentlibrary

import app.ui.Presenter

import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Task

/**
 * Receives events from the content library list: item clicks, loading, paging, empty-state, search
 * visibility and title changes, plus messages to show.
 */
interface ContentLibraryListener : Presenter<ContentLibraryView?, BinderEntity?> {
    fun onFileClick(binderFile: Document2)
    fun onSelectableChanged(selectable: Boolean)
    fun onLoadingChanged(loading: Boolean)
    fun onTodoClick(binderTodo: Task)
    fun refreshList()
    fun onPageChanged(index: Int)
    fun onEmptyStateChanged(empty: Boolean)
    fun onSearchVisibilityChanged(show: Boolean)
    fun onTitleChanged(title: String?)
    fun onTransactionClick(binderTransaction: BinderTransaction)
    fun onProgressChanged(show: Boolean)
    /**
     * The error flag tells the receiver whether alert reports a failure.
     */
    fun showMessage(alert: String?, error: Boolean)
}
