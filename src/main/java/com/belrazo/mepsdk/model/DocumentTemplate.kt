package com.belrazo.mepsdk.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * The documents of an envelope, listed under "data".
 */
class DocumentTemplate {
    @SerializedName("data")
    var items: List<Document>? = null

    data class Document(
        @SerializedName("document_id") var id: String? = null,
        @SerializedName("name") var name: String? = null
    ) {
        /** The document with the keys it is read back from. */
        fun toJsonObject(): JSONObject {
            val json = JSONObject()
            json.put("document_id", id)
            json.put("name", name)
            return json
        }
    }
}
