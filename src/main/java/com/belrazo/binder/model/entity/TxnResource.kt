/*
 * Holds an immutable resource name, client UUID and URI with value equality over all three fields;
 * hashCode mixes them in the same order, so equal resources hash alike.
 */
package com.belrazo.binder.model.entity

class TxnResource(public val name: String?, public val clientUuid: String, public val uri: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TxnResource) return false
        if (name != other.name) return false
        if (clientUuid != other.clientUuid) return false
        if (uri != other.uri) return false
        return true
    }

    override fun hashCode(): Int {
        // A null name contributes 0, so resources with null names and matching other fields still
        // hash equally.
        var result = name?.hashCode() ?: 0
        result = 31 * result + clientUuid.hashCode()
        result = 31 * result + uri.hashCode()
        return result
    }

    override fun toString(): String {
        return "TxnResource(name=$name, clientUuid=$clientUuid, uri=$uri)"
    }
}
