/*
 * Creates a support request as a task in the user's default binder, uploads any chosen files, and
 * submits the request through the chat repository. createSr fetches the binder, registers a binder
 * listener and loads the account. The task text is built and the task is created inside that
 * listener's onOfflineChanged. With no files it goes straight to sendTodoRequest; otherwise
 * uploadFiles starts one upload per file and uploadCount counts them down, and the last success
 * runs createTodo, which links the uploaded documents before sendTodoRequest. attachView and
 * initialize must run before createSr, because its callbacks use mView and the interactors.
 */
package app.leavemessage

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import apimodel.ApiResponse
import chat.ChatInfo
import app.chatmodel.LiveChatRequest
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.FileImportInteractor
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.TodoInteractor
import com.belrazo.binder.model.interactor.TodoProfileInteractor
import com.belrazo.binder.model.interactor.UserBinderInteractor
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.mepsdk.util2.PhoneNumberFormatter
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.util.Log
import app.feed.CoreManager
import files.FileInfo
import app.chat.settings.ChatActionHandler
import app.chat.settings.ToggleListener
import app.binder.support.InteractorFactory

class SrCreatePresenterImpl : SrCreatePresenter, ChatActionHandler {

    /**
     * Set by attachView; every error and result path reports through it.
     */
    lateinit var mView: SrCreateView

    /**
     * These are set in initialize, which must run before createSr or cleanup.
     */
    lateinit var mUserBinderInteractor: UserBinderInteractor
    lateinit var mBinderTodoInteractor: TodoInteractor
    lateinit var mTodoProfileInteractor: TodoProfileInteractor
    lateinit var mFileFolderInteractor: BinderFileFolderInteractor
    lateinit var mBinderInteractor: BinderInteractor
    lateinit var mFileImportInteractor: FileImportInteractor

    /**
     * Uploads still outstanding; uploadFiles sets it to the file count, and each upload's success
     * or failure callback decrements it.
     */
    private var uploadCount = 0
    /**
     * Default binder from fetchUserBinder; its id is the target of the uploads and of the final
     * leaveMessage call.
     */
    private var userBinder: UserBinder? = null
    /**
     * Task created online in createSr; createTodo binds references to it and sendTodoRequest
     * submits it.
     */
    private var todo: Task? = null
    private var dueDate: Long = 0
    private val selectedFiles: MutableList<FileInfo> = mutableListOf()
    /**
     * Documents returned by successful uploads, which createTodo turns into task references.
     */
    private val uploadedResources: MutableList<Document2> = mutableListOf()
    /**
     * Main-thread handler for the one-second sequence retries; cleanup clears its pending posts.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun attachView(view: SrCreateView?) {
        // A null view throws NullPointerException through !!.
        this.mView = view!!
    }

    override fun detachView() {
    }

    override fun cleanup() {
        // Drops any pending sendTodoRequest retry so it cannot run after cleanup.
        handler.removeCallbacksAndMessages(null)
        mUserBinderInteractor.reset()
        mBinderTodoInteractor.cleanup()
        mTodoProfileInteractor.cleanup()
        mFileFolderInteractor.cleanup()
        mBinderInteractor.clearListeners()
        mFileImportInteractor.cleanup()
    }

    override fun initialize(extraData: Void?) {
        mUserBinderInteractor = InteractorFactory.getInstance().getBinderInteractor()
        mBinderTodoInteractor = InteractorFactory.getInstance().createChatInteractor()
        mTodoProfileInteractor = InteractorFactory.getInstance().createPageInteractor()
        // The returned interactor is cast to BinderFileFolderInteractor, and any other type throws
        // ClassCastException here.
        mFileFolderInteractor = InteractorFactory.getInstance().createAccountInteractor() as BinderFileFolderInteractor
        mBinderInteractor = InteractorFactory.getInstance().createMemberInteractor()
        mFileImportInteractor = InteractorFactory.getInstance().createFileInteractor()
    }

    override fun createSr(
        topic: String,
        name: String,
        email: String,
        description: String,
        mFiles: List<FileInfo>,
        dueDate: Long
    ) {
        this.dueDate = dueDate
        // Copies the entries, so later changes to the caller's list do not change the files
        // uploaded.
        this.selectedFiles.clear()
        this.selectedFiles.addAll(mFiles)
        fetchUserBinder(object : Callback<UserBinder?> {
            override fun onSuccess(binder: UserBinder?) {
                this@SrCreatePresenterImpl.userBinder = binder
                // Clears earlier listeners so that only the listener registered here stays
                // attached.
                mBinderInteractor.clearListeners()
                mBinderInteractor.addBinderListener(object : BinderInteractor.BinderListener {
                    // Builds the task body and creates the task each time this callback fires,
                    // using the form values captured by createSr.
                    override fun onOfflineChanged(b: Boolean) {
                        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
                        // With only name and email available, the text is the Client Name line,
                        // the Email line, a blank line and then the description; the User ID and
                        // Phone lines appear only when those values are non-empty.
                        val buffer = StringBuffer()
                        buffer.append("Client Name: $name")
                        buffer.append("\n")
                        if (!TextUtils.isEmpty(currentUser.uniqueId)) {
                            buffer.append("User ID: " + currentUser.uniqueId)
                            buffer.append("\n")
                        }
                        buffer.append("Email: $email")
                        buffer.append("\n")
                        // Prefers phoneNumber and falls back to displayPhoneNumber; if both are
                        // empty, the Phone line is left out.
                        var phoneNum = currentUser.phoneNumber
                        if (TextUtils.isEmpty(phoneNum)) {
                            phoneNum = currentUser.displayPhoneNumber
                        }
                        if (!TextUtils.isEmpty(phoneNum)) {
                            buffer.append("Phone: ${PhoneNumberFormatter.formatPhoneNumber(phoneNum)}")
                            buffer.append("\n")
                        }
                        // Adds a blank line so the description stands apart from the contact
                        // lines.
                        buffer.append("\n").append(description)

                        val todoBinder = BinderEntity(binder?.id)
                        // Binds the task interactor to the default binder before createTodoOnline
                        // creates the task in it.
                        mBinderTodoInteractor.init(todoBinder, null)
                        mBinderTodoInteractor.createTodoOnline(
                            topic,
                            buffer.toString(), null,
                            0,
                            0,
                            object : Callback<Task?> {
                                override fun onSuccess(task: Task?) {
                                    todo = task
                                    // mFiles and selectedFiles hold the same entries here, so this
                                    // choice decides between submitting now and uploading first.
                                    if (mFiles.isEmpty()) {
                                        sendTodoRequest(
                                            binder?.id,
                                            task,
                                            dueDate
                                        )
                                    } else {
                                        // Runs before uploadFiles, because uploadResource
                                        // subscribes to files through this same interactor.
                                        mFileFolderInteractor.initializeWithDefaults(todoBinder, null, null)
                                        // A null folder is passed for every upload started from
                                        // here.
                                        uploadFiles(null, selectedFiles)
                                    }
                                }

                                override fun onError(errorCode: Int, errorMessage: String?) {
                                    // Only error code 3000 sets the session-expired flag to true;
                                    // every other code passes false.
                                    mView.setSessionExpired(errorCode == 3000)
                                }
                            })
                    }

                    override fun onRequestFailed(errorCode: Int, errorMessage: String) {
                    }

                    override fun onRequestCanceled(errorCode: Int, errorMessage: String) {
                    }

                    override fun onSyncStarted() {
                    }

                    override fun onSyncFinished() {
                    }

                    override fun onItemsLoaded(items: List<BoardUser>) {
                    }

                    override fun onItemsUpdated(items: List<BoardUser>) {
                    }

                    override fun onItemsDeleted(items: List<BoardUser>) {
                    }

                    override fun onItemChanged(update: BinderInteractor.ItemUpdate) {
                    }

                    override fun onStatusChanged(status: Int) {
                    }

                    override fun onRequestWarning(errorCode: Int, errorMessage: String?) {
                        mView.setSessionExpired(errorCode == 3000)
                    }

                    override fun onItemProgress(boardUser: BoardUser, progress: Long) {
                    }

                    override fun onConnected() {
                    }

                    override fun onBinderOpened() {
                    }

                    override fun onBinderClosed() {
                    }

                    override fun onRefresh() {
                    }

                    override fun onCompleted2() {
                    }
                })
                // Skipped when the binder is null, in which case no account load is requested.
                binder?.let {
                    mBinderInteractor.loadAccount(it.id, null)
                }
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                mView.setSessionExpired(errorCode == 3000)
            }

        })
    }

    override fun handleAction(chatInfo: ChatInfo?, toggleListener: ToggleListener?) {
        // The size check runs before the type check, so a file that fails both shows only the
        // too-large message; the toggle listener receives false on either failure and true
        // otherwise.
        if (!AndroidUtils.isContentSizeAccepted(chatInfo)) {
            toggleListener?.onToggled(false)
            mView.showFileTooLarge()
            return
        }
        if (!AndroidUtils.isContentTypeAccepted(chatInfo)) {
            toggleListener?.onToggled(false)
            mView.showUnsupportedFileType()
            return
        }
        toggleListener?.onToggled(true)
    }

    private fun fetchUserBinder(callback: Callback<UserBinder?>) {
        // Fetches through the factory, not through the mUserBinderInteractor field.
        InteractorFactory.getInstance().getBinderInteractor().fetchDefaultBinder(callback)
    }

    private fun sendTodoRequest(boardId: String?, task: Task?, dueDate: Long) {
        // A null task sends nothing and schedules no retry.
        task?.let {
            // A task whose sequence is 0 is checked again every 1000 ms on the main thread, using
            // the same task object, until its sequence is positive or cleanup removes the posted
            // retry.
            if (it.sequence > 0) {
                CoreManager.getInstance().getChatRepository().leaveMessage(
                    boardId,
                    it.sequence,
                    dueDate,
                    object : Callback<ApiResponse> {
                        override fun onSuccess(response: ApiResponse) {
                            val boardId = response.data?.getString("board_id") ?: ""
                            val todoSeq = response.data?.getInt("todo_sequence").toString()
                            mView.showCreated(LiveChatRequest(boardId, todoSeq))
                        }

                        override fun onError(errorCode: Int, errorMsg: String?) {
                            mView.setSessionExpired(errorCode == 3000)
                        }
                    })
            } else {
                // No sequence assigned yet: check again after a second.
                handler.postDelayed({
                    sendTodoRequest(boardId, task, dueDate)
                }, 1000)
            }
        }
    }

    private fun createTodo() {
        // Binds the created task first, so createReferences attaches the uploaded documents to it.
        mTodoProfileInteractor.bindTodo(this.todo, null)
        // Passes a new ArrayList copy of the uploaded documents as EntityBase items.
        mTodoProfileInteractor.createReferences(ArrayList<EntityBase>(uploadedResources), object : Callback<Void?> {
            override fun onSuccess(aVoid: Void?) {
                sendTodoRequest(userBinder?.id, todo, dueDate)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                mView.setSessionExpired(errorCode == 3000)
            }
        })
    }


    private fun uploadFiles(folder: Folder?, fileInfos: List<FileInfo>) {
        // Collects every file's extension so a single allowed-type check covers the whole
        // selection.
        val extensions: MutableList<String> =
            ArrayList()
        for (info in fileInfos) {
            val fileExtension = info.extension
            extensions.add(fileExtension)
        }
        if (!UserCapUtil.areFileTypesAllowed(extensions)) {
            // A disallowed type stops the whole batch before uploadCount is set and before any
            // upload starts.
            mView.showError(2050, null)
            return
        }
        // A true result from checkTotalCloudUsage also stops the batch, reported through
        // showEmptyFileList.
        if (UserCapUtil.checkTotalCloudUsage(fileInfos)) {
            mView.showEmptyFileList()
            return
        }
        mFileImportInteractor.setBinder(BinderEntity(userBinder?.id))
        // This presenter acts as the checker; its handleAction runs the size and type checks.
        mFileImportInteractor.setFileAllowedChecker(this)
        // Set before any upload starts, so no callback can decrement it early. For three files it
        // counts 3, 2, 1, 0, and createTodo runs only when a success brings it to 0.
        uploadCount = fileInfos.size
        for (fileInfo in fileInfos) {
            uploadFile(folder, fileInfo, null)
        }
    }

    private fun uploadFile(folder: Folder?, fileInfo: FileInfo, callback: Callback<Document2>?) {
        val name = fileInfo.name
        // The upload starts only after a unique name is resolved from the folder's existing
        // documents.
        uploadResource(folder, name, object : Callback<String?> {
            override fun onSuccess(uniqueName: String?) {
                // uploadResource passes null when listing the folder fails; such a file returns
                // here without an upload and without changing uploadCount.
                if (TextUtils.isEmpty(uniqueName)) {
                    return
                }
                val uploadCallback: Callback<Document2> = object : Callback<Document2> {
                    override fun onSuccess(resource: Document2) {
                        uploadedResources.add(resource)
                        Log.d(
                            "SRCreatePresenter",
                            "uploadResourceFile onCompleted"
                        )
                        --uploadCount
                        // When the last outstanding upload succeeds, createTodo links every
                        // collected document and submits the request.
                        if (uploadCount <= 0) {
                            createTodo()
                        }
                        callback?.onSuccess(resource)
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        Log.e(
                            "SRCreatePresenter",
                            "onError(), errorCode={}, message={}",
                            errorCode,
                            errorMessage
                        )
                        --uploadCount
                        // If the last outstanding upload fails, only the progress indicator is
                        // hidden, and createTodo is not called from this path.
                        if (uploadCount <= 0) {
                            mView.hideProgress()
                        }
                        mView.showError(errorCode, errorMessage)
                        callback?.onError(errorCode, errorMessage)
                    }
                }
                // A content uri is preferred and a plain path is used only when there is no uri; a
                // file with neither is not uploaded and leaves uploadCount unchanged.
                if (fileInfo.uri != null) {
                    mFileImportInteractor.uploadResourceFileFromUri(
                        null,
                        folder,
                        fileInfo.uri,
                        uniqueName,
                        false,
                        null,
                        uploadCallback
                    )
                } else if (!TextUtils.isEmpty(fileInfo.path)) {
                    mFileImportInteractor.uploadResourceFile2(
                        null,
                        folder,
                        fileInfo.path,
                        uniqueName,
                        false,
                        null,
                        uploadCallback
                    )
                }
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                Log.e(
                    "SRCreatePresenter",
                    "onError(), errorCode={}, message={}",
                    errorCode,
                    errorMessage
                )
                --uploadCount
                if (uploadCount <= 0) {
                    mView.hideProgress()
                    mView.hideLoading()
                }
                mView.showError(errorCode, errorMessage)
            }
        })
    }


    private fun uploadResource(folder: Folder?, name: String?, callback: Callback<String?>) {
        mFileFolderInteractor.subscribeFiles(folder, object : Callback<List<Document2>?> {
            override fun onSuccess(documents: List<Document2>?) {
                // Builds the upload name from the given name and the folder's current document
                // list.
                val uniqueName = BinderFileUtil.makeUniqueNameAmong(name, documents)
                callback.onSuccess(uniqueName)
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                Log.e(
                    "SRCreatePresenter",
                    "subscribeSubFiles(), errorCode={}, message={}",
                    errorCode,
                    errorMessage
                )
                // A failed listing still reports success, with a null name, which uploadFile
                // treats as a skip.
                callback.onSuccess(null)
            }
        })
    }
}
