/*
 * Base presenter for adding content to a binder folder: uploads from content URIs or disk paths,
 * images, videos, location files and whiteboards. Nearly every add first lists the target folder
 * through subscribeSubFiles to get a unique name, then passes that name to fileImportInteractor,
 * so each result arrives in nested asynchronous callbacks. The interactors are lateinit and are
 * built only by attachBinder, which reads the binder field, so binder must be set and attachBinder
 * called before any other method. Batch uploads share pendingUploadCount: it is set to the batch
 * size, reduced as each item finishes, and view.onCancel fires once it reaches zero or below. When
 * customContentProvider supplies an observer, URI and path batches go to it instead of being
 * uploaded here.
 */
package com.belrazo.mepsdk.addfile

import android.net.Uri
import android.text.TextUtils
import app.ApplicationDelegate
import app.binder.BinderPresenterImpl
import app.binder.controller.ChatController
import app.binder.support.InteractorFactory
import app.chat.settings.ActionDispatcher
import app.chat.settings.ChatActionHandler
import app.contact.vcard.AsyncMessageTask
import app.feature.FeatureConfigHolder
import app.feed.model.ActionResult
import app.feed.model.FeedAction
import app.ui.BasePresenter
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.Element2
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor5
import com.belrazo.binder.model.interactor.FileImportInteractor
import com.belrazo.binder.model.interactor.FileImportInteractorImpl
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.mepsdk.util2.FileUtils
import com.belrazo.mepsdk.util2.PostActivityUtil
import com.belrazo.mepsdk.util2.TempBoardHelper
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.util.FileUtilsCompat
import com.belrazo.util.Log
import app.util.FileUriUtils
import app.util.LocalBoardUtils
import chat.ChatInfo
import chatmodel.StateInfo
import files.FileInfo
import util.FileNames
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.UUID

/**
 * Subclasses supply the view type and must assign binder, userBinder and, optionally,
 * customContentProvider; the upload and naming flow is shared here.
 */
abstract class AddFilePresenter<T : CallNowListener> : BasePresenter<T, UserBinder>() {
    /**
     * Read by attachBinder and by the hand-offs to customContentProvider, so it must be assigned
     * before either of them runs.
     */
    protected lateinit var binder: BinderEntity
    protected lateinit var userBinder: UserBinder
    protected lateinit var binderFileFolderInteractor: BinderContentInteractor2
    protected lateinit var fileImportInteractor: FileImportInteractor
    /**
     * When this is set and has a stateObserver or refreshListener, batch uploads and
     * custom-content finishing go to it instead of to fileImportInteractor.
     */
    @JvmField
    protected var customContentProvider: ChatController? = null
    /**
     * Outstanding items in the current batch; each upload, failure or missing file lowers it by
     * one, and every drop to zero or below calls view.onCancel.
     */
    @JvmField
    var pendingUploadCount = 0

    /**
     * Builds both interactors against the binder field, so an unset binder throws
     * UninitializedPropertyAccessException here. Every later call that uses an interactor depends
     * on this having run first.
     */
    open fun attachBinder(binder: UserBinder?) {
        fileImportInteractor = FileImportInteractorImpl()
        fileImportInteractor.setBinder(this.binder)
        binderFileFolderInteractor = BinderFileFolderInteractor()
        binderFileFolderInteractor.initializeWithDefaults(this.binder, null, null)
    }

    /**
     * Goes straight to fileImportInteractor, so it only works after attachBinder.
     */
    fun setChatActionHandler(actionHandler: ChatActionHandler?) {
        fileImportInteractor.setFileAllowedChecker(actionHandler)
    }

    /**
     * A local binder is first synced to the server. The returned binder id is then fetched, and
     * the resulting UserBinder is posted on EventBus as a CREATE_WHITEBOARD FeedAction that
     * carries the folder and name; width and height are passed only on the non-local path to
     * TempBoardHelper. Errors at either step are only logged.
     */
    fun createWhiteboard(parentFolder: Folder?, width: Int, height: Int, fileName: String?) {
        if (userBinder.isLocal) {
            LocalBoardUtils.syncLocalBoard(userBinder.boardId,
                    object : Callback<String?> {
                        override fun onSuccess(s: String?) {
                            Log.i("AddFilePresenter", "syncLocalBoard: response={}", s)
                            val interactor = InteractorFactory.getInstance().getBinderInteractor()

                            interactor.fetchBinderById(s!!, object : Callback<UserBinder> {
                                override fun onError3(errorCode: Int, errorMessage: String) {
                                    Log.e("AddFilePresenter", "queryBinder: errorCode={}, message={}", errorCode, errorMessage)
                                }

                                override fun onSuccess(data: UserBinder) {
                                    Log.i("AddFilePresenter", "queryBinder: success==$data")
                                    val event = FeedAction(
                                            FeedAction.ActionType.CREATE_WHITEBOARD, userBinder.boardId, data)
                                    event.entity = parentFolder
                                    event.description = fileName
                                    EventBus.getDefault().post(event)
                                }
                            })
                        }

                        override fun onError3(errorCode: Int, errorMessage: String) {
                            Log.e("AddFilePresenter", "syncLocalBoard: errorCode={}, message={}", errorCode, errorMessage)
                        }
                    })
        } else {
            TempBoardHelper.createTempBoard(parentFolder, width, height, fileName)
        }
    }

    /**
     * Three asynchronous steps run in order. The page's elements are read as SVG tags, a unique
     * name is chosen in folder, and a whiteboard document is created. Each collected tag is then
     * added to the new document's first page. If the element listing fails, svgs stays empty and
     * the whiteboard is created blank; if page is null, no elements are copied.
     */
    fun createWhiteboardFile(folder: Folder?, width: Int, height: Int, fileName: String, page: Page?) {
        subscribeElements(page) { elements ->
            val svgs: MutableList<String> = ArrayList()
            // subscribeElements passes null on error, so a null list leaves svgs empty instead of
            // failing.
            if (elements != null) {
                for (element in elements) {
                    val svgTag = element.svgTag
                    svgs.add(svgTag)
                }
            }
            subscribeSubFiles(folder, fileName, object : Callback<String?> {
                override fun onSuccess(s: String?) {
                    // A failed listing is reported through onError3 below, so s here comes from a
                    // completed listing.
                    fileImportInteractor.createWhiteboardFile2(folder, width, height, s, false, null, object : Callback<Document2> {
                        override fun onSuccess(response: Document2) {
                            // Elements are copied only when a source page was given; otherwise the
                            // new whiteboard keeps its default content.
                            if (page != null) {
                                val interactor: BinderInteractor5 = PageProfileInteractorImpl()
                                interactor.registerListener(response.getFirstPage(), null)

                                for (svg in svgs) {
                                    interactor.createElement(svg, 0, null, true);
                                }
                            }

                        }

                        override fun onError3(errorCode: Int, errorMessage: String) {
                            Log.e("AddFilePresenter", "createWhiteboardFile, errorCode={}, message={}", errorCode, errorMessage)
                        }
                    })
                }

                override fun onError3(errorCode: Int, errorMessage: String) {
                    Log.e("AddFilePresenter", "createWhiteboardFile, errorCode={}, message={}", errorCode, errorMessage)
                }
            })
        }
    }

    /**
     * The listing may complete after this returns, so its list, or null on an error, is handed to
     * onListed once it arrives.
     */
    private fun subscribeElements(page: Page?, onListed: (List<Element2>?) -> Unit) {
        // A new interactor is used for each call and is registered on the page before subscribing,
        // so that the listing reads that page.
        val pageProfileInteractor: BinderInteractor5 = PageProfileInteractorImpl()
        pageProfileInteractor.registerListener(page, null)
        pageProfileInteractor.subscribeElements(object : Callback<List<Element2>> {
            override fun onSuccess(response: List<Element2>) {
                onListed(response)
            }

            override fun onError3(errorCode: Int, errorMessage: String) {
                Log.e("AddFilePresenter", "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage)
                onListed(null)
            }
        })
    }

    /**
     * Clears the folder interactor's state and releases the import interactor; both must have been
     * built by attachBinder, or the lateinit access throws.
     */
    override fun cleanup() {
        super.cleanup()
        binderFileFolderInteractor.clearState()
        fileImportInteractor.release()
    }

    /**
     * If listing the folder fails, the error is passed on through the callback's onError3, so
     * callers can report it and account for the item.
     */
    private fun subscribeSubFiles(folder: Folder?, containerName: String, callback: Callback<String?>) {
        // On success the listed documents decide the name: makeUniqueNameAmong picks a name based
        // on containerName that does not clash with list.
        binderFileFolderInteractor.subscribeFiles(folder, object : Callback<List<Document2>?> {
            override fun onSuccess(list: List<Document2>?) {
                val fileName = BinderFileUtil.makeUniqueNameAmong(containerName, list)
                callback.onSuccess(fileName)
            }

            override fun onError3(errorCode: Int, errorMessage: String) {
                Log.e("AddFilePresenter", "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage)
                callback.onError3(errorCode, errorMessage)
            }
        })
    }


    /**
     * A file that fails FileUtils.isReady is reported only through callback, as code 404.
     * Otherwise the folder is listed for a unique name, and the file is uploaded from its content
     * URI if present, or else from its path.
     */
    private fun uploadFile(folder: Folder?, file: FileInfo, callback: Callback<Document2?>?) {
        Log.d("AddFilePresenter", "uploadFile(), file={}", file)
        if (!FileUtils.isReady(file)) {
            Log.w("AddFilePresenter", "uploadFile: invalid path")
            callback?.onError3(404, "invalid file")
            return
        }

        subscribeSubFiles(folder, file.name, object : Callback<String?> {
            override fun onSuccess(fileName: String?) {
                // An empty name ends the attempt here, with no upload and no callback.
                if (TextUtils.isEmpty(fileName)) {
                    return
                }

                // The URI wins over the path. If the URI is null and the path is empty, nothing is
                // uploaded and no callback runs.
                if (file.uri != null) {
                    fileImportInteractor.uploadResourceFileFromUri(null, folder, file.uri, fileName, false, null, object : Callback<Document2> {
                        override fun onSuccess(response: Document2) {
                            Log.d("AddFilePresenter", "uploadMXFile onCompleted")
                            // For example, a batch of 3 starts at 3; after two successes and one
                            // failure the count reaches 0 and onCancel runs on that last
                            // completion.
                            pendingUploadCount--
                            if (pendingUploadCount <= 0) {
                                view?.onCancel()
                            }
                            callback?.onSuccess(response)
                        }

                        override fun onError3(i: Int, s: String) {
                            Log.e("AddFilePresenter", "uploadMXFile() onError, errorCode={}, message={}", i, s)
                            pendingUploadCount--
                            if (pendingUploadCount <= 0) {
                                view?.onCancel()
                            }
                            view?.onFailed(i, s)
                            callback?.onError3(i, s)
                        }
                    })
                } else if (!TextUtils.isEmpty(file.path)) {
                    fileImportInteractor.uploadResourceFile2(null, folder, file.path, fileName, false, null, object : Callback<Document2> {
                        override fun onSuccess(response: Document2) {
                            Log.d("AddFilePresenter", "uploadMXFile onCompleted")
                            pendingUploadCount--
                            if (pendingUploadCount <= 0) {
                                view?.onCancel()
                            }
                            callback?.onSuccess(response)
                        }

                        override fun onError3(i: Int, s: String) {
                            Log.e("AddFilePresenter", "uploadMXFile() onError, errorCode={}, message={}", i, s)
                            pendingUploadCount--
                            if (pendingUploadCount <= 0) {
                                view?.onCancel()
                            }
                            view?.onFailed(i, s)
                            callback?.onError3(i, s)
                        }
                    })
                }
            }

            // A failed folder listing still counts as a finished item, so the batch can reach
            // zero. It is reported to the view but not to callback.
            override fun onError3(i: Int, s: String) {
                Log.e("AddFilePresenter", "findNextFileName() onError, errorCode={}, message={}", i, s)
                pendingUploadCount--
                if (pendingUploadCount <= 0) {
                    view?.onCancel()
                }
                view?.onFailed(i, s)
            }
        })
    }

    /**
     * A null list is logged and ignored, and an empty list does nothing. Each image is added
     * independently, so one rejected image does not stop the others.
     */
    fun createImageFiles(images: List<AsyncMessageTask.ImageInfo?>?, parentFolder: Folder?) {
        Log.d("AddFilePresenter", "createImageFiles()")
        if (images == null) {
            Log.e("AddFilePresenter", "Oops! createImageWithGroup(), model is null")
            return
        }
        if (images.isNotEmpty()) {
            for (imageInfo in images) {
                createImageFile(imageInfo, parentFolder)
            }
        }
    }


    /**
     * Images do not use pendingUploadCount. A disallowed type is reported as 2050. A file over the
     * size cap returns without calling the view from this method.
     */
    fun createImageFile(imageInfo: AsyncMessageTask.ImageInfo?, parentFolder: Folder?) {
        Log.d("AddFilePresenter", "createImageFile(), path={}", imageInfo!!.path)
        if (!UserCapUtil.isFileTypeAllowed(imageInfo.fileType)) {
            Log.w("AddFilePresenter", "createImageFile(), files type no allowed: {}", imageInfo.fileType)
            view?.onFailed(2050, null)
            return
        }

        if (UserCapUtil.isFileSizeExceeded(imageInfo.path)) {
            return
        }

        // The display name comes from the image path alone, since no explicit name is passed.
        val fileName = BinderPresenterImpl.getDisplayName(imageInfo.path, null)
        subscribeSubFiles(parentFolder, fileName, object : Callback<String?> {
            override fun onSuccess(s: String?) {
                if (TextUtils.isEmpty(s)) {
                    return
                }

                // isGif is set only for a GIF MIME type, and only then is the MIME type passed to
                // createImageFile2; all other images get null there.
                if (!TextUtils.isEmpty(imageInfo.mimeType) && AndroidUtils.isGifMime(imageInfo.mimeType)) {
                    imageInfo.isGif = true
                }
                fileImportInteractor.createImageFile2(null, parentFolder, imageInfo.path, s,
                        imageInfo.longValue1, imageInfo.longValue2, imageInfo.tag,
                        if (imageInfo.isGif) imageInfo.mimeType else null,
                        false, null, object : Callback<Document2?> {
                    override fun onSuccess(response: Document2?) {
                        Log.d("AddFilePresenter", "createImageFile() onCompleted")
                    }

                    override fun onError3(i: Int, s: String) {
                        Log.e("AddFilePresenter", "createImageFile() onError, errorCode={}, message={}", i, s)
                        view?.onFailed(i, s)
                    }
                })
            }

            override fun onError3(i: Int, s: String) {
                Log.e("AddFilePresenter", "findNextFileName() onError, errorCode={}, message={}", i, s)
                view.onFailed(i, s)
            }
        })
    }


    /**
     * containerName seeds the unique name. Unlike the other creators, this one does not check the
     * returned name for emptiness, and failures at either step are only logged, not shown on the
     * view.
     */
    open fun createLocationFile(imageInfo: AsyncMessageTask.ImageInfo, parentFolder: Folder?, containerName: String?) {
        subscribeSubFiles(parentFolder, containerName!!, object : Callback<String?> {
            override fun onSuccess(s: String?) {
                fileImportInteractor.createLocationFile2(null, parentFolder, imageInfo.path, s,
                        imageInfo.longValue1, imageInfo.longValue2, imageInfo.tag, imageInfo.extras,
                        false, null, object : Callback<Document2> {
                    override fun onSuccess(response: Document2) {
                        Log.d("AddFilePresenter", "createLocationFile onCompleted(),getName {}", response.name)
                    }

                    override fun onError3(errorCode: Int, errorMessage: String) {
                        Log.e("AddFilePresenter", "createLocationFile onError(), errorCode={}, message={}", errorCode, errorMessage)
                    }
                })
            }

            override fun onError3(errorCode: Int, errorMessage: String) {
                Log.e("AddFilePresenter", "createLocationFile onError(), errorCode={}, message={}", errorCode, errorMessage)
            }
        })
    }


    /**
     * Only videos with a URI get past the first check. A disallowed type is reported as 2050, and
     * a size over checkUploadSizeLimit stops silently. Crossing sumExceedsLimit only triggers
     * onMeetingReady, and the upload still goes ahead.
     */
    fun createVideoFile(videoInfo: AsyncMessageTask.VideoInfo?, parentFolder: Folder?, enableDelete: Boolean = false) {
        if (videoInfo?.uri == null) {
            Log.e("AddFilePresenter", "createVideo(), info is null")
            return
        }
        if (!UserCapUtil.isFileTypeAllowed(videoInfo.fileType)) {
            Log.w("AddFilePresenter", "createVideoFile(), files type no allowed: {}", videoInfo.fileType)
            view?.onFailed(2050, null)
            return
        }

        if (UserCapUtil.checkUploadSizeLimit(videoInfo.size)) {
            Log.w("AddFilePresenter", "createVideoFile: exceed max file size!")
            return
        }
        if (FileUtils.sumExceedsLimit(longArrayOf(videoInfo.size))) {
            view?.onMeetingReady()
        }

        subscribeSubFiles(parentFolder, videoInfo.name, object : Callback<String?> {
            override fun onSuccess(s: String?) {
                if (TextUtils.isEmpty(s)) {
                    return
                }

                // Both outcomes close the view with onCancel. With enableDelete, the local copy
                // named videoInfo.name under the binder data path is removed whether the upload
                // succeeded or failed.
                val callback: Callback<Document2?> = object : Callback<Document2?> {
                    override fun onSuccess(document2: Document2?) {
                        view?.onCancel()
                        if (enableDelete) {
                            deleteTempFile()
                        }
                    }

                    override fun onError3(i: Int, s: String) {
                        Log.e("AddFilePresenter", "createVideoFile(), errorCode={}, message={}", i, s)
                        view?.onCancel()
                        view.onFailed(i, s)
                        if (enableDelete) {
                            deleteTempFile()
                        }
                    }

                    // A delete failure is printed and swallowed, so it never changes the result
                    // reported to the view.
                    fun deleteTempFile() {
                        val tempFile = File(ApplicationDelegate.getBinderDataPath(), videoInfo.name)
                        try {
                            FileUtilsCompat.forceDelete(tempFile)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
                if (videoInfo.uri != null) {
                    fileImportInteractor.uploadResourceFileFromUri(null, parentFolder, videoInfo.uri, s, false, null, callback)
                } else if (!TextUtils.isEmpty(videoInfo.path)) {
                    fileImportInteractor.uploadResourceFile2(null, parentFolder, videoInfo.path, s, false, null, callback)
                }
            }

            override fun onError3(i: Int, s: String) {
                Log.e("AddFilePresenter", "createVideoFile(), errorCode={}, message={}", i, s)
                view?.onCancel()
                view.onFailed(i, s)
            }
        })
    }

    /**
     * With a state observer present, the URIs are not uploaded here. The observer gets
     * binder.totalSize as the feed id, together with the URI list.
     */
    open fun uploadSelectedUris(uris: List<Uri?>?, parentFolder: Folder?) {
        if (customContentProvider?.stateObserver != null) {
            // The binder and folder are registered before onChanged, so the observer can read the
            // target folder.
            FeatureConfigHolder.setEntityPair(binder, parentFolder)
            val feedId = binder.totalSize
            customContentProvider?.stateObserver?.onChanged(StateInfo(feedId, null, uris))
        } else {
            uploadFilesFromUri(parentFolder, uris)
        }
    }

    /**
     * This returns false, with no upload started, when the type check or the cloud usage check
     * rejects the batch. Returning true means every file was handed to uploadFile.
     */
    private fun uploadFilesFromUri(parentFolder: Folder?, uris: List<Uri?>?): Boolean {
        // allFiles stays null for a null uris list, so no file is counted or uploaded, and
        // allFileTypes stays empty.
        val allFiles: MutableList<FileInfo>? = if (uris != null) ArrayList(uris.size) else null
        val allFileTypes: MutableList<String?> = ArrayList()
        if (uris != null) {
            for (uri in uris) {
                val file = FileInfo.create(ApplicationDelegate.getContext(), uri)
                // An empty display name is replaced by a random UUID string, so that
                // subscribeSubFiles and the upload always get a name.
                if (TextUtils.isEmpty(file.name)) {
                    file.name = UUID.randomUUID().toString()
                }
                // Files with no extension are left out of the type check, but they are still
                // uploaded.
                if (file.extension != null) {
                    allFileTypes.add(file.extension)
                }
                allFiles?.add(file)
            }
        }
        // check file type validity
        if (!UserCapUtil.areFileTypesAllowed(allFileTypes)) {
            Log.w("AddFilePresenter", "uploadFilesFromUri(), files type no allowed: {}", allFileTypes)
            view?.onFailed(2050, null)
            return false
        }

        // A true result from checkTotalCloudUsage means the batch is over the cloud quota, so
        // nothing starts.
        if (UserCapUtil.checkTotalCloudUsage(allFiles)) {
            return false
        }

        // Exceeding this limit only shows a notice via onMeetingReady; the batch still uploads.
        if (FileUtils.totalExceedsLimit(allFiles)) {
            view?.onMeetingReady()
        }

        if (allFiles != null) {
            // The count is set to the full batch before any upload starts, so early completions
            // cannot reach zero and close the view while the rest are still queued.
            pendingUploadCount = allFiles.size
        }
        if (allFiles != null) {
            for (file in allFiles) {
                uploadFile(parentFolder, file, null)
            }
        }
        return true
    }

    /**
     * Upload some files on disk given their paths. Show notice if exceeding capacity or restricted formats.
     *
     * @param parentFolder The target folder for all imported files
     * @param allFilePaths File paths
     * @return Whether any file will be uploaded
     */
    private fun uploadFiles(parentFolder: Folder?, allFilePaths: List<String>): Boolean {
        // The type of each path comes from its file name's extension; each path adds one entry,
        // even if that extension is empty.
        val allFileTypes: MutableList<String> = ArrayList()
        for (filePath in allFilePaths) {
            val fileName = FileUriUtils.getFileNameFromPath(filePath)
            val fileType = FileNames.getExtension(fileName)
            allFileTypes.add(fileType)
        }

        // check file type validity
        val ok = UserCapUtil.areFileTypesAllowed(allFileTypes)
        if (!ok) {
            Log.w("AddFilePresenter", "uploadFiles(), files type no allowed: {}", allFileTypes)
            view?.onFailed(2050, null)
            return false
        }

        // A true result stops the whole batch before any upload starts.
        if (UserCapUtil.checkFilesExceedLimit(allFilePaths)) {
            return false
        }

        if (FileUtils.totalSizeExceedsLimit(allFilePaths)) {
            view?.onMeetingReady()
        }

        // This must be set before the loop. uploadFileAtPath lowers it at once for missing files:
        // with 2 paths and the first missing, it drops from 2 to 1 without closing the view, and
        // the second upload's completion brings it to 0.
        pendingUploadCount = allFilePaths.size
        for (fullPath in allFilePaths) {
            uploadFileAtPath(parentFolder, fullPath)
        }
        return true
    }

    /**
     * A path with no file behind it counts as a finished item, so the batch can still close.
     */
    private fun uploadFileAtPath(parentFolder: Folder?, fullPath: String) {
        val file = File(fullPath)
        if (!file.exists()) {
            pendingUploadCount--
            if (pendingUploadCount <= 0) {
                view?.onCancel()
            }
            return
        }
        uploadFileWithName(parentFolder, fullPath, file.name)
    }

    /**
     * Open so that subclasses can change how a single path is uploaded; the default uploads it
     * with no chat content and no callback.
     */
    open fun uploadFileWithName(parentFolder: Folder?, path: String?, fileName: String?) {
        uploadResourceFile(parentFolder, path, fileName, null, null)
    }

    /**
     * This is not part of a counted batch. It still lowers pendingUploadCount on completion, so
     * from 0 the count becomes -1, which is at most zero and calls onCancel. On success the
     * document is logged as a scanned PDF; failures are already reported to the view by
     * uploadResourceFile.
     */
    fun uploadScannedFile(parentFolder: Folder?, path: String?, fileName: String?) {
        uploadResourceFile(parentFolder, path, fileName, null, object : Callback<Document2?> {
            override fun onSuccess(response: Document2?) {
                PostActivityUtil.logFileScanned(response, "PDF")
            }

            override fun onError3(errorCode: Int, errorMessage: String) {
            }
        })
    }

    /**
     * The display name comes from path and the optional fileName, and is then made unique in
     * parentFolder. content is passed on to uploadResourceFile2 unchanged.
     */
    private fun uploadResourceFile(parentFolder: Folder?, path: String?, fileName: String?, content: ChatInfo?, callback: Callback<Document2?>?) {
        Log.d("AddFilePresenter", "uploadResourceFile: content={}", content)
        val displayName = BinderPresenterImpl.getDisplayName(path, fileName)
        subscribeSubFiles(parentFolder, displayName, object : Callback<String?> {
            override fun onSuccess(s: String?) {
                // An empty unique name stops here, with no upload, no count change and no
                // callback.
                if (TextUtils.isEmpty(s)) {
                    return
                }

                fileImportInteractor.uploadResourceFile2(null, parentFolder, path, s, false, content, object : Callback<Document2> {
                    override fun onSuccess(response: Document2) {
                        Log.d("AddFilePresenter", "uploadResourceFile onCompleted")
                        pendingUploadCount--

                        if (pendingUploadCount <= 0) {
                            view?.onCancel()
                        }
                        callback?.onSuccess(response)
                    }

                    override fun onError3(i: Int, s: String) {
                        Log.e("AddFilePresenter", "onError(), errorCode={}, message={}", i, s)
                        pendingUploadCount--

                        if (pendingUploadCount <= 0) {
                            view?.onCancel()
                        }
                        view?.onFailed(i, s)
                        callback?.onError3(i, s)
                    }
                })
            }

            // A failed name lookup counts as a finished item and is shown on the view, but
            // callback is not told.
            override fun onError3(i: Int, s: String) {
                Log.e("AddFilePresenter", "onError(), errorCode={}, message={}", i, s)
                pendingUploadCount--

                if (pendingUploadCount <= 0) {
                    view?.onCancel()
                }
                view?.onFailed(i, s)
            }
        })
    }

    /**
     * Requires attachBinder to have run; the listener is set as the import interactor's
     * destination, with null as the first argument.
     */
    fun setCustomChatContentListener(customContentActionListener: ActionDispatcher?) {
        Log.d("Geotagging", "setCustomChatContentListener: ")
        fileImportInteractor.setDestination(null, customContentActionListener)
    }

    /**
     * Returns true only when a refreshListener exists. In that case the binder and folder are
     * registered first, and the listener is then called with null arguments. Otherwise nothing
     * happens and false is returned.
     */
    fun finishCustomContent(parentFolder: Folder?): Boolean {
        if (customContentProvider?.refreshListener != null) {
            FeatureConfigHolder.setEntityPair(binder, parentFolder)
            customContentProvider?.refreshListener?.onResult(null, null)
            return true
        }
        return false
    }

    /**
     * The event must carry a Folder as payload and a list of path strings as tag; any other
     * payload type throws ClassCastException here. As with URIs, a state observer takes the paths,
     * with binder.totalSize as the feed id; otherwise they are uploaded as a counted batch.
     */
    fun onEvent123(ae: ActionResult) {
        val parentFolder = ae.payload as Folder
        val filePaths = ae.tag as List<String>
        if (customContentProvider?.stateObserver != null) {
            FeatureConfigHolder.setEntityPair(binder, parentFolder)
            val feedId = binder.totalSize
            customContentProvider?.stateObserver?.onChanged(StateInfo(feedId, filePaths))
        } else {
            uploadFiles(parentFolder, filePaths)
        }
    }

    companion object
}
