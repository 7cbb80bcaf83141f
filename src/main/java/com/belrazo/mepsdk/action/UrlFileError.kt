package com.belrazo.mepsdk.action

/** A file imported from a url could not be added. */
class UrlFileError(code: Int, message: String) : UploadError(code, message)
