/*
 * Parcelable set of notification filter flags in which two scope flags, fixed at construction,
 * decide which category flags count. shouldNotify returns true only when no active filter is set.
 * unread is checked in every case, client and internal only under clientScope, and direct, group
 * and flow only under directScope. reset clears the category flags but keeps both scopes. equals
 * and hashCode cover all eight flags, while toString omits the flags that are out of scope.
 */
package com.belrazo.mepsdk.filter

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import app.resources.ClientInternal

@Parcelize
class NotificationFilter @JvmOverloads constructor(
    val clientScope: Boolean = true,
    val directScope: Boolean = ClientInternal.hasClientGroup(),
    var unread: Boolean = false,
    var client: Boolean = false,
    var internal: Boolean = false,
    var direct: Boolean = false,
    var group: Boolean = false,
    var flow: Boolean = false
) : Parcelable {

    fun reset() {
        unread = false
        client = false
        internal = false
        direct = false
        group = false
        flow = false
    }

    fun shouldNotify(): Boolean {
        if (unread) return false
        // Out-of-scope flags are ignored. For example, clientScope false with client true does not
        // suppress notification here.
        if (clientScope && (client || internal)) return false
        if (directScope && (direct || group || flow)) return false

        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationFilter) return false

        if (clientScope != other.clientScope) return false
        if (directScope != other.directScope) return false
        if (unread != other.unread) return false
        if (client != other.client) return false
        if (internal != other.internal) return false
        if (direct != other.direct) return false
        if (group != other.group) return false
        if (flow != other.flow) return false

        return true
    }

    override fun hashCode(): Int {
        // Each flag adds 0 or 1 to a base-31 fold. For example, only clientScope set gives 31^7.
        var result = if (clientScope) 1 else 0
        result = 31 * result + (if (directScope) 1 else 0)
        result = 31 * result + (if (unread) 1 else 0)
        result = 31 * result + (if (client) 1 else 0)
        result = 31 * result + (if (internal) 1 else 0)
        result = 31 * result + (if (direct) 1 else 0)
        result = 31 * result + (if (group) 1 else 0)
        result = 31 * result + (if (flow) 1 else 0)
        return result
    }

    /**
     * Example: clientScope true, directScope false, unread false and client true give
     * [unread=false,client=true,internal=false].
     */
    override fun toString(): String {
        val extras = StringBuilder()
        extras.append("[")
        extras.append("unread=").append(unread)

        if (clientScope) {
            extras.append(",client=").append(client)
                .append(",internal=").append(internal)
        }

        if (directScope) {
            extras.append(",direct=").append(direct)
                .append(",group=").append(group)
                .append(",flow=").append(flow)
        }

        extras.append("]")

        return extras.toString()
    }
}
