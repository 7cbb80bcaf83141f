/*
 * A Gson deserializer that picks a concrete field model class from the JSON object's "type" string
 * and parses the whole object into that class. Any other or missing type is logged and parsed as
 * UnknownFormField.
 */
package com.talmelor.service.data

import android.util.Log

import app.field.DropdownFieldModel
import app.field.FieldChangeListener
import app.field.TextFieldModel
import app.field.UnknownFormField
import app.field.UserFieldModel

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class FieldsDeserializer : JsonDeserializer<FieldChangeListener<*, *>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): FieldChangeListener<*, *> {
        // A fresh Gson without this deserializer registered parses the concrete classes, so the
        // call does not recurse back into deserialize.
        val gson = Gson()
        // A null json or a missing "type" key evaluates to null here and takes the else branch.
        return when (json?.asJsonObject?.get("type")?.asString) {
            "TextInput" -> gson.fromJson(json, TextFieldModel::class.java)

            "Dropdown" -> gson.fromJson(json, DropdownFieldModel::class.java)

            "MoxoUser" -> gson.fromJson(json, UserFieldModel::class.java)

            else -> {
                Log.w("Jumio", "deserialize: unknown type!")
                gson.fromJson(json, UnknownFormField::class.java)
            }
        }
    }

}
