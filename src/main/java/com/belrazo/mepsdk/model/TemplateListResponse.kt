package com.belrazo.mepsdk.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * One page of e-sign templates.
 */
class TemplateListResponse {
    @SerializedName("templates")
    var templates: List<Template>? = null

    @Parcelize
    data class Template(
        @SerializedName("template_id") var templateId: String? = null,
        @SerializedName("name") var name: String? = null
    ) : Parcelable {
        /** The template's id, used as the template path parameter. */
        val id: String? get() = templateId
    }
}
