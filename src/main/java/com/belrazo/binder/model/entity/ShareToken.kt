/*
 * Reads a share token's stored fields; sequence is read once on first access and then kept, while
 * the other properties are reread on every call.
 */
package com.belrazo.binder.model.entity

class ShareToken(objectId: String, itemId: String) : EntityBase(objectId, itemId) {
    val sequence: Long by lazy { getLong("sequence") }
    val token: String
        get() = getString("token") ?: ""
    val isMemberOnly: Boolean
        get() = getBoolean("member_only")

    val isShareToken: Boolean
        get() = getBoolean("is_share_token")

}
