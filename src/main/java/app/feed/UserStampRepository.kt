/*
 * Keeps the current user's signature stamps as Stamp objects keyed by id. The subscribe request
 * lists the user's signature_stamps property, and extractChanges pulls that list out of each
 * response. convertItems rebuilds the whole map from a full list. classifyChanges applies
 * incremental ADD, UPDATE and DELETE items to the map and sorts the stamps into created, updated
 * and deleted collections for the base class.
 */
package app.feed

import android.text.TextUtils
import apimodel.ApiRequest
import apimodel.ResponseData
import com.belrazo.binder.model.entity.Stamp
import rpc.BinderService

class UserStampRepository(isdk: BinderService) : ObjectRepository<Stamp>(isdk) {
    /**
     * Keyed by stamp id, so when a full list repeats an id, only the last stamp with that id is
     * kept.
     */
    private val mUserStamps: MutableMap<String, Stamp> = HashMap()

    init {
        tag = UserStampRepository::class.java.simpleName
    }

    override fun newSubscribeRequest(): ApiRequest {
        val request = ApiRequest("RETRIEVE_LIST")
        request.setBinderId(client.getUserId())
        request.addParam("property", "signature_stamps")
        return request
    }

    /**
     * Returns a new list, so callers can change it without touching the map; its order follows the
     * HashMap and is unspecified.
     */
    override fun loadCachedItems(): MutableCollection<Stamp> {
        val cachedItems: MutableList<Stamp> = ArrayList()
        cachedItems.addAll(mUserStamps.values)
        return cachedItems
    }

    override fun clearCache() {
        clearStamps()
    }

    /**
     * A null response, or one without signature_stamps, yields an empty list rather than null.
     */
    override fun extractChanges(data: ResponseData?): MutableCollection<ResponseData> {
        val datas: MutableList<ResponseData> = ArrayList()
        val cachedItems = data?.getList("signature_stamps") ?: emptyList<ResponseData>()
        datas.addAll(cachedItems)
        return datas
    }

    /**
     * Replaces the whole map and drops items with an empty id. The result is sorted by id, so ids
     * b, a, c come back as a, b, c.
     */
    override fun convertItems(items: Collection<ResponseData>): MutableCollection<Stamp> {
        clearStamps()

        for (item in items) {
            val stamp = createStamp(
                item, client.getUserId()
            )

            if (stamp != null) {
                val id = stamp.getId()
                mUserStamps[id] = stamp
            }
        }

        return ArrayList(mUserStamps.values.sortedBy { it.id })
    }

    /**
     * For ADD or UPDATE, an unknown id is inserted and reported as created, while a known id
     * reports the existing cached stamp as updated and discards the new one. A DELETE for an
     * unknown id, and any other operation, changes nothing.
     */
    override fun classifyChanges(
        items: Collection<ResponseData>,
        createdObjects: MutableCollection<Stamp>,
        updatedObjects: MutableCollection<Stamp>,
        deletedObjects: MutableCollection<Stamp>
    ) {
        for (item in items) {
            val stamp = createStamp(
                item, client.getUserId()
            )

            if (stamp == null) {
                continue
            }

            val itemId = stamp.getId()
            val oldStamp = mUserStamps[itemId]
            val operation = item.getString("operation")


            if (operation == "ADD" || operation == "UPDATE") {
                if (oldStamp == null) {
                    mUserStamps[itemId] = stamp
                    createdObjects.add(stamp)
                } else {
                    updatedObjects.add(oldStamp)
                }
            } else if (operation == "DELETE" && oldStamp != null) {
                mUserStamps.remove(itemId)
                deletedObjects.add(oldStamp)
            }
        }
    }

    private fun clearStamps() {
        mUserStamps.clear()
    }

    companion object {
        /**
         * Returns null for a null or empty id, and both callers skip such items.
         */
        private fun createStamp(data: ResponseData, userId: String): Stamp? {
            val id = data.getString("id")
            if (TextUtils.isEmpty(id)) {
                return null
            } else {
                return Stamp(userId, id)
            }
        }
    }
}
