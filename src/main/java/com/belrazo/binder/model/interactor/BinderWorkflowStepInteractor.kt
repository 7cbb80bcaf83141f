/*
 * Subscribes to a workflow step's activities through the SDK and keeps a map of feed objects by id
 * in step with what the server reports. setup must run first: it stores the step and listener and
 * creates the map that both response handlers write to. subscribeActivities registers two handlers
 * under a fresh request id, then sends a subscribing RETRIEVE_LIST request. The initial reply
 * fills the map and goes to the callback, while later pushes are sorted into added, updated and
 * deleted batches for the listener. cleanup and each new subscription clear the stored request id.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import apimodel.ApiRequest
import apimodel.ApiResponse
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.util.Log
import rpc.BinderService
import java.util.UUID

/**
 * Keeps the activities of a workflow step and reports their changes to an [ActivitiesListener].
 */
class BinderWorkflowStepInteractor : WorkflowLibraryInteractor {

    /**
     * Resolved on first use of mBinderSdk, so the SDK is not fetched when the interactor is
     * constructed.
     */
    private val binderSdkLazy =
        lazy(BinderSdkSupplier)
    private val mBinderSdk: BinderService
        get() = binderSdkLazy.value
    private var binder: WorkflowStep? = null
    private var listener: ActivitiesListener? = null
    /**
     * Assigned only by setup, so the handlers and subscribeActivities throw if they run
     * before it. Being a LinkedHashMap, it keeps first-insertion order for the list passed to
     * onSuccess.
     */
    lateinit var mFeeds: MutableMap<String, BinderFeed>
    /**
     * Id of the current subscription request; null when none is active.
     */
    private var subscriptionRequestId: String? = null

    /**
     * Applies one pushed change set to mFeeds and tells the listener, dropping any response other
     * than SUCCESS. Example: ADD a, UPDATE b with b unknown, and DELETE c with c held gives
     * onActivitiesAdded([a]) and onActivitiesDeleted([c]). b is skipped, as are unrecognized
     * operations.
     */
    private fun handleActivitiesUpdates(response: ApiResponse?) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdates(), no response")
            return
        }
        Log.d(TAG, "handleActivitiesUpdates: $response")
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            val updatedActivities = ArrayList<BinderFeed>()
            val addedActivities = ArrayList<BinderFeed>()
            val deletedActivities = ArrayList<BinderFeed>()
            val data = response.content.getList("activities")
            if (data != null) {
                for (elem in data) {
                    val feedId = elem.getString("id")
                    val operation = elem.getString("operation")
                    if ("ADD" == operation) {
                        // An ADD for an id already held reuses the stored feed rather than
                        // creating another.
                        var feed = mFeeds[feedId]
                        if (feed == null) {
                            feed = BinderFeed.create(feedId, binder?.objectId)
                            mFeeds[feedId] = feed
                        }
                        if (feed != null) {
                            addedActivities.add(feed)
                        }
                    } else if ("UPDATE" == operation) {
                        val feed = mFeeds[feedId]
                        if (feed != null) {
                            updatedActivities.add(feed)
                        }
                    } else if ("DELETE" == operation) {
                        val feed = mFeeds.remove(feedId)
                        if (feed != null) {
                            deletedActivities.add(feed)
                        }
                    }
                }

            }
            // Batches go out added, then updated, then deleted, whatever order the operations
            // arrived in, and empty batches are not sent.
            if (!addedActivities.isEmpty()) {
                listener?.onActivitiesAdded(addedActivities)
            }
            if (!updatedActivities.isEmpty()) {
                listener?.onActivitiesUpdated(updatedActivities)
            }
            if (!deletedActivities.isEmpty()) {
                listener?.onActivitiesDeleted(deletedActivities)
            }
        }
    }

    /**
     * Handles the initial reply. Each returned id gets a fresh BinderFeed that replaces any stored
     * one for that id. The callback then receives every feed in the map, including feeds kept from
     * earlier responses that this reply did not list.
     */
    private fun handleActivitiesResponse(
        response: ApiResponse?,
        callback: Callback<List<BinderFeed>>?
    ) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response")
            return
        }
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            val data = response.content.getList("activities")
            if (data != null) {
                for (elem in data) {
                    val feedId = elem.getString("id")
                    val feed = BinderFeed.create(feedId, binder?.objectId)
                    this.mFeeds[feedId] = feed
                }
            }
            callback?.onSuccess(ArrayList(this.mFeeds.values))
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * TextUtils.isEmpty treats both null and empty as empty, so calling this with no active
     * subscription does nothing.
     */
    private fun cancelSubscription() {
        if (!TextUtils.isEmpty(subscriptionRequestId)) {
            mBinderSdk.setSessionToken(subscriptionRequestId)
            subscriptionRequestId = null
        }
    }

    override fun setup(workflowStep: WorkflowStep?, callback: ActivitiesListener) {
        binder = workflowStep
        listener = callback
        mFeeds = LinkedHashMap()
    }

    override fun cleanup() {
        cancelSubscription()
    }

    override fun subscribeActivities(callback: Callback<List<BinderFeed>>?) {
        Log.d(TAG, "subscribeActivities: ")
        // Drops any earlier subscription id before a new one is made.
        cancelSubscription()
        val request = ApiRequest("RETRIEVE_LIST")
        // A new random id on each call keeps replies to an earlier subscription apart from this
        // one.
        subscriptionRequestId = UUID.randomUUID().toString()
        // The first callback receives the subscription updates, the second the initial response
        mBinderSdk.fetchData(subscriptionRequestId, object : BinderService.RequestFailureCallback {
            override fun onError(apiResponse: ApiResponse, requestId: String) {
                handleActivitiesUpdates(apiResponse)
            }

            override fun onRequestFailed(apiResponse: ApiResponse, requestId: String) {
                handleActivitiesResponse(apiResponse, callback)
            }
        })
        request.setRequestId(subscriptionRequestId)
        // With no step set, the object id and item id are sent as null.
        request.setObjectId(binder?.objectId)
        request.setItemId(binder?.id)
        request.setSubscribe(true)
        request.addDataItem("property", "activities")
        Log.i(TAG, "subscribeActivities(), req={}", request)
        // Sent only after the handlers are registered under the same request id, so the first
        // reply already has a handler.
        mBinderSdk.setLoginRequest(request)
    }

    private object BinderSdkSupplier : () -> BinderService {
        override fun invoke(): BinderService = SdkManager.getSdk()
    }

    private companion object {
        private const val TAG = "BinderWorkflowStepInteractor"
    }

}
