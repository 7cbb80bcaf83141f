/*
 * View side of the content library. The presenter replaces or appends list items, where hasMore
 * says whether another page follows. It also asks the screen to open files, tasks or transactions,
 * to return a chosen binder, to show alerts or errors, or to close.
 */
package com.belrazo.mepsdk.contentlibrary

import app.ui.BaseView

import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Task

interface ContentLibraryView : BaseView {

    fun setItems(items: List<EntityBase>)
    fun appendItems(items: List<EntityBase>, hasMore: Boolean)
    fun openFile(binderFile: Document2)
    fun openTodo(binderTodo: Task)
    fun openTransaction(binderTransaction: BinderTransaction)

    fun returnBinderObject(binderObject: BinderEntity)

    fun showAlert(code: Int, message: String?)
    fun showError(code: Int, message: String?)

    fun close()
}
