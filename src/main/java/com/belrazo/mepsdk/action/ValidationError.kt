/*
 * Declares an UploadError subtype that carries only a code and message.
 */
package com.belrazo.mepsdk.action

class ValidationError(code: Int, message: String) : UploadError(code, message)
