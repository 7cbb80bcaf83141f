/*
 * Folder model for a transaction folder. subscribeFiles2 records the TxnFolder, subscribes the
 * parent model to its inner folder, and answers with the folder's files. acceptEntity then admits
 * only Document2 items found among those files. Listing pages is not supported.
 */
package app.feed

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.TxnFolder
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log

/**
 * Transaction Model
 */
internal class TxnFolderModel(
    binder: BinderEntity,
    binderViewListener: BinderContentInteractor2.BinderListener?
) : FolderModel(binder, binderViewListener) {

    private lateinit var currentFolder: TxnFolder

    /**
     * subscribeFiles2 must have stored a TxnFolder before this runs; reading the lateinit field
     * before that throws.
     */
    override fun acceptEntity(item: EntityBase): Boolean {
        return if (item !is Document2) {
            false
        } else currentFolder.getFiles().find { it == item } != null
    }

    override fun subscribeFiles2(folder: Folder?, callback: Callback<List<EntityBase>>?) {
        Log.d("TxnFolderModel", "subscribePages: ")
        if (folder is TxnFolder) {
            currentFolder = folder
            super.subscribeFiles2(folder.getFolder(), null)
        }
        // Any non-null folder, TxnFolder or not, has its files returned; null yields an empty
        // list.
        folder?.let {
            callback?.onSuccess(it.getFiles().map { item -> item })
        } ?: callback?.onSuccess(emptyList())
    }

    override fun listFolders(folder: Folder?, callback: Callback<List<Page>>?) {
        throw NotImplementedError("An operation is not implemented: Not supported")
    }
}
