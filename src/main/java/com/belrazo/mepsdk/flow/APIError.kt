/*
 * Pairs a numeric error code with an optional message kept private.
 */
package com.belrazo.mepsdk.flow

data class APIError(
    val code: Int,
    private val message: String?
)
