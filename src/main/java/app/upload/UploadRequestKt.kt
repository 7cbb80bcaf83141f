/*
 * Adds ApiRequest helpers for its upload file ID and whether it uploads a file.
 */
package app.upload

import apimodel.ApiRequest

val ApiRequest.fileId: String
    get() {
        // Null data gives an empty string.
        return data?.optString("upload_file_id") ?: ""
    }

val ApiRequest.isFileUploadRequest: Boolean
    get() = type.let { it == "CREATE_FILE" || it == "UPLOAD_ORIGINAL_FILE" }
