package com.belrazo.mepsdk.action

/**
 * The base class of an upload error.
 */
sealed class UploadError(val code: Int, val message: String)
