/*
 * Loads what is inside one folder binder and reports the results to the content library view.
 * initialize must run first: it keeps the given entity as selectedObject and builds currentFolder
 * from that entity's objectId. refreshList shows progress and searches binders under the folder.
 * After success, which refills the inherited binders list, or after an error, it calls
 * loadFolderContents, which registers a binder listener and then loads the account. The listener
 * then returns selectedObject to the view, loads the folder's default files, or shows an alert,
 * depending on the event.
 */
package com.belrazo.mepsdk.contentlibrary

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.Callback

class ContentLibraryPresenterImpl : ContentLibraryPresenter2() {
    private var view: ContentLibraryView? = null
    /**
     * The entity given to initialize, sent back through returnBinderObject on connect or on a
     * request warning.
     */
    private var selectedObject: BinderEntity? = null
    /**
     * Built in initialize and read by every listener event that loads files.
     */
    private var currentFolder: BinderEntity? = null

    private fun loadFolderContents() {

        // The listener is added before loadAccount is called.
        binderInteractor?.addBinderListener(object : BinderInteractor.BinderListener {
            override fun onConnected() {
                // Connecting and a request warning both hand the selected binder back to the view.
                // Nothing is handed back while selectedObject is null.
                selectedObject?.let { view?.returnBinderObject(it) }
            }

            override fun onSyncStarted() {
                // Sync start and going offline both copy entityId, when set, into objectId and then
                // load the default files for this folder.
                currentFolder!!.objectId = currentFolder!!.entityId ?: currentFolder!!.objectId
                loadDefaultBinderFiles(currentFolder!!)
            }

            override fun onOfflineChanged(offline: Boolean) {
                // Going back online does nothing here; only the switch to offline loads files.
                if (offline) {
                    currentFolder!!.objectId = currentFolder!!.entityId ?: currentFolder!!.objectId
                    loadDefaultBinderFiles(currentFolder!!)
                }
            }

            override fun onRequestWarning(code: Int, message: String?) {
                selectedObject?.let { view?.returnBinderObject(it) }
            }

            override fun onRequestFailed(code: Int, message: String?) {
                // Failed and canceled requests both show the code and message as an alert.
                view?.showAlert(code, message)
            }

            override fun onRequestCanceled(code: Int, message: String?) {
                view?.showAlert(code, message)
            }

            // The events from here down are received but ignored.
            override fun onItemsLoaded(items: List<BoardUser>?) {}

            override fun onRefresh() {}

            override fun onCompleted2() {}

            override fun onBinderClosed() {}

            override fun onItemsUpdated(items: List<BoardUser>?) {}

            override fun onItemProgress(item: BoardUser?, progress: Long) {}

            override fun onSyncFinished() {}

            override fun onStatusChanged(status: Int) {}

            override fun onItemChanged(update: BinderInteractor.ItemUpdate?) {}

            override fun onItemsDeleted(items: List<BoardUser>?) {}

            override fun onBinderOpened() {}
        })

        // If currentFolder is null, the listener is still registered but no account load is
        // started.
        currentFolder?.let {
            binderInteractor?.loadAccount(it.entityId, null)
        }
    }

    override fun refreshList() {
        view?.showProgress()
        // The search is limited to orgId and the folder's entityId. Both support flags come from
        // inherited methods.
        binderListInteractor?.searchBinders(orgId, currentFolder?.entityId, isBinderFileSupported(), isExtraSupported(),
                object : Callback<List<BinderEntity>> {
                    override fun onSuccess(response: List<BinderEntity>) {
                        binders.clear()
                        binders.addAll(response)
                        loadFolderContents()
                    }

                    override fun onError2(code: Int, message: String?) {
                        // An error is not reported; the folder contents are still loaded, and
                        // binders keeps its earlier entries.
                        loadFolderContents()
                    }
                })
    }

    override fun initialize(binderObject: BinderEntity?) {
        // The base class is initialized first, before this presenter's own fields are set.
        super.initialize(binderObject)
        selectedObject = binderObject
        // currentFolder is a fresh BinderEntity that carries only the selected objectId. A null
        // binderObject leaves that id null.
        currentFolder = BinderEntity()
        currentFolder!!.objectId = binderObject?.objectId
    }

}
