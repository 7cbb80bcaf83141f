/*
 * Describes the JSON shape of PDF form data so Gson can map it to objects: a root with pages, each
 * page with a list of field entries, each entry relating to properties, which list per-widget
 * specifics such as position, size and values. Most references are nullable, so absent keys come
 * through as null.
 */
package app.pdf.form

import aq.FieldChangeListener
import com.google.gson.annotations.SerializedName

data class PdfFormData(@SerializedName("data") val data: PdfFormPages?) {
    data class PdfFormPages(@SerializedName("pages") val pages: List<PdfFormFields>?) {
        /**
         * Prints under the label Data rather than the class name.
         */
        override fun toString(): String = "Data(pages=$pages)"
    }
    data class PdfFormFields(@SerializedName("fields") val fields: List<PdfFormFieldMap>?) {
        override fun toString(): String = "Fields(fields=$fields)"
    }
    /**
     * Adds no members and is only parameterized with String? and PdfFormFieldProperties?.
     */
    class PdfFormFieldMap : FieldChangeListener<String?, PdfFormFieldProperties?>()
    data class PdfFormFieldProperties(
        @SerializedName("pdfFormFieldSpecifics") val pdfFormFieldSpecifics: List<PdfFormFieldSpecific>,
        @SerializedName("readonly") val readonly: Boolean?,
        @SerializedName("options") val options: List<String>?,
        @SerializedName("isProtected") private val isProtected: Boolean?,
        @SerializedName("required") private val required: Boolean?
    ) {
        /**
         * Only this string, equals and hashCode read the private isProtected and required values.
         */
        override fun toString(): String =
            "FieldSpecific(pdfFormFieldSpecifics=$pdfFormFieldSpecifics, readonly=$readonly, options=$options, " +
                "isProtected=$isProtected, required=$required)"
    }
    /**
     * The JSON keys x and y fill xPosition and yPosition.
     */
    data class PdfFormFieldSpecific(
        @SerializedName("name") val name: String?,
        @SerializedName("uname") val uname: String?,
        @SerializedName("x") val xPosition: Float,
        @SerializedName("y") val yPosition: Float,
        @SerializedName("width") val width: Float,
        @SerializedName("height") val height: Float,
        @SerializedName("exportValue") val exportValue: String?,
        @SerializedName("defaultValue") val defaultValue: String?,
        @SerializedName("flags") val flags: Int?
    ) {
        /**
         * Labels flags as formFieldFlags.
         */
        override fun toString(): String =
            "PdfFormFieldSpecific(name=$name, uname=$uname, x=$xPosition, y=$yPosition, width=$width, " +
                "height=$height, exportValue=$exportValue, defaultValue=$defaultValue, formFieldFlags=$flags)"
    }
}
