/*
 * Mutable holder linking a signee, by user, team or signee id, to a list of element strings and an
 * order number. Every property is nullable and defaults to null, and equals and hashCode cover all
 * five, comparing elements by list equality.
 */
package com.belrazo.binder.model.entity

class SigneeElements(
        var userId: String? = null,
        var teamId: String? = null,
        var signeeId: String? = null,
        var elements: List<String>? = null,
        var orderNumber: String? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SigneeElements) return false

        if (userId != other.userId) return false
        if (teamId != other.teamId) return false
        if (signeeId != other.signeeId) return false
        if (elements != other.elements) return false
        if (orderNumber != other.orderNumber) return false

        return true
    }

    /**
     * The hash is computed from the current values on each call, so it changes whenever any field
     * is reassigned.
     */
    override fun hashCode(): Int {
        var result = userId?.hashCode() ?: 0
        result = 31 * result + (teamId?.hashCode() ?: 0)
        result = 31 * result + (signeeId?.hashCode() ?: 0)
        result = 31 * result + (elements?.hashCode() ?: 0)
        result = 31 * result + (orderNumber?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The labels for userId and signeeId are in snake case, unlike the property names.
        return "SigneeElements(user_id=$userId, teamId=$teamId, signee_id=$signeeId, elements=$elements, orderNumber=$orderNumber)"
    }
}
