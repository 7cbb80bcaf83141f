/*
 * Keeps an in-memory cache of bot records for one organization, keyed by id, built from the
 * group_bot_users property. subscribeBots empties the cache, registers response callbacks under a
 * fresh random request id, then sends a RETRIEVE_LIST request carrying that id. Entries in later
 * responses are applied as ADD, UPDATE and DELETE operations and passed on to the optional
 * listener. reset drops the subscription id and the cache.
 */
package com.belrazo.mepsdk.bots

import android.text.TextUtils
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.ResourceRecord
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import apimodel.ApiRequest
import apimodel.ApiResponse
import java.util.UUID
import rpc.BinderService

open class BotsRepository(private val orgId: String, private val listener: BotsListener?) {

    /**
     * Cache of bot records by id. A record object stays the same across responses until its id is
     * deleted or the cache is cleared.
     */
    private val botsById = mutableMapOf<String, ResourceRecord>()
    /**
     * Request id of the active subscription, or null when there is none, in which case
     * clearSubscription does nothing.
     */
    private var subscriptionId: String? = null

    /**
     * On success, adds a record for each listed id not yet cached and gives the callback a copy of
     * the whole cache. For example, cache {a} with response ids b and a yields records a and b. A
     * missing array yields an empty list.
     */
    private fun handleBotsResponse(response: ApiResponse?, callback: Callback<List<ResourceRecord>>?) {
        if (response == null) {
            Log.w(TAG, "handleBotsResponse(), no response content!")
            return
        }
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            val users = response.data.getArray("group_bot_users")
            if (users != null) {
                for (user in users) {
                    val id = user.getString("id")
                    if (botsById[id] == null) {
                        val bot = ResourceRecord(orgId, id)
                        botsById[id] = bot
                    }
                }
                callback?.onSuccess(botsById.values.toList())
            } else {
                callback?.onSuccess(ArrayList())
            }
        } else {
            // Any non-success status passes the response's error code and message to the callback.
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    /**
     * Applies each entry's operation to the cache and collects the affected records. Other
     * operations are skipped, as are updates or deletes of ids not in the cache. The listener then
     * hears added, updated and deleted, in that order, each only when its list has entries.
     */
    private fun handleBotsUpdate(response: ApiResponse?) {
        if (response == null) {
            Log.w(TAG, "handleBotsUpdate(), no response content!")
            return
        }
        Log.d(TAG, "handleBotsUpdate(),  response = {}", response)
        if (response.status == ApiResponse.ResponseStatus.SUCCESS) {
            val data = response.data
            val updates = data?.getArray("group_bot_users")
            var added: ArrayList<ResourceRecord>? = null
            var updated: ArrayList<ResourceRecord>? = null
            var deleted: ArrayList<ResourceRecord>? = null
            if (updates != null) {
                for (entry in updates) {
                    val id = entry.getString("id")
                    val action = entry.getString("operation")
                    if ("ADD" == action) {
                        // An ADD for an id already cached reports the existing record again
                        // instead of replacing it.
                        var bot = botsById[id]
                        if (bot == null) {
                            bot = ResourceRecord(orgId, id)
                            botsById[id] = bot
                        }
                        if (added == null) {
                            added = ArrayList()
                        }
                        added.add(bot)
                    } else if ("UPDATE" == action) {
                        val bot = botsById[id]
                        if (bot != null) {
                            if (updated == null) {
                                updated = ArrayList()
                            }
                            updated.add(bot)
                        }
                    } else if ("DELETE" == action) {
                        val bot = botsById.remove(id)
                        if (bot != null) {
                            if (deleted == null) {
                                deleted = ArrayList()
                            }
                            deleted.add(bot)
                        }
                    }
                }
            }

            if (added != null && added.isNotEmpty()) {
                listener?.onBotsAdded(added)
            }
            if (updated != null && updated.isNotEmpty()) {
                listener?.onBotsUpdated(updated)
            }
            if (deleted != null && deleted.isNotEmpty()) {
                listener?.onBotsDeleted(deleted)
            }
        }
    }

    private fun clearSubscription() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            SdkManager.getSdk().setSessionToken(subscriptionId)
            subscriptionId = null
        }
    }

    open fun reset() {
        clearSubscription()
        botsById.clear()
    }

    open fun subscribeBots(callback: Callback<List<ResourceRecord>>?) {
        clearSubscription()
        botsById.clear()
        val req = ApiRequest("RETRIEVE_LIST")
        subscriptionId = UUID.randomUUID().toString()
        // The callbacks are registered under the new id before the request that carries it is
        // sent.
        SdkManager.getSdk().fetchData(subscriptionId, object : BinderService.RequestFailureCallback {
            override fun onResponse(response: ApiResponse, requestId: String) {
                handleBotsUpdate(response)
            }

            override fun onRequestFailed(response: ApiResponse, requestId: String) {
                handleBotsResponse(response, callback)
            }
        })
        req.requestId = subscriptionId
        req.orgId = orgId
        req.addParameter("property", "group_bot_users")
        Log.i(TAG, "subscribeBots(), req=" + req)
        val sdk = SdkManager.getSdk()
        sdk.setLoginRequest(req)
    }

    companion object {
        private const val TAG = "BotsRepository"
    }

}
