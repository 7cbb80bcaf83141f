/*
 * An UploadError subtype visible only inside this module, built from code and message.
 */
package com.belrazo.mepsdk.action

internal class ActionMessageError(code: Int, message: String) : UploadError(code, message)
