package com.belrazo.mepsdk.action

/**
 * Represents an error when the app uploads a video.
 */
class VideoUploadError(code: Int, message: String) : UploadError(code, message)
