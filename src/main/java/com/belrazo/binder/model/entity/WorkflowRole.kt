/*
 * A workflow role acting as a User2, parcelled by Parcelize from its three constructor properties.
 */
package com.belrazo.binder.model.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class WorkflowRole(
        val roleName: String,
        val roleLabel: String,
        private val roleStringValue: String? = null
) : User2(), Parcelable {

    override fun getUserId(): String {
        // Wraps the role name in a dollar-brace placeholder, e.g. roleName approver gives
        // ${approver}.
        return "\${$roleName}"
    }

    fun getRoleStringValue() = roleStringValue

    fun isStringValueEmpty() = roleStringValue.isNullOrEmpty()

    /**
     * Commas become spaces and the label is split at the first space, e.g. "Lead, Sales" gives
     * first name "Lead" and last name "Sales"; a label with no space gives an empty last name.
     */
    override fun getFirstName() = displayName.replace(',', ' ').substringBefore(' ')

    override fun getLastName() = displayName.replace(',', ' ').substringAfter(' ', "").trim()

    override fun getDisplayName(): String {
        return roleLabel
    }

    override fun toString(): String {
        return "WorkflowRole(roleName='$roleName', roleLabel='$roleLabel', roleStringValue=$roleStringValue)"
    }

}
