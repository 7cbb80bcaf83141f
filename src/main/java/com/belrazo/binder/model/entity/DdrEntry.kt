/*
 * Holds an immutable id and value pair with value semantics: equality, hashing and the text form
 * all use both strings, so two entries with the same id and value are interchangeable as set
 * members or map keys.
 */
package com.belrazo.binder.model.entity

class DdrEntry(private val ddrId: String, private val ddrValue: String) {

    val id: String
        get() = ddrId
    val value: String
        get() = ddrValue

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DdrEntry) return false

        if (ddrId != other.ddrId) return false
        if (ddrValue != other.ddrValue) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ddrId.hashCode()
        result = 31 * result + ddrValue.hashCode()
        return result
    }

    override fun toString(): String {
        return "DDR(id=$ddrId, value=$ddrValue)"
    }


}
