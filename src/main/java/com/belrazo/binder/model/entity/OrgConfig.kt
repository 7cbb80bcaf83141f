/*
 * Parcelable record of an organisation's domain and id, plus mutable enabled, verified and label
 * settings. Both constructors are internal, so outside this module instances come from CREATOR
 * reading a parcel. Identity rests on domain and orgId alone: equals, hashCode and toString ignore
 * the three settings, so changing them never alters equality.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

class OrgConfig : Parcelable {
    //org's domain
    val domain: String
    //org's oid
    val orgId: String

    var enabled: Boolean = false
    var verified: Boolean = false
    var label: String? = null

    internal constructor(domain: String, orgId: String) {
        this.domain = domain
        this.orgId = orgId
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a null domain or orgId in
     * the parcel makes the !! throw.
     */
    internal constructor(parcel: Parcel) {
        this.domain = parcel.readString()!!
        this.orgId = parcel.readString()!!
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        this.enabled = parcel.readByte() != 0.toByte()
        this.verified = parcel.readByte() != 0.toByte()
        this.label = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(orgId)
        parcel.writeByte(if (enabled) 1.toByte() else 0)
        parcel.writeByte(if (verified) 1.toByte() else 0)
        parcel.writeString(label)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgConfig) return false

        if (domain != other.domain) return false
        if (orgId != other.orgId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = domain.hashCode()
        result = 31 * result + orgId.hashCode()
        return result
    }

    override fun toString(): String {
        return "OrgConfig(domain=$domain, orgId=$orgId)"
    }

    companion object CREATOR : Parcelable.Creator<OrgConfig> {
        override fun createFromParcel(parcel: Parcel): OrgConfig {
            return OrgConfig(parcel)
        }

        override fun newArray(size: Int): Array<OrgConfig?> {
            return arrayOfNulls(size)
        }
    }
}
