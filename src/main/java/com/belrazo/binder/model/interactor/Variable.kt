/*
 * Holds one workflow variable as plain values; only string_value can be reassigned after
 * construction, and toString prints every field.
 */
package com.belrazo.binder.model.interactor

data class Variable(
    val name: String,
    val label: String,
    val type: String,
    var string_value: String,
    val resolved: Boolean,
    val custom_data: String,
    val refer_to: String,)

{
    override fun toString(): String {
        return "Variables(name=$name, label=$label, type=$type, string_value=$string_value, resolved=$resolved, custom_data=$custom_data, refer_to=$refer_to)"
    }
}
