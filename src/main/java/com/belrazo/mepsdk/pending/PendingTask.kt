/*
 * Holds a parcelable description of a deferred task: a type code, priority, optional link,
 * subject, detail, binder and intent, plus done and enabled flags. The parcel constructor and
 * writeToParcel must read and write the same fields in the same order, and CREATOR rebuilds
 * instances through that constructor. Equality and hashing depend only on the type code.
 */
package com.belrazo.mepsdk.pending

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.belrazo.binder.model.entity.UserBinder

class PendingTask : Parcelable {
    private var type: Int
    private var priority: Int
    private var uri: Uri? = null
    private var subject: String? = null
    private var detail: String? = null
    private var binder: UserBinder? = null
    private var done: Boolean = false
    private var enabled: Boolean
    private var intent: Intent? = null

    /**
     * Derived once from the type code in the primary constructor: 100 marks a binder task and 200
     * a chat task; any other code sets both to false.
     */
    private val isBinderTask: Boolean
    private val isChatTask: Boolean

    constructor(type: Int) {
        this.type = type
        // New tasks start at priority 100 and enabled; the parcel constructor overwrites both
        // right after delegating here.
        this.priority = 100
        this.enabled = true
        isBinderTask =  type == 100
        isChatTask =  type == 200
    }

    /**
     * The type is read first and handed to the primary constructor, so the derived flags match it.
     * Every later read must follow the exact order of writeToParcel.
     */
    constructor(`in`: Parcel) : this(`in`.readInt()) {
        priority = `in`.readInt()
        uri = `in`.readParcelable(Uri::class.java.classLoader)
        subject = `in`.readString()
        detail = `in`.readString()
        binder = `in`.readParcelable(UserBinder::class.java.classLoader)
        // Booleans are stored as one byte each, so any non-zero byte reads back as true.
        done = `in`.readByte().toInt() != 0
        enabled = `in`.readByte().toInt() != 0
        intent = `in`.readParcelable(Intent::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeInt(priority)
        dest.writeParcelable(uri, flags)
        dest.writeString(subject)
        dest.writeString(detail)
        dest.writeParcelable(binder, flags)
        dest.writeByte((if (done) { 1 } else { 0 }).toByte())
        dest.writeByte((if (enabled) { 1 } else { 0 }).toByte())
        dest.writeParcelable(intent, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two tasks are equal whenever their type codes match, whatever their other fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingTask) return false
        return type ==  other.type
    }

    override fun hashCode(): Int {
        return type
    }

     override fun toString(): String {
        return "PendingTask(uri=$uri)"
    }

    companion object CREATOR : Parcelable.Creator<PendingTask> {
        override fun createFromParcel(parcel: Parcel): PendingTask {
            return PendingTask(parcel)
        }

        override fun newArray(size: Int): Array<PendingTask?> {
            return arrayOfNulls(size)
        }
    }
}
