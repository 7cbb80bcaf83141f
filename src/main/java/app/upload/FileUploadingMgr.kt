package app.upload

import apimodel.ApiRequest
import com.belrazo.util.Log

import java.util.LinkedHashMap

/**
 * The FileUploadingMgr was designed to manage the requestIds of the current upload tasks
 */
object FileUploadingMgr {
    /**
     * Tracks the file upload requests in progress as a map from request ID to file ID. put ignores
     * requests that are not file uploads. Entries are removed either by request ID or by file ID,
     * and clear empties the map.
     */
    private val TAG = "FileUploadingMgr"

    // <requestId, fileId>
    private val pendingFileIds: MutableMap<String, String> = LinkedHashMap()

    fun clear() {
        Log.d(TAG, "clear: ")
        pendingFileIds.clear()
    }

    fun putFromRequest(req: ApiRequest) {
        // The file ID comes from the request's data and is "" when that is absent.
        put(req, req.fileId)
    }

    fun put(req: ApiRequest, fileId: String) {
        if (req.isFileUploadRequest) {
            Log.d(TAG, "put: ${req.requestId} into it")
            pendingFileIds[req.requestId] = fileId
        }
    }

    fun removeByFileId(fileId: String) {
        // Matches are collected first and removed afterwards, because removing while iterating
        // would throw. For example, r1 to f1, r2 to f2 and r3 to f1 leave only r2 after removing
        // f1.
        val tempMap = mutableMapOf<String, String>()
        for (element in pendingFileIds.entries) {
            if (element.value == fileId) {
                tempMap[element.key] = element.value
            }
        }
        for (element in tempMap.entries) {
            pendingFileIds.remove(element.key)?.let {
                Log.d(TAG, "removeByFileId: ${element.key} removed")
            }
        }
    }

    fun removeByRequestId(requestId: String) {
        // An unknown request ID returns null, so nothing is logged.
        pendingFileIds.remove(requestId)?.let {
            Log.d(TAG, "removeByRequestId: $requestId removed")
        }
    }
}
