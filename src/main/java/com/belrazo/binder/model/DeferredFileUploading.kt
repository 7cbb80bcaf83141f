/*
 * Holds a callback for an API response that arrives later; respond writes the response to Log.d
 * and then hands it to the callback. Equality and hashing rest on the callback object alone, so
 * two wrappers of the same lambda are equal.
 */
package com.belrazo.binder.model

import apimodel.ApiResponse
import com.belrazo.util.Log

class DeferredFileUploading (private val block: (ApiResponse) -> Unit) {
    fun respond(resp: ApiResponse) {
        Log.d("Geotagging", "defer: response=$resp")
        block(resp)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeferredFileUploading) return false

        if (block != other.block) return false

        return true
    }

    override fun hashCode(): Int {
        return block.hashCode()
    }

    override fun toString(): String {
        return "DeferredFileUploading(block=$block)"
    }
}
