/*
 * Exception carrying a numeric code alongside its message.
 */
package com.belrazo.mepsdk.header

data class WorkspaceException(val code: Int, override val message: String?) : Exception()
