/*
 * Presenter contract for the content library, bound to ContentLibraryView and set up with a
 * BinderEntity. It takes in UI events (item clicks, selection, loading, paging, empty state,
 * search visibility, title and progress changes) and also accepts refreshList and keyword
 * searches.
 */
package com.belrazo.mepsdk.contentlibrary

import app.ui.Presenter

import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Task

interface ContentLibraryListener : Presenter<ContentLibraryView?, BinderEntity?> {
    fun onFileClick(binderFile: Document2)
    fun onSelectableChanged(selectable: Boolean)
    fun onLoadingChanged(loading: Boolean)
    fun onTodoClick(binderTodo: Task)
    fun refreshList()
    fun onPageChanged(index: Int)
    fun onEmptyStateChanged(empty: Boolean)
    fun onSearchVisibilityChanged(show: Boolean)
    fun onTitleChanged(orgId: String)
    fun onTransactionClick(binderTransaction: BinderTransaction)
    fun onProgressChanged(show: Boolean)
    /**
     * Searches the library for keyword; loadMore fetches the next page of the same search.
     */
    fun showMessage(keyword: String, loadMore: Boolean)
}
