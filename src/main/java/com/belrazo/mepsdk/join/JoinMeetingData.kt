/*
 * Carries the details for joining a meeting through an Android Parcel. Only sessionCode is fixed
 * at construction; the other values are set afterwards, and the parcel constructor reads fields
 * back in the same order that writeToParcel writes them, so both must change together.
 */
package com.belrazo.mepsdk.join

import android.os.Parcel
import android.os.Parcelable

/**
 * Only sessionCode is a primary-constructor property, so the generated equals, hashCode and copy
 * cover just that value, and copy() leaves every var property null.
 */
data class JoinMeetingData(
    val sessionCode: String
): Parcelable {
    var displayName: String? = null
        set(value) {
            field = value
        }

    var password: String? = null
        set(value) {
            field = value
        }

    var email: String? = null
    var zoneId: String? = null

    var hostKey: String? = null
        private set

    /**
     * The read order sessionCode, displayName, password, hostKey, email, zoneId mirrors
     * writeToParcel; a null sessionCode in the parcel throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!) {
        displayName = parcel.readString()
        password = parcel.readString()
        hostKey = parcel.readString()
        email = parcel.readString()
        zoneId = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionCode)
        parcel.writeString(displayName)
        parcel.writeString(password)
        parcel.writeString(hostKey)
        parcel.writeString(email)
        parcel.writeString(zoneId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JoinMeetingData> {
        override fun createFromParcel(parcel: Parcel): JoinMeetingData {
            return JoinMeetingData(parcel)
        }

        override fun newArray(size: Int): Array<JoinMeetingData?> {
            return arrayOfNulls(size)
        }
    }
}
