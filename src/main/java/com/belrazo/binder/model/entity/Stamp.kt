/*
 * Describes a stamp entity whose name, resource path and sequence are read from the base entity's
 * stored fields, and can ask the server for its resource path. retrieveResource sends a
 * RETRIEVE_PROPERTY request through the shared client, and DownloadCallback hands the listener and
 * the "signature" tag to its adapter base. Equality and hashing use only the two ids given to the
 * constructor.
 */
package com.belrazo.binder.model.entity

import apimodel.ApiRequest
import apimodel.ApiResponse
import com.belrazo.binder.model.FileTransferCallbackAdapter
import com.belrazo.util.Log
import java.util.UUID

class Stamp(private var stampObjectId: String?, private var stampItemId: String?) : EntityBase(stampObjectId, stampItemId) {

    class DownloadCallback(listener: PropertyListener?) : FileTransferCallbackAdapter("signature", listener) {

        override fun onError(response: ApiResponse, requestId: String) {
            super.onError(response, requestId)
            if (response.isSuccess) {
                Log.d(TAG, "downloadResource success")
            }
        }
    }

    fun retrieveResource(listener: PropertyListener) {
        val request = ApiRequest("RETRIEVE_PROPERTY")
        request.setRequestId(UUID.randomUUID().toString())
        request.setObjectId(this.objectId)
        request.setEntityId(this.id)
        request.addParam("properties", listOf("resource_path"))
        // The request is sent as synchronous and carries a fresh random request id each time.
        request.setSynchronous(true)
        client.sendRequest(request, DownloadCallback(listener))
    }

    val name: String
        get() = getString("name")

    val resourcePath: String
        get() = getString("resource_path")

    val sequence: Long
        get() = getLong("sequence")

    /**
     * Stamps with the same constructor ids are equal even if their loaded fields differ, and a
     * null id matches only a null id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Stamp) return false
        if (stampObjectId != other.stampObjectId) return false
        if (stampItemId != other.stampItemId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = stampObjectId?.hashCode() ?: 0
        result = 31 * result + (stampItemId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Stamp(stampObjectId=$stampObjectId, stampItemId=$stampItemId)"
    }

    companion object {
        private const val TAG = "Stamp"
    }
}
