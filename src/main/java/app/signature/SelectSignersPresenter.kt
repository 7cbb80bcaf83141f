/*
 * Sends a signature file to chosen signers: the file is copied into a target binder, its signees
 * are rewritten, and its title is made unique before the view is told to show it.
 * sendSignatureRequest is the entry point. It may first go through the default binder, a local
 * binder sync, or the removal of a copy left by an earlier request, and each of these calls
 * sendSignatureRequest again with new arguments. After the copy, control runs through
 * prepareSignees, createSignatureFile, saveSignatureFile and SignFileCallback, each started from
 * the previous step's success callback. onStartup must run before any request because it creates
 * the lateinit interactor, and cleanup undoes its EventBus registration.
 */
package app.signature

import app.binder.support.InteractorFactory
import app.feed.model.ActionResult
import app.feed.model.FeedAction
import app.ui.Presenter
import app.util.LocalBoardUtils
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Element2
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Signature
import com.belrazo.binder.model.entity.SigneeElements
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.SignatureInteractorImpl
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SelectSignersPresenter:Presenter<SigneeSelectView, SignatureFile>{
    /**
     * Nullable so that callbacks arriving after detachView skip every view update through safe
     * calls.
     */
    private var view: SigneeSelectView? = null
    /**
     * Set only in onStartup; because the property is lateinit, any request made before that
     * throws.
     */
    lateinit var mInteractorImpl: SignatureInteractorImpl
    /**
     * Holds the copy produced by the last copySignatureFile. While it is non-null, the next
     * sendSignatureRequest deletes it through openBinderThen before copying again.
     */
    private var signatureFile: SignatureFile? = null
    /**
     * Shared by openBinderThen and loadBinderAndOpen. loadBinderAndOpen replaces it, and cleanup
     * clears its listeners.
     */
    private var binderInteractor: BinderInteractor2? = null

    /**
     * Last step before the file is shown: the requested title is checked against the listed
     * signature file names, the resulting title is written, and SignFileCallback finishes the
     * request.
     */
    private fun saveSignatureFile(file:SignatureFile,fileName:String){
        resolveUniqueFileName(file.objectId,fileName,object : Callback<String> {
            override fun onSuccess(result: String) {
                mInteractorImpl.updateSignatureFileTitle(file,result,null,SignFileCallback(this@SelectSignersPresenter,file))
            }

            override fun onError3(errorCode: Int, message: String?) {
                view?.hideProgress()
                // Failure handlers in this class end the same way: progress is hidden, and the
                // warning is shown only when the code is 3000 and hidden for any other code.
                view?.setWarningVisible(errorCode == 3000)
            }
        })
    }

    /**
     * Splits the requested signers into two groups. For read-only signers, the placed elements are
     * queued for deletion and the signee is kept by id only. For editable signers, the signee id,
     * the submitter's user and group, and the element ids go to updateSigneeElements.
     */
    private fun prepareSignees(binderId:String,file:SignatureFile,signees:List<Signature>,fileName:String){
        val modelSignees = file.fetchSignees()
        var readonlySignees = mutableListOf<Element2>()
        var readonlySigneeElements = ArrayList<SigneeElements>()
        var signeeElements = ArrayList<SigneeElements>()
        signees.forEach {
            // Each request is paired with the copied file's signee at the position indexOf gives
            // for it in signees. Both lists must be in the same order, and the copied file needs
            // at least as many signees, or get throws.
            val signee = modelSignees.get(signees.indexOf(it))
            if (it.isReadonlyFlag){
                var readonlyElement = SigneeElements()
                readonlyElement.signeeId = signee.id
                readonlySignees.addAll(signee.elements)
                readonlySigneeElements.add(readonlyElement)
            }else{
                var readonlyElement = SigneeElements()
                readonlyElement.signeeId = signee.id
                readonlyElement.userId = it.submitter.userId
                readonlyElement.teamId =  it.submitter.groupId
                // Editable signees carry only element ids; their elements stay on the pages.
                readonlyElement.elements = signee.elements.map { it -> it.id }
                signeeElements.add(readonlyElement)
            }
        }

        // With nothing to delete, the file is updated at once. Otherwise the update runs once every
        // page's delete has succeeded.
        if (readonlySignees.isEmpty()){
            createSignatureFile(file,signeeElements,readonlySigneeElements,fileName)
        }else{
            val pages = file.pages
            // Counts the pages that hold at least one read-only element, which is one delete per
            // page. For example, elements on pages A and B and none on C give 2, and the update
            // starts only after the second delete succeeds, in whichever order they finish.
            var pendingPages = pages.count { page -> readonlySignees.any { (it as Element2).currentSignaturePage == page.id } }
            pages.forEach { page ->
                val pageElements = readonlySignees.filter {
                    (it as Element2).currentSignaturePage == page.id
                }
                // Pages with nothing to delete are skipped, so they never touch the counter.
                if (pageElements.isNotEmpty()){
                    mInteractorImpl.deleteSignatureElements2(file.objectId, page.id,pageElements,object : Callback<Void> {
                        override fun onSuccess(result: Void?) {
                            // The count lives in the enclosing function and is decremented from
                            // each callback. A failed delete leaves it above zero, so the update
                            // does not start.
                            pendingPages--
                            if (pendingPages == 0) {
                                createSignatureFile(file,signeeElements,readonlySigneeElements,fileName)
                            }
                        }
                        override fun onError3(errorCode: Int, message: String?) {
                            view?.hideProgress()
                            view?.setWarningVisible(errorCode == 3000)
                        }
                    })
                }
            }
        }
    }

    /**
     * Deletes signatureFile and then reports through callback. The first call has no interactor
     * yet, so it builds one, loads the binder and waits for onOfflineChanged; every other listener
     * method only logs.
     */
    private fun openBinderThen(binderId:String,callback: Callback<Void>){
        if (binderInteractor == null){
            binderInteractor = BinderInteractor2()
            binderInteractor?.addBinderListener(object :BinderInteractor.BinderListener{
                override fun onItemsLoaded(boardUsers: MutableList<BoardUser>?) {
                    Log.d("SelectSignersForContentPresent", "onBinderMembersUpdated")
                }

                override fun onRefresh() {
                    Log.d("SelectSignersForContentPresent", "onBinderSessionsUpdated")
                }

                override fun onConnected() {
                    Log.d("SelectSignersForContentPresent", "onBinderDeleted")
                }

                override fun onRequestFailed(errorCode: Int, message: String?) {
                    Log.d("SelectSignersForContentPresent", "onBinderLoadFailed")
                }

                override fun onCompleted2() {
                    Log.d("SelectSignersForContentPresent", "onBinderRoutingStatusUpdated")
                }

                override fun onSyncStarted() {
                    Log.d("SelectSignersForContentPresent", "onBinderUpToDate")
                }

                override fun onSyncFinished() {
                    Log.d("SelectSignersForContentPresent", "onBinderThumbnailUpdated")
                }

                override fun onOfflineChanged(offline: Boolean) {
                    // If signatureFile has already been cleared, nothing is deleted and callback
                    // is never called.
                    signatureFile?.let {
                        binderInteractor?.clearListeners()
                        binderInteractor?.deleteSignatureFile(it,callback)
                    }
                }

                override fun onItemsUpdated(boardUsers: MutableList<BoardUser>?) {
                    Log.d("SelectSignersForContentPresent", "onBinderMembersDeleted")
                }

                override fun onItemsDeleted(boardUsers: MutableList<BoardUser>?) {
                    Log.d("SelectSignersForContentPresent", "onBinderMembersCreated")
                }

                override fun onBinderOpened() {
                    Log.d("SelectSignersForContentPresent", "onBinderUpdated")
                }

                override fun onBinderClosed() {
                    Log.d("SelectSignersForContentPresent", "onBinderRSVPUpdated")
                }

                override fun onRequestWarning(errorCode: Int, message: String?) {
                    Log.d("SelectSignersForContentPresent", "onBinderLoadError")
                }

                override fun onItemChanged(binderUpdate: BinderInteractor.ItemUpdate?) {
                    Log.d("SelectSignersForContentPresent", "onUserEnterBinder")
                }

                override fun onItemProgress(boardUser: BoardUser, progress: Long) {
                    Log.d("SelectSignersForContentPresent", "onBinderMemberTyping")
                }

                override fun onStatusChanged(action: Int) {
                    Log.d("SelectSignersForContentPresent", "onBaseObjectContentEdited")
                }

                override fun onRequestCanceled(errorCode: Int, message: String?) {
                    Log.d("SelectSignersForContentPresent", "onBinderUpToDateFailed")
                }

            })
            // The delete waits until the listener above receives onOfflineChanged after this load.
            binderInteractor?.loadAccount(binderId,null)
        }else{
            // With an interactor already present, the delete runs at once without reloading.
            // Clearing listeners leaves the interactor set, so only the first call takes the
            // loading path.
            signatureFile?.let {
                binderInteractor?.deleteSignatureFile(it,callback)
            }
        }
    }

    /**
     * Writes both signee lists to the file, passing null as the second argument. On success it
     * moves on to the title.
     */
    private fun createSignatureFile(file:SignatureFile,signees:List<SigneeElements>,readonlySigneeElements:List<SigneeElements>,fileName:String){
        mInteractorImpl.updateSigneeElements(file, null,signees,readonlySigneeElements,object : Callback<Void> {
            override fun onError3(code: Int, message: String) {
                view?.hideProgress()
                view?.setWarningVisible(code == 3000)
            }

            override fun onSuccess(data: Void?) {
                saveSignatureFile(file,fileName)
            }
        })
    }

    /**
     * Goes through the user's default binder rather than dstBinderId. Any earlier interactor's
     * listeners are cleared, a new interactor loads the default binder, and BinderEventListener
     * restarts the request once the load reports onOfflineChanged.
     */
    private fun loadBinderAndOpen(originalBinderId:String,signatureFileId:String,signatures:List<Signature>,fileName:String){
        val binderInteractor = InteractorFactory.getInstance().getBinderInteractor()
        binderInteractor.fetchDefaultBinder(object : Callback<UserBinder> {
            override fun onSuccess(data: UserBinder?) {
                this@SelectSignersPresenter.binderInteractor?.clearListeners()
                this@SelectSignersPresenter.binderInteractor = BinderInteractor2()
                this@SelectSignersPresenter.binderInteractor?.addBinderListener(BinderEventListener(this@SelectSignersPresenter, originalBinderId,data, signatureFileId, signatures, fileName))
                this@SelectSignersPresenter.binderInteractor?.loadAccount(data!!.id,null)

            }

            override fun onError3(errorCode: Int, message: String) {
                if (view != null) {
                    view?.hideProgress()
                    view?.setWarningVisible(errorCode == 3000)
                }
            }
        })
    }
    /**
     * Starts a one-off listing of signature files for the given id, and ExistingFilesCallback
     * answers callback. saveSignatureFile passes the file's own objectId in as binderId.
     */
    private fun resolveUniqueFileName(binderId: String, fileName: String, callback: Callback<String>) {
        val userBinder = BinderEntity(binderId)
        val interactor = BinderFileFolderInteractor()
        interactor.initializeWithDefaults(userBinder, null, null)
        interactor.subscribeSignatureFiles(ExistingFilesCallback(fileName, callback, interactor))
    }

    /**
     * Must run before any request: it creates mInteractorImpl and registers for ActionResult
     * events, which cleanup later unregisters. The parameter is unused.
     */
    fun onStartup(view:Void?) {
        mInteractorImpl = SignatureInteractorImpl()
        EventBus.getDefault().register(this)
    }
    fun getView(): SigneeSelectView? {
        return view
    }

    override fun cleanup() {
        EventBus.getDefault().unregister(this)
        binderInteractor?.clearListeners()
    }

    override fun attachView(view: SigneeSelectView?) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }


    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        // Only this one result code is handled; every other ActionResult is ignored.
        if (event.code == 213) {
            if (view != null) {
                view?.showEmptyState()
            }
        }
    }


    /**
     * Continues a request whose target binder was local. After syncLocalBoard returns the new
     * binder id, the binder is fetched by that id (asserted non-null) and BinderQueryCallback
     * resumes the request.
     */
    class BinderIdCallback(private val dstBinderId: String,private val presenterReference:SelectSignersPresenter,private val originalBinderId:String,private val signatureFileId:String,private val signatures:List<Signature>,private val titile:String,private val binderOpened:Boolean):Callback<String> {
        override fun onSuccess(newBinderId: String?) {
            val interactor = InteractorFactory.getInstance().getBinderInteractor()
            interactor.fetchBinderById(newBinderId!!, BinderQueryCallback(dstBinderId, presenterReference, originalBinderId, newBinderId, signatureFileId, signatures, titile, binderOpened))
        }

        override fun onError3(errorCode: Int, message: String?) {
            presenterReference.view?.hideProgress()
            presenterReference.view?.setWarningVisible(errorCode == 3000)
        }

        /**
         * Posts a FeedAction naming dstBinderId and the fetched binder, then restarts the request
         * with newBinderId as its target in place of dstBinderId.
         */
        class BinderQueryCallback(private val dstBinderId: String,
                                  private val presenterReference:SelectSignersPresenter,
                                  private val originalBinderId: String,
                                  private val newBinderId: String,
                                  private val signatureFileId: String,
                                  private val signatures: List<Signature>,
                                  private val titile: String,
                                  private val binderOpened: Boolean):Callback<UserBinder> {
            override fun onSuccess(userBinder: UserBinder) {
                Log.i("c", "queryBinder: success==" + userBinder)
                EventBus.getDefault().post(FeedAction(null,dstBinderId,userBinder))
             presenterReference.sendSignatureRequest(originalBinderId, newBinderId, signatureFileId, signatures, titile,binderOpened);
            }

            override fun onError3(errorCode: Int, message: String) {
                Log.e("SelectSignersForContentPresent", "queryBinder: errorCode={}, message={}", errorCode, message)
                presenterReference.view?.hideProgress()
                presenterReference.view?.setWarningVisible(errorCode == 3000)
            }
        }

    }
    /**
     * Used both as the entry point and as the point the flow re-enters. With binderOpened set, the
     * default binder is loaded first and this method is called again with binderOpened false.
     * Otherwise a leftover copy is deleted first and a local target is synced first. Only a
     * non-local target with no leftover copy reaches copySignatureFile.
     */
    fun sendSignatureRequest(originalBinderId: String, dstBinderId: String, signatureFileId: String, signers: List<Signature>, title: String, binderOpened: Boolean) {
        if (binderOpened) {
            loadBinderAndOpen(originalBinderId, signatureFileId, signers, title);
            return
        }
        view?.showProgress()
        // A copy left by an earlier request is removed before a new one is made.
        if (signatureFile != null) {
            openBinderThen(dstBinderId,object :Callback<Void>{
                override fun onSuccess(result: Void?) {
                    // Cleared before re-entering so that the next pass takes the copy branch
                    // instead of deleting again. The error path does the same, so a failed delete
                    // does not stop the request.
                    signatureFile = null
                    sendSignatureRequest(originalBinderId, dstBinderId, signatureFileId, signers, title,binderOpened);
                }

                override fun onError3(errorCode: Int, message: String?) {
                    signatureFile = null
                    sendSignatureRequest(originalBinderId, dstBinderId, signatureFileId, signers, title,binderOpened);
                }

            })
        } else {
            val binder = BinderEntity(dstBinderId)
            // Local binders are synced first; BinderIdCallback calls back into this method with
            // the synced binder's id.
            if (binder.isLocal) {
                LocalBoardUtils.syncLocalBoard(dstBinderId,BinderIdCallback(dstBinderId,this,originalBinderId,signatureFileId,signers,title,binderOpened))
            } else {
                mInteractorImpl.copySignatureFile(originalBinderId, dstBinderId, signatureFileId, true,object : Callback<SignatureFile?> {
                    override fun onSuccess(file: SignatureFile?) {
                        // Stored before use, so the next request deletes this copy first. A null
                        // file ends the request here.
                        signatureFile = file
                        if (file != null) {
                            prepareSignees(dstBinderId, file, signers, title)
                        }
                    }

                    override fun onError3(errorCode: Int, message: String?) {
                        view?.hideProgress()
                        view?.setWarningVisible(errorCode == 3000)
                    }
                });
            }
        }
    }

    /**
     * Final link of the chain: success hides progress and hands the file to the view, and failure
     * hides progress and sets the warning.
     */
    class SignFileCallback: Callback<Void> {
        private val file: SignatureFile
        private val presenter: SelectSignersPresenter
        constructor(presenter: SelectSignersPresenter,file:SignatureFile){
            this.presenter = presenter
            this.file = file
        }
        override fun onError3(errorCode: Int, message: String?) {
            presenter.view?.hideProgress()
            presenter.view?.setWarningVisible(errorCode == 3000)
        }

        override fun onSuccess(result: Void?) {
            presenter.view?.hideProgress()
            presenter.view?.showSignatureFile(file)
        }

    }

    /**
     * Answers the name lookup started by resolveUniqueFileName and clears the interactor's state
     * after either outcome.
     */
    class ExistingFilesCallback:Callback<List<SignatureFile>>{
        private val fileName:String
        private val callback: Callback<String>
        private val fileInteractor: BinderFileFolderInteractor
        constructor(fileName:String,callback:Callback<String>,fileInteractor: BinderFileFolderInteractor){
            this.fileName = fileName
            this.callback = callback
            this.fileInteractor = fileInteractor
        }
        /**
         * If more than one existing file already has the requested name, a unique name is made
         * against all listed names. Otherwise the requested name is returned as it is.
         */
        override fun onSuccess(existingFiles: List<SignatureFile>) {
            // Example: with the listed names Lease, Lease and NDA and Lease requested, there are
            // two matches, so makeUniqueFileName is asked for a name against all three. With only
            // one Lease listed, Lease is kept.
            val fileNames = existingFiles.map { it.name }
            var sameFileNames = fileNames.filter { it == fileName }
            if (sameFileNames.size > 1){
                callback.onSuccess(BinderFileUtil.makeUniqueFileName(fileName, fileNames))
            }else{
                callback.onSuccess(fileName)
            }
            fileInteractor.clearState()
        }

        /**
         * A failed lookup is not passed on as an error: the requested name is reported as success,
         * so saving goes on with it.
         */
        override fun onError3(errorCode: Int, message: String) {
            callback.onSuccess(fileName)
            fileInteractor.clearState()
        }

    }

    /**
     * Listener installed by loadBinderAndOpen. Only onOfflineChanged acts; every other method only
     * logs.
     */
    class BinderEventListener: BinderInteractor.BinderListener {
        private val presenter: SelectSignersPresenter
        /**
         * The binder the request came from, passed through unchanged as originalBinderId.
         */
        private val binderId:String
        private val binder: UserBinder?
        private val signatureFileId: String
        private val signees: List<Signature>
        private val fileName:String

        constructor(presenter: SelectSignersPresenter,binderId:String,binder:UserBinder?,signatureFileId:String,signees:List<Signature>,fileName:String){
            this.presenter = presenter
            this.binderId = binderId
            this.binder = binder
            this.signatureFileId = signatureFileId
            this.signees = signees
            this.fileName = fileName
        }
        override fun onItemsLoaded(boardUsers: MutableList<BoardUser>?) {
            Log.d("SelectSignersForContentPresent", "onBinderMembersUpdated")
        }

        override fun onRefresh() {
            Log.d("SelectSignersForContentPresent", "onBinderSessionsUpdated")
        }

        override fun onConnected() {
            Log.d("SelectSignersForContentPresent", "onBinderDeleted")
        }

        override fun onRequestFailed(errorCode: Int, message: String?) {
            Log.d("SelectSignersForContentPresent", "onBinderLoadFailed")
        }

        override fun onCompleted2() {
            Log.d("SelectSignersForContentPresent", "onBinderRoutingStatusUpdated")
        }

        override fun onSyncStarted() {
            Log.d("SelectSignersForContentPresent", "onBinderUpToDate")
        }

        override fun onSyncFinished() {
            Log.d("SelectSignersForContentPresent", "onBinderThumbnailUpdated")
        }

        /**
         * Restarts the request with the default binder as its target and binderOpened false, so
         * the next pass does not load the default binder again.
         */
        override fun onOfflineChanged(offline: Boolean) {
            presenter.binderInteractor?.clearListeners()
            presenter.sendSignatureRequest(binderId, binder!!.id, signatureFileId, signees, fileName, false);
        }

        override fun onItemsUpdated(boardUsers: MutableList<BoardUser>?) {
            Log.d("SelectSignersForContentPresent", "onBinderMembersDeleted")
        }

        override fun onItemsDeleted(boardUsers: MutableList<BoardUser>?) {
            Log.d("SelectSignersForContentPresent", "onBinderMembersCreated")
        }

        override fun onBinderOpened() {
            Log.d("SelectSignersForContentPresent", "onBinderUpdated")
        }

        override fun onBinderClosed() {
            Log.d("SelectSignersForContentPresent", "onBinderRSVPUpdated")
        }

        override fun onRequestWarning(errorCode: Int, message: String?) {
            Log.d("SelectSignersForContentPresent", "onBinderLoadError")
        }

        override fun onItemChanged(binderUpdate: BinderInteractor.ItemUpdate?) {
            Log.d("SelectSignersForContentPresent", "onUserEnterBinder")
        }

        override fun onItemProgress(boardUser: BoardUser, progress: Long) {
            Log.d("SelectSignersForContentPresent", "onBinderMemberTyping")
        }

        override fun onStatusChanged(action: Int) {
            Log.d("SelectSignersForContentPresent", "onBaseObjectContentEdited")
        }

        override fun onRequestCanceled(errorCode: Int, message: String?) {
            Log.d("SelectSignersForContentPresent", "onBinderUpToDateFailed")
        }

    }
}
