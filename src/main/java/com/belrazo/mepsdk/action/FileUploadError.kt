package com.belrazo.mepsdk.action

/**
 * Represents an error when the app uploads a [FileInfo].
 */
class FileUploadError(code: Int, message: String) : UploadError(code, message)
