package app.pdf.form

import aq.FieldChangeListener
import li.JsonKey

/**
 * Every level from data to fields is nullable, so callers must handle null at each step.
 */
data class PdfFormData(@JsonKey("data") val data: PdfFormPages?) {
    data class PdfFormPages(@JsonKey("pages") val pages: List<PdfFormFields>?) {
        /**
         * The label prints as "Data" rather than the class name.
         */
        override fun toString(): String = "Data(pages=$pages)"
    }
    data class PdfFormFields(@JsonKey("fields") val fields: List<PdfFormFieldMap>?) {
        override fun toString(): String = "Fields(fields=$fields)"
    }
    class PdfFormFieldMap : FieldChangeListener<String?, PdfFormFieldProperties?>()
    /**
     * isProtected and required are private, yet they still count in equals, hashCode and the
     * toString below.
     */
    data class PdfFormFieldProperties(
        @JsonKey("pdfFormFieldSpecifics") val pdfFormFieldSpecifics: List<PdfFormFieldSpecific>,
        @JsonKey("readonly") val readonly: Boolean?,
        @JsonKey("options") val options: List<String>?,
        @JsonKey("isProtected") private val isProtected: Boolean?,
        @JsonKey("required") private val required: Boolean?
    ) {
        override fun toString(): String =
            "FieldSpecific(pdfFormFieldSpecifics=$pdfFormFieldSpecifics, readonly=$readonly, options=$options, " +
                "isProtected=$isProtected, required=$required)"
    }
    /**
     * JSON keys x and y map to xPosition and yPosition. The position and size fields are non-null,
     * unlike the text fields.
     */
    data class PdfFormFieldSpecific(
        @JsonKey("name") val name: String?,
        @JsonKey("uname") val uname: String?,
        @JsonKey("x") val xPosition: Float,
        @JsonKey("y") val yPosition: Float,
        @JsonKey("width") val width: Float,
        @JsonKey("height") val height: Float,
        @JsonKey("exportValue") val exportValue: String?,
        @JsonKey("defaultValue") val defaultValue: String?,
        @JsonKey("flags") val flags: Int?
    ) {
        /**
         * The flags value prints under the label formFieldFlags.
         */
        override fun toString(): String =
            "PdfFormFieldSpecific(name=$name, uname=$uname, x=$xPosition, y=$yPosition, width=$width, " +
                "height=$height, exportValue=$exportValue, defaultValue=$defaultValue, formFieldFlags=$flags)"
    }
}
