/*
 * Sends signature stamp upload and removal requests for the current user and exposes the listener
 * hooks of a stamp repository built on the same service. Each request gets a fresh random id and
 * carries the user's id in the binder id slot, then starts asynchronously. A static helper handles
 * each reply, mapping success to onSuccess(null) and any other status to onError3 with the
 * response code and message.
 */
package app.feed

import apimodel.ApiRequest
import apimodel.ApiResponse
import com.belrazo.binder.model.entity.Member
import com.belrazo.binder.model.entity.Stamp
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import rpc.BinderService
import java.util.UUID

class UserSignatureStampManager(
    private val isdk: BinderService,
    private val me: Member
) {
    /**
     * The repository is created once per manager and shares the service instance passed in.
     */
    private val stampRepository: UserStampRepository = UserStampRepository(isdk)

    /**
     * Delegates only to the repository's dispose; nothing is requested from here.
     */
    fun refreshStamps() {
        stampRepository.dispose()
    }

    /**
     * Removes several stamps in one request, identified by their resource sequence numbers; an
     * empty list is still sent as is.
     */
    fun removeStamps(
        sequences: List<Long>,
        callback: Callback<Void>
    ) {
        val request = ApiRequest("REMOVE_SIGNATURE_STAMP")
        request.setRequestId(UUID.randomUUID().toString())
        request.setBinderId(isdk.getUserId())
        request.addParam("resource_sequences", sequences)

        isdk.startRequestAsync(request) { response, requestId ->
            removeStampCallback(
                callback,
                response,
                requestId
            )
        }
    }

    fun addStampListener(listener: RepositoryListener<Stamp>) {
        stampRepository.addListener(listener)
    }

    fun removeStampListener(listener: RepositoryListener<Stamp>) {
        stampRepository.removeListener(listener)
    }

    /**
     * Uploads a stamp from a resource path under the given name; the request is logged before it
     * starts, and the callback fires once the async reply arrives.
     */
    fun uploadStamp(
        resource: String,
        stampName: String,
        callback: Callback<Void>
    ) {
        val request = ApiRequest("UPLOAD_SIGNATURE_STAMP")
        request.setRequestId(UUID.randomUUID().toString())
        request.setBinderId(isdk.getUserId())
        request.addParam("resource_path", resource)
        request.addParam("name", stampName)

        Log.d(
            TAG,
            ("uploadStamp request={$request}")
        )

        isdk.startRequestAsync(request) { response, requestId ->
            uploadStampCallback(
                callback,
                response,
                requestId
            )
        }
    }

    companion object {
        private const val TAG: String = "UserSignatureStampManager"

        /**
         * Both helpers log the raw response and report through the caller's callback; success
         * carries no value, so onSuccess gets null.
         */
        private fun uploadStampCallback(
            callback: Callback<Void>,
            response: ApiResponse,
            requestId: String?
        ) {
            Log.d(
                TAG,
                "uploadStamp: response={}",
                response
            )
            if (response.isSuccess()) {
                callback.onSuccess(null)
            } else {
                callback.onError3(response.getCode(), response.getMessage())
            }
        }

        private fun removeStampCallback(
            callback: Callback<Void>,
            response: ApiResponse,
            requestId: String?
        ) {
            Log.d(
                TAG,
                "removeStamp: response={}",
                response
            )
            if (response.isSuccess()) {
                callback.onSuccess(null)
            } else {
                callback.onError3(response.getCode(), response.getMessage())
            }
        }
    }
}
