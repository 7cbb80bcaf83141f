/*
 * Keeps an insertion-ordered cache of a binder's file documents and turns server replies into
 * callbacks. subscribeFiles2 first releases any earlier request through getItems and empties the
 * cache. It then registers a failure callback under a fresh random request id and sends a
 * subscribing list request for the "files" property. Depending on which callback fires, the reply
 * goes to handleFilesResponse, which seeds the cache from a list of ids and hands the whole cache
 * to the caller, or to handleFilesUpdate, which applies per-file ADD, UPDATE and DELETE operations
 * and batches them into listener events. Subclasses can narrow what listeners see by overriding
 * acceptEntity.
 */
package app.feed

import android.text.TextUtils
import apimodel.ApiRequest
import apimodel.ApiResponse
import apimodel.ApiResponse.ResponseStatus
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import rpc.BinderService
import java.util.UUID

private const val TAG = "FolderModel"

/**
 * The binder supplies the object id stamped on every document created here; the listener may be
 * null, in which case changes are still applied to the cache but no events are sent.
 */
open class FolderModel(binder: BinderEntity, listener: BinderContentInteractor2.BinderListener?) {

    protected val binder: BinderEntity
    private val listener: BinderContentInteractor2.BinderListener?

    private val files: MutableMap<String, Document2> = LinkedHashMap()

    /**
     * Id of the current subscription request; getItems passes it to setSessionToken and resets it
     * to null, and clearCache returns it.
     */
    protected var requestId: String? = null

    init {
        this.binder = binder
        this.listener = listener
    }

    /**
     * Applies one pushed change set in order. Each of the three result lists is created lazily on
     * the first item of its kind, so a list stays null when no item had that operation and its
     * listener call is skipped. A null response only logs a warning, and a non-SUCCESS status is
     * ignored without any callback.
     */
    private fun handleFilesUpdate(response: ApiResponse?) {
        if (response == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!")
            return
        }
        Log.d(TAG, "handleFilesUpdate(),  response = {}", response)
        if (response.status == ResponseStatus.SUCCESS) {
            var addedFiles: MutableList<Document2>? = null
            var updatedFiles: MutableList<Document2>? = null
            var deletedFiles: MutableList<Document2>? = null
            val data = response.data
            if (data != null) {
                val dataFiles = data.getList("files")
                if (dataFiles != null) {
                    for (item in dataFiles) {
                        val fileId = item.getString("id")
                        val operation = item.getString("operation")
                        if ("ADD" == operation) {
                            // An ADD reuses the cached entry when present; otherwise a document is
                            // built and stored in `files`.
                            var file = files[fileId]
                            if (file == null) {
                                file = Document2().apply {
                                    setId(fileId)
                                    objectId = binder.objectId
                                }
                                files[fileId] = file
                            }
                            // The list is created even when acceptEntity rejects the file, so a
                            // filtered-out ADD leaves an empty list, which the isNotEmpty check at
                            // the end keeps from being sent.
                            if (addedFiles == null) {
                                addedFiles = mutableListOf<Document2>()
                            }
                            if (acceptEntity(file)) {
                                addedFiles.add(file)
                            }
                        } else if ("UPDATE" == operation) {
                            // An UPDATE for an id that is not cached is skipped entirely; unknown
                            // files are never created on UPDATE.
                            val file = files[fileId] ?: continue
                            if (updatedFiles == null) {
                                updatedFiles = mutableListOf<Document2>()
                            }
                            // The file joins updatedFiles before its event is applied, but
                            // listeners are called only after the loop and get the same object, so
                            // they see the new status and progress.
                            if (acceptEntity(file)) {
                                updatedFiles.add(file)
                            }
                            // Without an event object only the notification happens and the file's
                            // fields stay unchanged.
                            val event = item.getObject("event") ?: continue
                            val name = event.getString("name")
                            // A FILE_UPLOAD event maps the upload_status string to a fixed numeric
                            // status, and any other upload_status value leaves the file untouched.
                            // For example, UPLOADING with progress 42.5 sets status 10 and
                            // progress 42.5f, while DONE sets status 30 and forces progress to
                            // 100f.
                            if ("FILE_UPLOAD" == name) {
                                val uploadStatus = event.getString("upload_status")
                                if ("UPLOADING" == uploadStatus) {
                                    val progress = event.getDouble("progress")
                                    file.setStatus(10)
                                    file.progress = progress.toFloat()
                                } else if ("DONE" == uploadStatus) {
                                    file.setStatus(30)
                                    file.progress = 100f
                                } else if ("ERROR" == uploadStatus) {
                                    file.setStatus(40)
                                } else if ("CONVERT_INVALID_PASSWORD" == uploadStatus) {
                                    file.setStatus(80)
                                }
                            } else if ("FILE_CONVERT_STATUS_CHANGED" == name) {
                                // A conversion event copies the server's integer status straight
                                // onto the file, with no mapping.
                                val convertStatus = event.getInt("file_convert_status")
                                file.setStatus(convertStatus)
                            }
                        } else if ("DELETE" == operation) {
                            // DELETE drops the entry from the cache first; it is reported only if
                            // it was cached and also passes acceptEntity.
                            val file = files.remove(fileId)
                            if (file != null) {
                                if (deletedFiles == null) {
                                    deletedFiles = mutableListOf<Document2>()
                                }
                                if (acceptEntity(file)) {
                                    deletedFiles.add(file)
                                }
                            }
                        } else if ("PAGE_CREATE" == operation) {
                        } else if ("PAGE_UPDATE" == operation) {
                        } else if ("PAGE_DELETE" == operation) {
                        }
                    }
                }
                // The file and page order flags are checked after the loop, so their callbacks
                // reach the listener before the batched file callbacks.
                val fileOrderUpdate = data.getBoolean("file_order_update")
                if (fileOrderUpdate) {
                    listener?.onFileOrderUpdated(null)
                }
                val pageOrderUpdate = data.getBoolean("page_order_update")
                if (pageOrderUpdate) {
                    listener?.onPageOrderUpdated()
                }
            }
            // Batched callbacks run in the fixed order added, updated, removed, each at most once
            // per response.
            if (addedFiles != null && addedFiles.isNotEmpty()) {
                listener?.onFilesAdded(addedFiles)
            }
            if (updatedFiles != null && updatedFiles.isNotEmpty()) {
                listener?.onFilesUpdated(updatedFiles)
            }
            if (deletedFiles != null && deletedFiles.isNotEmpty()) {
                listener?.onFilesRemoved(deletedFiles)
            }
        }
    }

    /**
     * Filter hook applied to every notification list built in handleFilesUpdate; the default
     * accepts everything. handleFilesResponse does not call it, so the list returned to
     * subscribeFiles2 callers is unfiltered.
     */
    open fun acceptEntity(entity: EntityBase): Boolean {
        return true
    }

    /**
     * Creates a document only for ids not yet cached, so repeated ids and existing entries are
     * kept as they are. On success the callback gets every cached document in insertion order,
     * including any added by earlier updates. A missing id array yields an empty list, and a
     * failure status is passed on as code and message.
     */
    private fun handleFilesResponse(
        response: ApiResponse?,
        callback: Callback<List<EntityBase>>?
    ) {
        if (response == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!")
            return
        }
        if (response.status == ResponseStatus.SUCCESS) {
            val fileIds = response.getStringArray("data")
            if (fileIds != null) {
                for (fileId in fileIds) {
                    if (files[fileId] == null) {
                        val doc = Document2()
                        doc.setId(fileId)
                        doc.objectId = binder.objectId
                        files[fileId] = doc
                    }
                }
                callback?.onSuccess(files.values.toList())
            } else {
                callback?.onSuccess(emptyList())
            }
        } else {
            callback?.onError3(response.code, response.message)
        }
    }

    /**
     * Releases the request through getItems and then empties the cache; a second call only clears
     * the already empty cache, because getItems skips a null or empty requestId.
     */
    open fun unsubscribe() {
        getItems()
        files.clear()
    }

    /**
     * Returns the binder passed to the constructor; the files cache is not involved.
     */
    fun loadCachedItems(): BinderEntity {
        return binder
    }

    /**
     * Returns the current request id, or null when none is active; nothing is cleared.
     */
    protected fun clearCache(): String? {
        return requestId
    }

    /**
     * Order matters here. The previous request id is released before a new one is generated, and
     * the callback is registered with fetchData before the request is sent, so both share the same
     * id. The !! holds because requestId was assigned just before. Without a folder, no item id is
     * set on the request.
     */
    open fun subscribeFiles2(
        folder: Folder?,
        listener: Callback<List<EntityBase>>?
    ) {
        getItems()
        files.clear()
        val localRequest = ApiRequest("RETRIEVE_LIST")

        requestId = UUID.randomUUID().toString()
        SdkManager.getSdk().fetchData(requestId!!,
            object : BinderService.RequestFailureCallback {
                override fun onError(response: ApiResponse, requestId: String) {
                    handleFilesUpdate(response)
                }

                override fun onRequestFailed(response: ApiResponse, requestId: String) {
                    handleFilesResponse(response, listener)
                }
            })

        localRequest.setRequestId(requestId)
        if (folder != null) {
            localRequest.setItemId(folder.id)
        }
        localRequest.setBinderId(binder.objectId)
        localRequest.setSubscribe(true)
        localRequest.addParam("property", "files")
        Log.i(TAG, "subscribeFiles(), req=$localRequest")
        SdkManager.getSdk().setLoginRequest(localRequest)
    }

    open fun listFolders(folder: Folder?, listener: Callback<List<Page>>?) {
        TODO("Not supported")
    }

    /**
     * A non-empty requestId is passed to setSessionToken and then set to null, so repeated calls
     * act at most once per request.
     */
    protected fun getItems() {
        if (!TextUtils.isEmpty(requestId)) {
            SdkManager.getSdk().setSessionToken(requestId!!)
            requestId = null
        }
    }
}
