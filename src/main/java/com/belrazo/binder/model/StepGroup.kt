/*
 * Read-only description of a step group that serialises to a JSON object through toJson and
 * compares by value on all three fields.
 */
package com.belrazo.binder.model

import org.json.JSONObject

class StepGroup(
        val uuid: String,
        val completionType: Int,
        private val name: String?
) {

    fun toJson() = JSONObject().apply {
        put("step_group_id", uuid)
        put("completion_type", completionType)
        // A null name is written as an empty string, so the JSON always has a name key; equals
        // still tells a null name apart from an empty one, though both give the same JSON.
        put("name", name.orEmpty())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StepGroup) return false

        if (uuid != other.uuid) return false
        if (completionType != other.completionType) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + completionType
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "StepGroup(uuid=$uuid, completionType=$completionType, name=$name)"
    }
}
