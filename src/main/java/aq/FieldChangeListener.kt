package aq

import com.google.gson.annotations.SerializedName

/**
 * One form field as the form JSON gives it: its type and its properties (PdfFormData's field
 * entries read both).
 */
open class FieldChangeListener<T, P> {
    @SerializedName("type")
    val type: T? = null

    @SerializedName("properties")
    val properties: P? = null
}
