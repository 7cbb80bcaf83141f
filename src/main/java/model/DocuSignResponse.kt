package model

import com.google.gson.annotations.SerializedName

/**
 * Reply of a document call that came back as JSON instead of the file bytes: where the document
 * lies, or why it could not be had.
 */
class DocuSignResponse {
    @SerializedName("code")
    var code: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("data")
    var data: DocumentFile? = null

    @SerializedName("document")
    var document: DocumentFile? = null

    /** The response code under its other name. */
    val errorCode: String? get() = code

    /** The message under its other name. */
    val errorMessage: String? get() = message

    class DocumentFile {
        @SerializedName("path")
        var path: String? = null

        @SerializedName(value = "url", alternate = ["file_path"])
        var url: String? = null
    }
}
