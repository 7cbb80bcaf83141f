/*
 * Converts one PDF form field map into SVG markup strings, each tagged with a numeric data type.
 * Single-line text, multiline text and dropdown fields become one textArea element. Checkboxes and
 * radio buttons become one image element per specifics entry. buildSvgFieldData chooses the path
 * by matching the field's type string against the FormFieldType values. The private builders read
 * position, size, flags and export value from the specifics entries. Any other type, signature
 * included, gives null rather than an empty list.
 */
package com.belrazo.mepsdk.util2

import app.ApplicationDelegate
import app.pdf.form.PdfFormData
import app.resources.StringRes
import util.StringUtils2
import util.StringUtils
import com.google.gson.Gson
import com.belrazo.mepsdk.util2.FormFieldSvg.FormFieldType.*
import com.belrazo.util.Log
import java.util.Locale

class FormFieldSvg {

    /**
     * dataType is 90 for text-like fields and 100 for checkbox or radio images, as set in
     * buildSvgFieldData.
     */
    data class SignatureFieldData(val dataType: Int, val svgTag: String)

    companion object SvgGenerator {

        /**
         * Returns one string per specifics entry; when properties or the specifics list is null,
         * the result is an empty list.
         */
        private fun buildCheckboxSvgs(data: PdfFormData.PdfFormFieldMap, isRadio: Boolean = false): List<String> {
            val list = mutableListOf<String>()
            data.properties?.pdfFormFieldSpecifics?.forEach {
                val checkboxSvg = StringBuffer()
                // Locale.US keeps the decimal point a dot for %f, so a width of 12.5 prints as
                // 12.500000 on any device locale; the rotation arguments are always 0, 0, 0.
                val startTag = String.format(Locale.US, "<image x=\"%f\" y=\"%f\" width=\"%f\" " +
                    "height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                    it.xPosition, it.yPosition, it.width, it.height, 0, 0, 0)
                checkboxSvg.append(startTag)

                it.flags?.let { checkboxSvg.append("fieldFlags=\"${it}\" ") }
                checkboxSvg.append("fromPDFForm=\"1\" ")

                if (isRadio) {
                    // Radio entries write the name's hash code, so entries that share a name get
                    // the same fieldName value.
                    it.name?.let { checkboxSvg.append("fieldName=\"${it.hashCode()}\" ") }
                }
                // The export value is XML-escaped because it sits inside a double-quoted
                // attribute.
                it.exportValue?.let { checkboxSvg.append("fieldExportValue=\"${StringUtils.escapeXml(it)}\" ") }
                checkboxSvg.append("xlink:href=\"")
                checkboxSvg.append("")
                checkboxSvg.append("\" ")

                if (data.type == FORM_FIELD_TYPE_CHECKBOX.value ||
                    data.type == FORM_FIELD_TYPE_RADIO_BUTTON.value) {
                    checkboxSvg.append("sign-checkbox-value=\"0\" ")
                }

                checkboxSvg.append("/>")
                Log.d("Form2SignSvgUtil", "checkboxSvg=$checkboxSvg")
                list.add(checkboxSvg.toString())
            }
            return list
        }

        private fun buildTextSvg(data: PdfFormData.PdfFormFieldMap): String {
            data.properties?.let {
                val textSvg = StringBuffer()
                // Only the first specifics entry supplies the position, size, flags and export
                // value.
                val pdfFormFieldProperty = it.pdfFormFieldSpecifics[0]
                val textValue = if (!StringUtils2.isEmpty(pdfFormFieldProperty.uname)) {
                    pdfFormFieldProperty.uname
                } else {
                    ""
                }

                // A non-null options list marks a dropdown, which gets the choice placeholder
                // instead of the text placeholder.
                val placeholderText = if (it.options == null) {
                    ApplicationDelegate.getStringById(StringRes.textPlaceholder)
                } else {
                    ApplicationDelegate.getStringById(StringRes.choicePlaceholder)
                }

                val startTag = String.format(Locale.US, "<textArea x=\"%f\" y=\"%f\" width=\"%f\" " +
                    "height=\"%f\" placeholder=\"%s\" ",
                    pdfFormFieldProperty.xPosition, pdfFormFieldProperty.yPosition,
                    pdfFormFieldProperty.width, pdfFormFieldProperty.height, placeholderText)
                textSvg.append(startTag)

                if (it.options != null) {
                    val gson = Gson()
                    // Options are turned into JSON and then XML-escaped, so the JSON's quotes
                    // cannot end the attribute early.
                    val options = gson.toJson(data.properties!!.options)
                    textSvg.append("options=\"${StringUtils.escapeXml(options)}\" ")
                }

                pdfFormFieldProperty.flags?.let { textSvg.append("fieldFlags=\"${it}\" ") }
                textSvg.append("fromPDFForm=\"1\" ")

                pdfFormFieldProperty.exportValue?.let { textSvg.append("fieldExportValue=\"${StringUtils.escapeXml(it)}\" ") }
                textSvg.append("style=\"fill:rgb(0,0,0);stroke:none;stroke-width:0.0px;stroke-opacity:1.000000;" +
                    "font-family:sans-serif;font-weight:;font-style:;font-size:9;vertical-align:;text-align:\"")
                textSvg.append(">")
                textSvg.append("</textArea>")
                Log.d("Form2SignSvgUtil", "TextSvg=${textSvg}")
                return textSvg.toString()
            }
            // Null properties give an empty string, which the caller still wraps with type 90.
            return ""
        }

        fun buildSvgFieldData(data: PdfFormData.PdfFormFieldMap): List<SignatureFieldData>? {
            val list = mutableListOf<SignatureFieldData>()

            // The type is compared with the enum value strings; for example, "MultiSelection"
            // picks the checkbox branch and yields one type-100 entry per specifics item.
            when (data.type) {
                FORM_FIELD_TYPE_SINGLE_TEXT.value,
                FORM_FIELD_TYPE_MULTILINE_TEXT.value,
                FORM_FIELD_TYPE_CHOICE.value -> {
                    list.add(SignatureFieldData(90, buildTextSvg(data)))
                }
                FORM_FIELD_TYPE_CHECKBOX.value -> {
                    buildCheckboxSvgs(data).forEach {
                        list.add(SignatureFieldData(100, it))
                    }
                }
                FORM_FIELD_TYPE_RADIO_BUTTON.value -> {
                    buildCheckboxSvgs(data, true).forEach {
                        list.add(SignatureFieldData(100, it))
                    }
                }
                else -> {
                    return null
                }
            }

            return list
        }

    }

    /**
     * value holds the type string carried by form field maps; the signature type has no builder
     * branch.
     */
    enum class FormFieldType(val value: String) {
        FORM_FIELD_TYPE_RADIO_BUTTON("SingleSelection"),
        FORM_FIELD_TYPE_CHECKBOX("MultiSelection"),
        FORM_FIELD_TYPE_MULTILINE_TEXT("MultiLineText"),
        FORM_FIELD_TYPE_SINGLE_TEXT("SingleLineText"),
        FORM_FIELD_TYPE_CHOICE("DropdownList"),
        FORM_FIELD_TYPE_SIGNATURE("Signature")
    }

}
